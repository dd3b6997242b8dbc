/*
 * Watches a price text field and writes each parsed value into a CustomFeeInfo through setPrice,
 * then tells the IAmountChanged listener so totals can be shown again.
 */
package com.renteria.view.expenses_v2;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import com.renteria.customview.DecimalWatcher;

//费用改变时变化的监听
public class FeeValueWatcher extends DecimalWatcher {

  private CustomFeeInfo _configItem;
  private IAmountChanged _changed;

  @Override
  public void afterTextChanged(Editable s) {
    String value = s.toString();
    double intValue = 0;
    // Empty or unparsable text sets the price to 0.
    if (!TextUtils.isEmpty(value)) {
      try {
        intValue = Double.valueOf(value);
      } catch (Exception e) {

      }
    }
    _configItem.setPrice(intValue);
    if (_changed != null) {
      _changed.onAmountChanged();
    }
  }

  public FeeValueWatcher(EditText et, CustomFeeInfo configItem, IAmountChanged changed) {
    super(et, 1);
    this._configItem = configItem;
    this._changed = changed;
  }
}
