package com.renteria.customview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.renteria.unit.PhoneNoHelper;

/**
 * 手机号输入格式化：输入框始终保持 PhoneNoHelper.formatPhoneNo 的 3-4-4 分组
 */
public class PhoneNoWatcher implements TextWatcher {

    private EditText mEditText;
    /**
     * Set while this watcher rewrites the text, so the change fired by its own setText is skipped.
     */
    private boolean mIsChanged = false;

    public PhoneNoWatcher(EditText editText) {
        this.mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mIsChanged) return;
        String old = s.toString();
        String text = format(old);
        if (!text.equals(old)) {
            // The cursor stays behind the same number of non-space characters as before.
            int cursor = Math.max(0, Math.min(mEditText.getSelectionEnd(), old.length()));
            int chars = old.substring(0, cursor).replace(" ", "").length();
            int selection = 0;
            while (selection < text.length() && chars > 0) {
                if (text.charAt(selection++) != ' ') chars--;
            }
            mIsChanged = true;
            mEditText.setText(text);
            mEditText.setSelection(selection);
            mIsChanged = false;
        }
    }

    /**
     * The text as the field keeps it.
     */
    protected String format(String text) {
        return PhoneNoHelper.formatPhoneNo(text);
    }
}
