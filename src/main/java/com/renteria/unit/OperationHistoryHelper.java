/*
 * Declares an empty helper class with no fields or methods.
 */
package com.renteria.unit;

public class OperationHistoryHelper {
}
