/*
 * Shows a bottom-anchored, full-width dialog that wraps a DateTimePicker showing year, month and
 * day. One click listener records the click, sets the result code to OK or CANCELED and dismisses
 * the dialog. A "today" id resets the picker to now and leaves the dialog open. Callers open it
 * with show(Date) and read getDateTime or getFormatDate afterwards. Exceptions in the handler are
 * logged and shown as a toast.
 */
package com.renteria.view.expenses_v2;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;

import com.renteria.R;
import com.renteria.customview.DateTimePicker;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

import java.util.Date;

/**
 * 选择日期时间的对话框<br/>
 */
public class DateMonthDialog extends BaseMaskDialog {
    private DateTimePicker mDateTimeControl;
    /**
     * One listener serves every button and tells them apart by view id.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            try {
                switch (v.getId()) {
                case R.id.btnOk:
                    setResultCode(Activity.RESULT_OK);
                    break;
                case R.id.btnToDay:
                    mDateTimeControl.setDateTime(new Date());
                    // Return skips dismiss, so the dialog stays open with the new date.
                    return;
                // Any other id, including the cancel button, counts as a cancel.
                default:
                    setResultCode(Activity.RESULT_CANCELED);
                    break;
                }
                dismiss();
            } catch (Exception e) {
                L.e("DateTimeDialog.onClick", e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };
    
    public DateMonthDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_datemonthpicker, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        mDateTimeControl = (DateTimePicker) findViewById(R.id.timeControl);

        mDateTimeControl.setShowYear(true);
        mDateTimeControl.setShowMonth(true);
        mDateTimeControl.setShowDay(true);
        View.OnClickListener onClick = mOnClick;
        View btnOk = findViewById(R.id.btnOk);
        View btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(onClick);
        btnCancel.setOnClickListener(onClick);
    }

    public DateTimePicker getDateTimeControl() {
        return mDateTimeControl;
    }

    /**
     * After this, getDateTime, setShowDay and show work on the given control.
     */
    public void setDateTimeControl(DateTimePicker control) {
        mDateTimeControl = control;
    }

    public Date getDateTime() {
        // A null control yields a null date.
        return mDateTimeControl == null ? null : mDateTimeControl.GetDateTime();
    }

    public CharSequence getFormatDate() {
        return DateFormat.format(
                getString(R.string.date_display_format),
                getDateTime());
    }
    
    /**
     * Returns this so calls can be chained.
     */
    public DateMonthDialog setShowDay(boolean isShow) {
        mDateTimeControl.setShowDay(isShow);
        return this;
    }
    
    
    public void show(Date time) {
        super.show();
        // Runs after super.show, so the given time replaces whatever the picker held before.
        mDateTimeControl.setDateTime(time);
    }
}
