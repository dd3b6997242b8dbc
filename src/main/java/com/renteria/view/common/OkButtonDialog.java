/*
 * A single-button form of the question dialog. Both constructors end in the parent constructor
 * with one button style. The inherited cancel button is then hidden and auto-close is turned off.
 */
package com.renteria.view.common;

import android.view.View;

import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.QuestionDialog;

public class OkButtonDialog extends QuestionDialog
{
    public OkButtonDialog(BaseActivity activity, CharSequence title, CharSequence describe,
                          CharSequence buttonText)
    {
        this(activity,
                title,
                describe,
                new ButtonStyle(buttonText, -1));
    }

    public OkButtonDialog(BaseActivity activity, CharSequence title, CharSequence describe,
                          ButtonStyle btnStyle)
    {
        super(activity,
                title,
                describe,
                btnStyle);

        // This runs after the parent constructor returns, so mBtnCancel already refers to the
        // parent's cancel button and can be hidden here.
        mBtnCancel.setVisibility(View.GONE);
        setAutoClose(false);
    }
}
