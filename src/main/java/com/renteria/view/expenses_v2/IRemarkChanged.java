/*
 * Single-method callback for reacting when remarks change.
 */
package com.renteria.view.expenses_v2;

public interface IRemarkChanged {

	void onRemarkChanged();

}
