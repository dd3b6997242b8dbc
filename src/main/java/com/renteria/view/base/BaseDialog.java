/*
 * Full-screen in-activity dialogs built as views. show() clears the result, hides the keyboard,
 * records a use log and attaches the view to the activity, either through addToastView or as
 * full-screen content. While the dialog is open, callers set a result code and data. dismiss()
 * first asks onDismissing, which forwards to an OnDismissListener and may veto the close;
 * otherwise it detaches the view and reports the final result through onDismissed. The class also
 * supplies resource lookups, date formatting from pattern strings in resources, and a log tag
 * built from the title and class name.
 */
package com.renteria.view.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.UseLogHelper;
import com.renteria.unit.VersionHelper;
import com.renteria.view.common.ToastDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseDialog extends DismissView {

    private final static String TAG = BaseDialog.class.getSimpleName();

    protected BaseActivity mActivity = null;

    private int mAnimations = 0;
    private CharSequence mTitle;
    /**
     * Chooses the attach path in show(): true goes through the activity's addToastView, false adds
     * the dialog as full-screen content.
     */
    protected boolean mIsShowTop;
    /**
     * When false, neither the back key nor a touch on the mask in BaseMaskDialog closes the
     * dialog.
     */
    private boolean mIsAutoClose = true;
    /**
     * Reset to RESULT_CANCELED on every show, so a dialog closed without setting a code reports a
     * cancel.
     */
    private int mResultCode;
    protected IntentData mResultData;
    private OnDismissListener mOnDismissLis;

    public BaseDialog(BaseActivity activity) {
        super(activity);
        // Consumes every touch that reaches the dialog so taps do not fall through to the activity
        // views underneath.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mIsDismiss = true;
        mActivity = activity;
    }

    public int getAnimations() {
        return mAnimations;
    }

    public void setAnimations(int animations) {
        mAnimations = animations;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    protected BaseDialog setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    public boolean isAutoClose() {
        return mIsAutoClose;
    }

    public BaseDialog setAutoClose(boolean autoClose) {
        mIsAutoClose = autoClose;
        return this;
    }

    public BaseDialog setOnDismissListener(OnDismissListener dismissListener) {
        this.mOnDismissLis = dismissListener;
        return this;
    }

    public void setResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    public void setResultData(IntentData data) {
        mResultData = data;
    }

    /**
     * Creates the result data on first use, so extras can be set without calling setResultData
     * first; show() clears it, so extras set before showing are lost.
     */
    public void setResultExtras(Object extras) {
        if (mResultData == null) {
            mResultData = new IntentData();
        }
        this.mResultData.setExtras(extras);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is reported as handled even when auto-close is off; only the dismissal
        // itself depends on the flag.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsAutoClose) {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public int getInteger(int resId) {
        return getResources().getInteger(resId);
    }

    public boolean getBoolean(int resId) {
        return getResources().getBoolean(resId);
    }

    public String getResourceName(int resId) {
        return getResources().getResourceName(resId);
    }

    /**
     * Each call builds a new SimpleDateFormat from the pattern resource; a null date gives an
     * empty string rather than an exception.
     */
    public CharSequence formatDate(Date date) {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat dateFmt = new SimpleDateFormat(getString(R.string.date_display_format));
            return dateFmt.format(date);
        }
    }

    public CharSequence formatTime(Date date) {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat timeFmt = new SimpleDateFormat(getString(R.string.time_display_format));
            return timeFmt.format(date);
        }
    }

    public CharSequence formatShortTime(Date date) {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat timeFmt = new SimpleDateFormat(getString(R.string.time_short_display_format));
            return timeFmt.format(date);
        }
    }

    public CharSequence formatDateTime(Date date) {
        if (date == null) {
            return "";
        } else {
            // The pattern is the date pattern and the time pattern joined by one space, so
            // patterns "yyyy-MM-dd" and "HH:mm" would give "yyyy-MM-dd HH:mm".
            SimpleDateFormat dateFmt = new SimpleDateFormat(String.format("%s %s",
                    getString(R.string.date_display_format), getString(R.string.time_display_format)));
            return dateFmt.format(date);
        }
    }

    public CharSequence formatShortDateTime(Date date) {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat dateFmt = new SimpleDateFormat(String.format("%s %s",
                    getString(R.string.date_display_format), getString(R.string.time_short_display_format)));
            return dateFmt.format(date);
        }
    }

    /**
     * Parses with the date pattern only; text that does not match it throws ParseException.
     */
    public Date formatDate(String dateStr) throws ParseException {
        SimpleDateFormat dateFmt = new SimpleDateFormat(getString(R.string.date_display_format));
        return dateFmt.parse(dateStr);
    }

    /**
     * Builds "title(ClassName.tag1.tag2)": title "Order", class OrderDialog and tags "dismiss", ""
     * and null give "Order(OrderDialog.dismiss)", because empty and null tags are skipped; a null
     * title is appended as "null".
     */
    public String getLogTag(String... tags) {
        StringBuilder logTag = new StringBuilder();
        logTag.append(getTitle()).append('(').append(this.getClass().getSimpleName());
        for (String tag : tags) {
            if (!TextUtils.isEmpty(tag))
                logTag.append('.').append(tag);
        }
        return logTag.append(')').toString();
    }

    @Override
    public void show() {
        // The result is reset after super.show(), so anything left from an earlier showing is
        // discarded.
        super.show();
        mResultCode = Activity.RESULT_CANCELED;
        mResultData = null;
        hideSoftInput();
        // ToastDialog instances are left out of the show and dismiss use log.
        if (!(this instanceof ToastDialog)) {
            saveUseLog("Show", (String) null);
        }
        if (mIsShowTop) {
            mActivity.addToastView(BaseDialog.this);
        } else {
            // FILL_PARENT in both directions makes the dialog cover the whole content area.
            ViewGroup.LayoutParams layoutpars = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            mActivity.addContentView(BaseDialog.this, layoutpars);
        }
    }

    public void show(IntentData resultDate) {
        // Data must be set after show(), because show() resets mResultData to null.
        show();
        setResultData(resultDate);
    }

    public void hideSoftInput() {
        try {
            // Hiding uses the window token of whichever view has focus; with no focused view
            // nothing is done, and any exception is caught so showing or dismissing carries on.
            View curFocus = mActivity.getCurrentFocus();
            if (null != curFocus) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            L.e(getLogTag("hideSoftInput"), e);
        }
    }

    @Override
    public final void dismiss() {
        dismiss(true);
    }

    public void onResume() {

    }

    public void onPause() {
    }

    protected void dismiss(boolean hideInput) {
        if (hideInput) hideSoftInput();
        try {
            // A true return vetoes the close: the dialog stays attached and the result is reset to
            // RESULT_CANCELED with no data, so a later dismiss without a new setResultCode reports
            // a cancel.
            boolean isCancel = onDismissing(mResultCode, mResultData);
            if (isCancel) {
                mResultCode = Activity.RESULT_CANCELED;
                mResultData = null;
                mIsDismiss = false;
            } else {
                // The order is detach, log, base dismissal, then onDismissed, so listeners run
                // after removeView with the result the dialog closed with; an exception at any
                // step skips the remaining ones.
                mActivity.removeView(BaseDialog.this);
                if(!(this instanceof ToastDialog)) {
                    saveUseLog("Dismiss", (String) null);
                }
                super.dismiss();
                onDismissed(mResultCode, mResultData);
            }
        } catch (Exception e) {
            L.e(getLogTag("dismiss"), e);
        }
    }

    /**
     * With no listener nothing vetoes, so the dialog closes.
     */
    protected boolean onDismissing(int resultCode, IntentData resultData) {
        return (mOnDismissLis != null) ? mOnDismissLis.onDismissing(BaseDialog.this, resultCode, resultData) : false;
    }

    protected void onDismissed(int resultCode, IntentData resultData) {
        if (mOnDismissLis != null)
            mOnDismissLis.onDismissed(BaseDialog.this, resultCode, resultData);
    }

    protected void saveUseLog(CharSequence operate, View actView) {
        // Only this overload checks VersionHelper.isDebugVersion(); show, dismiss and the
        // CharSequence overload pass straight through.
        if (VersionHelper.isDebugVersion())
            return;
        CharSequence source;
        // The source is chosen in this order: the view's resource entry name when its id is
        // positive, then a TextView's text, then the last touch point such as "X:120,Y:48", and
        // finally the view's toString() when no touch point is known.
        if (actView.getId() > 0) {
            // getResourceName returns "package:type/entry", so for "com.renteria:id/btnOk" the
            // source is "btnOk".
            source = getResourceName(actView.getId()).split("/")[1];
        } else if (actView instanceof TextView) {
            source = ((TextView) actView).getText();
        } else {
            Point lastPoint = mActivity.getLastTouchPoint();
            if (lastPoint == null)
                source = actView.toString();
            else
                source = String.format("X:%d,Y:%d", lastPoint.x, lastPoint.y);
        }

        saveUseLog(operate, source);
    }

    protected void saveUseLog(CharSequence operate, CharSequence source) {
        UseLogHelper.saveUseLog(getClass(), getTitle(), operate, source);
    }
}
