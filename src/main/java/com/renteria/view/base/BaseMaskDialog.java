/*
 * Dialog whose content sits on a full-screen mask layer. The mask is a RelativeLayout filling the
 * dialog, and every child added afterwards is routed into it and placed by turning a Gravity value
 * into RelativeLayout rules. Touching the mask closes the dialog when auto-close is on. Touching
 * the content closes it only when click-any-close is also on.
 */
package com.renteria.view.base;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renteria.R;

public class BaseMaskDialog extends BaseDialog {

    private RelativeLayout mRootLayout;
    /**
     * Gravity bits decide the size and alignment rules given to content added without layout
     * params; the two-argument constructor uses CENTER.
     */
    protected int mGravity = Gravity.NO_GRAVITY;
    private boolean mIsClickAnyClose;

    public BaseMaskDialog(BaseActivity activity, int resouleid) {
        this(activity, resouleid, Gravity.CENTER);
    }

    public BaseMaskDialog(BaseActivity activity, int resouleid, int gravity) {
        super(activity);
        mGravity = gravity;

        mRootLayout = new RelativeLayout(mActivity);
        mRootLayout.setBackgroundResource(R.color.dialog_mask);
        mRootLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 点击任意空白处关闭对话框
                if (isAutoClose()) {
                    BaseMaskDialog.this.dismiss();
                }
                return true;
            }
        });
        // Added through super so it becomes a direct child of the dialog; the index value
        // FILL_PARENT is -1, which addView treats as append at the end.
        super.addView(mRootLayout, LayoutParams.FILL_PARENT, generateDefaultLayoutParams());

        if (resouleid > 0) {
            // ViewGroup.addView(View) reaches the overridden addView below with null params, so
            // the inflated content gets gravity-based placement.
            View view = View.inflate(mActivity, resouleid, null);
            addView(view);
        }
    }

    public int getGravity() {
        return mGravity;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public boolean isClickAnyClose() {
        return mIsClickAnyClose;
    }

    public BaseDialog setClickAnyClose(boolean clickAnyClose) {
        mIsClickAnyClose = clickAnyClose;
        return this;
    }

    /**
     * True only when every bit of gravity is set: with CENTER (0x11), CENTER_HORIZONTAL (0x01)
     * matches but LEFT (0x03) does not, because 0x11 & 0x03 is 0x01.
     */
    private boolean hasGravity(int gravity) {
        return ((mGravity & gravity) == gravity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void addView(View child, int index) {
        addView(child, index, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mRootLayout.equals(child)) {
            super.addView(child, index, params);
        } else {
            // Touches not taken by the content's own children end here and are consumed, so they
            // never reach the mask listener that would close the dialog.
            child.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 开启点击任意处关闭时，点击内容也关闭对话框
                    if (BaseMaskDialog.this.mIsClickAnyClose && isAutoClose()) {
                        BaseMaskDialog.this.dismiss();
                    }
                    return true;
                }
            });
            RelativeLayout.LayoutParams newParams;
            if (params == null) {
                newParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (hasGravity(Gravity.FILL_HORIZONTAL))
                    newParams.width = LayoutParams.FILL_PARENT;
                if (hasGravity(Gravity.FILL_VERTICAL))
                    newParams.height = LayoutParams.FILL_PARENT;
                if (hasGravity(Gravity.CENTER_HORIZONTAL))
                    newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (hasGravity(Gravity.CENTER_VERTICAL))
                    newParams.addRule(RelativeLayout.CENTER_VERTICAL);
                if (hasGravity(Gravity.LEFT))
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                if (hasGravity(Gravity.TOP))
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if (hasGravity(Gravity.RIGHT))
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (hasGravity(Gravity.BOTTOM))
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The child's padding becomes its margin inside the mask and is then cleared, so
                // the padded area belongs to the mask and a touch there closes the dialog when
                // auto-close is on.
                newParams.setMargins(child.getPaddingLeft(), child.getPaddingTop(),
                        child.getPaddingRight(), child.getPaddingBottom());
                child.setPadding(0, 0, 0, 0);
            } else {
                // Explicit params are copied into RelativeLayout params, and gravity is not
                // applied.
                newParams = new RelativeLayout.LayoutParams(params);
            }
            mRootLayout.addView(child, index, newParams);
        }
    }
}
