/*
 * Shows a modal date-time picker with OK, Today and Cancel buttons. show(Date) opens the dialog
 * and presets the picker. OK dismisses with RESULT_OK and Cancel with RESULT_CANCELED, so callers
 * read getDateTime or getFormatDate after an OK result. Today only moves the picker to the current
 * time and keeps the dialog open.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.customview.DateTimePicker;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

import java.util.Date;

/**
 * 日期时间选择框
 */
public class DateTimeDialog extends BaseMaskDialog {
	private DateTimePicker mDateTimeControl;
	private TextView mTitle;
	
	/**
	 * One handler serves all three buttons; any id other than OK and Today, such as Cancel, is
	 * taken as a cancel.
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
					// Returning instead of breaking skips dismiss(), so the dialog stays open.
					return;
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

	public DateTimePicker getDateTimeControl() {
		return mDateTimeControl;
	}

	public void setDateTimeControl(DateTimePicker dateTimeControl) {
		this.mDateTimeControl = dateTimeControl;
	}

	public Date getDateTime() {
		return mDateTimeControl == null ? null : mDateTimeControl
				.GetDateTime();
	}

	/**
	 * Uses the pattern in the date_display_format string resource.
	 */
	public CharSequence getFormatDate() {
		return DateFormat.format(getString(R.string.date_display_format),
				getDateTime());
	}

	public DateTimeDialog setShowDay(boolean isShow) {
		mDateTimeControl.setShowDay(isShow);
		return this;
	}

	public DateTimeDialog setTitle(String title) {
		mTitle.setText(title);
		return this;
	}

	/**
	 * Year, month and day columns all start visible; setShowDay can hide the day column
	 * afterwards.
	 */
	public DateTimeDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_datetimepicker);
		mDateTimeControl = (DateTimePicker) this.findViewById(R.id.timeControl);
		mDateTimeControl.setShowYear(true);
		mDateTimeControl.setShowMonth(true);
		mDateTimeControl.setShowDay(true);

		mTitle = (TextView) this.findViewById(R.id.time_title);

		View btnOk = this.findViewById(R.id.btnOk);
		View btnToDay = this.findViewById(R.id.btnToDay);
		View btnCancel = this.findViewById(R.id.btnCancel);

		btnOk.setOnClickListener(mOnClick);
		btnToDay.setOnClickListener(mOnClick);
		btnCancel.setOnClickListener(mOnClick);
	}

	public void show(Date date) {
		super.show();
		mDateTimeControl.setDateTime(date);
	}
}
