/*
 * Shows an error bubble for an input view. setOnInputCheckListener attaches it to that view as
 * focus listener, and also as text watcher when the view is an EditText. On focus loss,
 * checkInputText runs the check callback, which reports a problem by throwing. The exception
 * message becomes the bubble text, the bubble is shown, and a handler message hides it after 10
 * seconds; typing or touching the bubble hides it sooner.
 */
package com.renteria.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.SystemMethod;
import com.renteria.R;
import com.renteria.unit.L;

public class TipView extends TextView implements View.OnFocusChangeListener, TextWatcher {

    public interface OnInputCheckListener {
        void onCheck(View parentView, TipView tipView);
    }

    private View mParentView;
    /**
     * The default size is 18 sp in pixels, applied below with COMPLEX_UNIT_PX so it is not scaled
     * a second time.
     */
    private int mDefTextSize = SystemMethod.sp2px(getContext(), 18);
    private OnInputCheckListener mOnInputCheck;

    public TipView(Context context) {
        this(context, null, 0);
    }

    public TipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Drawable dr = context.getResources().getDrawable(R.drawable.ic_warn_tip);
        // Fixed 30-pixel bounds are needed because setCompoundDrawables uses each drawable's
        // bounds as they are.
        dr.setBounds(0, 0, 30, 30);
        setCompoundDrawables(dr, null, null, null);
        setCompoundDrawablePadding(10);
        setBackgroundResource(R.drawable.bg_edit_text_tip);
        setTextColor(getResources().getColor(R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefTextSize);
        setPadding(5, 5, 5, 5);
        setGravity(Gravity.CENTER_VERTICAL);

        // Any touch hides the bubble; returning false lets the event continue to the view.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setVisibility(View.GONE);
                return false;
            }
        });

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus triggers validation.
        if (!hasFocus)
            checkInputText();

    }

    private static final int WHAT_GONE = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so the
     * delayed hide runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_GONE) {
                setVisibility(View.GONE);
            }
        }
    };


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any edit hides a shown error.
        setVisibility(View.GONE);
    }

    public void setOnInputCheckListener(OnInputCheckListener onCheck, View parentView) {

        // The previous view is detached by clearing its focus listener and removing this text
        // watcher, so it no longer triggers checks.
        if (mParentView != null) {
            mParentView.setOnFocusChangeListener(null);
            if (mParentView instanceof EditText) {
                ((EditText) mParentView).removeTextChangedListener(this);
            }
        }
        mParentView = parentView;
        mOnInputCheck = onCheck;

        if (mParentView != null) {
            mParentView.setOnFocusChangeListener(this);
            // The watcher is removed before it is added, so passing the same EditText again does
            // not register it twice.
            if (mParentView instanceof EditText) {
                ((EditText) mParentView).removeTextChangedListener(this);
                ((EditText) mParentView).addTextChangedListener(this);
            }
        }
    }


    /**
     * Returns null when there is no listener or the check passes; otherwise it returns the error
     * message that is now shown.
     */
    public String checkInputText() {
        String err = null;
        TipView tipView = this;
        if (mOnInputCheck != null) {
            try {
                mOnInputCheck.onCheck(mParentView, tipView);
            } catch (Exception e) {
                err = L.getMessage(e);
                setText(err);
                setVisibility(View.VISIBLE);
                // Any pending hide is dropped, so the 10-second countdown restarts from the latest
                // error.
                if (mHandler.hasMessages(WHAT_GONE))
                    mHandler.removeMessages(WHAT_GONE);
                mHandler.sendEmptyMessageDelayed(WHAT_GONE, 10000);
            }
        }
        return err;
    }
}
