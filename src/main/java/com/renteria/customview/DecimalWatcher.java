/*
 * Filters the text of one EditText into a non-negative decimal as it is typed, rewriting the field
 * whenever the filtered text differs. All work is in onTextChanged; the other two callbacks are
 * empty, and the mIsChanged flag stops the setText call from being filtered again while the first
 * pass runs.
 */
package com.renteria.customview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 金额输入限制类
 */
public class DecimalWatcher implements TextWatcher {
    private EditText mEditText;
    private int mPrecision = 2;//小数点精度
    private boolean mIsChanged = false;

    public DecimalWatcher(EditText editText) {
        this(editText, 2);
    }

    public DecimalWatcher(EditText editText, int precision) {
        super();
        this.mEditText = editText;
        this.mPrecision = precision;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mIsChanged == false) {
            mIsChanged = true;
        } else return;

        // Index of the point in the result, or -1; a leading point becomes "0.", so it is never 0.
        // The scan stops at the first character that breaks a rule and drops the rest, while
        // characters other than digits and the point are skipped.
        int pointPoint = -1;
        StringBuilder temptText = new StringBuilder();
        char oneChar;

        for (int i = 0; i < s.length(); i++) {
            oneChar = s.charAt(i);
            if (oneChar == '.') {

                // A second point, or any point when the precision is 0, ends the scan.
                if (pointPoint >= 0 || mPrecision == 0) {
                    break;
                }

                if (temptText.length() == 0) {
                    temptText.append("0.");
                    pointPoint = 1;
                    continue;
                }
                pointPoint = temptText.length();
                temptText.append(oneChar);
                continue;
            }

            if (oneChar == '0') {
                // length - pointPoint > mPrecision means the fraction already has mPrecision
                // digits. Without a point the integer part stops at 4 digits and a second leading
                // zero ends the scan, so "007" becomes "0"; with a point the whole text stops at 6
                // characters.
                if (temptText.length() > 0 && (pointPoint > 0 ? temptText.length() - pointPoint > mPrecision : Integer.valueOf(temptText.toString()) == 0)
                        || (pointPoint > 0 ? temptText.length() >= 6 : temptText.length() >= 4))
                    break;

                temptText.append(oneChar);
                continue;
            }

            if ("123456789".contains(String.valueOf(oneChar))) {
                if (temptText.length() > 0) {
                    if (pointPoint > 0) {
                        if (temptText.length() - pointPoint > mPrecision) break;
                    } else {
                        // A lone leading 0 is replaced by the first nonzero digit, so "05" becomes
                        // "5".
                        if (Integer.valueOf(temptText.toString()) == 0) temptText.setLength(0);
                    }
                }

                if (pointPoint > 0 ? temptText.length() >= 6 : temptText.length() >= 4) break;

                temptText.append(oneChar);
            }
        }

        // Example with precision 2: "12.345" keeps "12.34", since the 5 would be a third fraction
        // digit; the cursor then goes to the end.
        if (!s.toString().equals(temptText.toString())) {
            mEditText.setText(temptText);
            mEditText.setSelection(temptText.length());
        }

        mIsChanged = false;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
