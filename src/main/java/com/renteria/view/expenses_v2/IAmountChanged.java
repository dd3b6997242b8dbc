/*
 * Single-method callback for reacting when an amount changes.
 */
package com.renteria.view.expenses_v2;

public interface IAmountChanged {

	void onAmountChanged();

}
