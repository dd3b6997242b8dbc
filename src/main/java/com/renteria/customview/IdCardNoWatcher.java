/*
 * Plugs ID card grouping into PhoneNoWatcher, whose afterTextChanged calls this format override.
 * Only the formatting differs from the phone field.
 */
package com.renteria.customview;

import android.widget.EditText;

import com.renteria.unit.IdCardNoHelper;

/**
 * 身份证号输入格式化：输入框始终保持 IdCardNoHelper.formatIdCardNo 的 6-8-4 分组（字母大写），光标处理同 PhoneNoWatcher
 */
public class IdCardNoWatcher extends PhoneNoWatcher {

    public IdCardNoWatcher(EditText editText) {
        super(editText);
    }

    @Override
    protected String format(String text) {
        return IdCardNoHelper.formatIdCardNo(text);
    }
}
