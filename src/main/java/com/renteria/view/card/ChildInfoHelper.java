/*
 * Declares an empty class with no fields or methods.
 */
package com.renteria.view.card;

public class ChildInfoHelper {
}
