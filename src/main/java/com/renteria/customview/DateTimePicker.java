/*
 * Builds a row of NumberPicker wheels for year, month, day, a seven-day week strip, hour and
 * minute. One-value pickers serve as the 年, 月, 日 and : labels. The caller chooses which wheels
 * appear, and in what order, through the setShow methods; nothing is added to the row until they
 * are called. State lives in two places: the year, month and day wheels with their int mirrors,
 * and the Calendar mDate, which the week strip moves and which is rebuilt from the wheels whenever
 * year, month or day changes. Every wheel change passes through onValueChange and then notifies
 * the single listener, while GetDateTime reads only the year, month and day wheels.
 */
package com.renteria.customview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.expand.util.SystemMethod;
import com.renteria.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 自定义日期时间选择控件
 */
public class DateTimePicker extends FrameLayout implements NumberPicker.OnValueChangeListener {

    /**
     * Each holds the last value passed to the matching setShow method; only that setter reads it.
     */
    private Boolean mShowMonth;
    private Boolean mShowDay;
    private Boolean mShowYear;
    private Boolean mShowDate;
    private Boolean mShowHour;
    private Boolean mShowMinute;

    private LinearLayout mShowlayout = null;
    private NumberPicker mMonthSpinner;
    private NumberPicker mDaySpinner;
    private NumberPicker mYearSpinner;
    private NumberPicker mDateSpinner;
    private NumberPicker mHourSpinner;
    private NumberPicker mMinuteSpinner;

    /**
     * One-value pickers used as fixed labels, each showing a single string; blocking focus on
     * their children keeps that text from being focused for editing.
     */
    private NumberPicker mYeahTextView;
    private NumberPicker mMonthTextView;
    private NumberPicker mDayTextView;
    private NumberPicker mTimeTextView;

    /**
     * Date reported to the listener and the centre of the week strip; the hour and minute wheels
     * never update its time of day.
     */
    private Calendar mDate;
    /**
     * Labels for the week strip; the seven slots match its range 0 to 6.
     */
    private String[] mDateDisplayValues = new String[7];
    /**
     * Plain year and 1-based month mirrors of the wheels; upDataMonthDay reads mYear and mMonth to
     * size the day wheel, so they must be set before it runs.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private int mHour;
    private int mMinute;

    private OnDateTimeChangedListener mOnDateTimeChangedListener;

    public interface OnDateTimeChangedListener {
        void onDateTimeChanged(DateTimePicker view, int year, int month, int day, int hour, int minute);
    }

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.style.Theme_Holo_Light);
        initControl();
    }

    //初始化控件
    private void initControl() {

        // In the layout editor nothing is built, so mShowlayout and every wheel stay null there.
        if (!isInEditMode()) {

            mShowlayout = new LinearLayout(getContext());
            mShowlayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(mShowlayout);

            Context mContext = getContext();
            // setTheme changes the shared Context, so the wheels created below take the Holo Light
            // look, and the theme is set back to the app theme right after them.
            mContext.setTheme(android.R.style.Theme_Holo_Light);

            mYearSpinner = new NumberPicker(mContext);
            mMonthSpinner = new NumberPicker(mContext);
            mDaySpinner = new NumberPicker(mContext);
            mDateSpinner = new NumberPicker(mContext);
            mHourSpinner = new NumberPicker(mContext);
            mMinuteSpinner = new NumberPicker(mContext);

            mYeahTextView = new NumberPicker(mContext);
            mMonthTextView = new NumberPicker(mContext);
            mDayTextView = new NumberPicker(mContext);
            mTimeTextView = new NumberPicker(mContext);

            mContext.setTheme(R.style.AppBaseTheme);

            mYearSpinner.setMaxValue(2099);
            mYearSpinner.setMinValue(2000);
            mYearSpinner.setOnValueChangedListener(this);

            mMonthSpinner.setMaxValue(12);
            mMonthSpinner.setMinValue(1);
            mMonthSpinner.setOnValueChangedListener(this);

            // The day wheel gets no range here; upDataMonthDay, reached through setDateTime below,
            // sets it to 1 through the month length.
            mDaySpinner.setOnValueChangedListener(this);

            mMinuteSpinner.setMaxValue(59);
            mMinuteSpinner.setMinValue(0);
            mMinuteSpinner.setOnValueChangedListener(this);

            mHourSpinner.setMaxValue(23);
            mHourSpinner.setMinValue(0);
            mHourSpinner.setOnValueChangedListener(this);

            // The week strip always shows seven entries, and index 3 is mDate itself; see
            // updateDateControl.
            mDateSpinner.setMinValue(0);
            mDateSpinner.setMaxValue(6);
            mDateSpinner.setOnValueChangedListener(this);

            int iTextViewWidth = SystemMethod.dp2px(this.getContext(), 20.0f);

            // One LayoutParams object, 20dp wide and centred, is shared by all four label pickers.
            LinearLayout.LayoutParams laparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            laparams.gravity = Gravity.CENTER;
            laparams.width = iTextViewWidth;
            mYeahTextView.setDisplayedValues(new String[]{"年"});
            mYeahTextView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mYeahTextView.setLayoutParams(laparams);

            mMonthTextView.setDisplayedValues(new String[]{"月"});
            mMonthTextView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mMonthTextView.setLayoutParams(laparams);

            mDayTextView.setDisplayedValues(new String[]{"日"});
            mDayTextView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mDayTextView.setLayoutParams(laparams);

            mTimeTextView.setDisplayedValues(new String[]{":"});
            mTimeTextView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mTimeTextView.setLayoutParams(laparams);

            // Starts at the current time, which also fills the day range and the week strip
            // labels.
            setDateTime(null);// 初始化当前时间
        }
    }

    /**
     * Showing appends both views at the end of the row, so the on-screen order is the order of the
     * true calls; the label follows its wheel here, while setShowMinute puts the colon before the
     * minute wheel.
     */
    public void setShowMonth(Boolean isshow) {
        mShowMonth = isshow;
        if (mShowMonth == true) {
            mShowlayout.addView(mMonthSpinner);
            mShowlayout.addView(mMonthTextView);
        } else {
            mShowlayout.removeView(mMonthSpinner);
            mShowlayout.removeView(mMonthTextView);
        }
    }

    public void setShowDay(Boolean isshow) {
        mShowDay = isshow;
        if (mShowDay == true) {
            mShowlayout.addView(mDaySpinner);
            mShowlayout.addView(mDayTextView);
        } else {
            mShowlayout.removeView(mDaySpinner);
            mShowlayout.removeView(mDayTextView);
        }
    }

    public void setShowYear(Boolean isshow) {
        mShowYear = isshow;
        if (mShowYear == true) {
            mShowlayout.addView(mYearSpinner);
            mShowlayout.addView(mYeahTextView);
        } else {
            mShowlayout.removeView(mYearSpinner);
            mShowlayout.removeView(mYeahTextView);
        }
    }

    /**
     * The week strip and the hour wheel have no label picker beside them.
     */
    public void setShowDate(Boolean isshow) {
        mShowDate = isshow;
        if (mShowDate == true) {
            mShowlayout.addView(mDateSpinner);
        } else {
            mShowlayout.removeView(mDateSpinner);
        }
    }

    public void setShowHours(Boolean isshow) {
        mShowHour = isshow;
        if (mShowHour == true) {
            mShowlayout.addView(mHourSpinner);
        } else {
            mShowlayout.removeView(mHourSpinner);
        }
    }

    public void setShowMinute(Boolean isshow) {
        mShowMinute = isshow;
        if (mShowMinute == true) {
            mShowlayout.addView(mTimeTextView);
            mShowlayout.addView(mMinuteSpinner);
        } else {
            mShowlayout.removeView(mTimeTextView);
            mShowlayout.removeView(mMinuteSpinner);
        }
    }

    /**
     * The copy steps back four days and the loop adds one before each format, so slots 0 to 6 hold
     * mDate minus 3 through plus 3, and the wheel is put back on slot 3. For example, with mDate
     * on the 10th the slots show the 7th to the 13th, and slot 3 is the 10th.
     */
    private void updateDateControl() {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDate.getTimeInMillis());
        cal.add(Calendar.DAY_OF_YEAR, -4);
        // Displayed values are cleared before the shared array is refilled in place, then set
        // again once it holds the new labels.
        mDateSpinner.setDisplayedValues(null);
        for (int i = 0; i < 7; ++i) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // Two-digit month, a dot, two-digit day, then the full weekday name in the device
            // locale.
            mDateDisplayValues[i] = (String) DateFormat.format("MM.dd EEEE",
                    cal);
        }
        mDateSpinner.setDisplayedValues(mDateDisplayValues);
        mDateSpinner.setValue(3);
        mDateSpinner.invalidate();
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener callback) {
        mOnDateTimeChangedListener = callback;
    }

    private void onDateTimeChanged() {
        if (mOnDateTimeChangedListener != null) {
            // Year, month and day come from mDate, which the week, year, month and day spinners
            // move. The month is 0-based as in Calendar. Hour and minute come from their own
            // spinners.
            mOnDateTimeChangedListener.onDateTimeChanged(this, mDate.get(Calendar.YEAR),
                    mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH),
                    mHour, mMinute);
        }
    }

    /**
     * Month goes back to 0-based for Calendar; mDate keeps its time of day, and the week strip is
     * recentred on the result.
     */
    private void syncDateFromSpinners() {
        mDate.set(mYearSpinner.getValue(), mMonthSpinner.getValue() - 1, mDaySpinner.getValue());
        updateDateControl();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Moving the week strip shifts mDate by the wheel distance, e.g. 3 to 5 adds two days,
        // then recentres the strip on slot 3; the year, month and day wheels and mYear, mMonth,
        // mDay keep their values on this path.
        if (picker == mDateSpinner) {
            mDate.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
            updateDateControl();
            onDateTimeChanged();
        } else if (picker == mDaySpinner) {
            // A day, month or year change rebuilds mDate from the wheels, which replaces any shift
            // made earlier with the week strip.
            mDay = mDaySpinner.getValue();
            syncDateFromSpinners();
            onDateTimeChanged();
        } else if (picker == mHourSpinner) {
            // Hour and minute live only in these fields for the listener; mDate's time is not
            // touched.
            mHour = mHourSpinner.getValue();
            onDateTimeChanged();
        } else if (picker == mMinuteSpinner) {
            mMinute = mMinuteSpinner.getValue();
            onDateTimeChanged();
        } else if (picker == mMonthSpinner) {
            mMonth = mMonthSpinner.getValue();
            // The day range is updated before mDate is rebuilt, because setMaxValue pulls an
            // out-of-range day down, so syncDateFromSpinners reads a valid day. Example: day 31
            // with the month changed to 4 gives a maximum of 30, so the day wheel and mDate end on
            // the 30th.
            upDataMonthDay();
            syncDateFromSpinners();
            onDateTimeChanged();
        } else if (picker == mYearSpinner) {
            mYear = mYearSpinner.getValue();
            upDataMonthDay();
            syncDateFromSpinners();
            onDateTimeChanged();
        }
    }

    /**
     * 更新月的天数
     */
    private void upDataMonthDay() {
        // Finds the length of month mMonth in year mYear through java.util.Date's legacy setters,
        // which count years from 1900 and months from 0: for mYear 2024 and mMonth 2 the Date gets
        // year 124 and month 1, and getActualMaximum returns 29.
        Calendar calnoew = Calendar.getInstance();
        Date date = new Date();
        // 先置为1号，避免切换年月时日期溢出到下个月
        date.setDate(1);
        int newyewar = mYear - 1900;
        date.setYear(newyewar);
        date.setMonth(mMonth - 1);
        calnoew.setTime(date);
        int maxmonthday = calnoew.getActualMaximum(Calendar.DATE);
        // A current day above the new maximum is lowered to it by the wheel.
        mDaySpinner.setMaxValue(maxmonthday);
        mDaySpinner.setMinValue(1);
    }

    /**
     * 获得时间
     */
    public Date GetDateTime() {
        // Built only from the year, month and day wheels at midnight; the hour and minute wheels,
        // and any week-strip shift held in mDate, are not read.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, mYearSpinner.getValue());
        calendar.set(Calendar.MONTH, mMonthSpinner.getValue() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, mDaySpinner.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 设置时间
     */
    public void setDateTime(Date dateTime) {
        // Null means now. Hour and minute come from this same Calendar, so the wheels show the
        // time of the given Date.
        mDate = Calendar.getInstance();
        if (dateTime != null) {
            mDate.setTime(dateTime);
        }
        mHour = mDate.get(Calendar.HOUR_OF_DAY);
        mMinute = mDate.get(Calendar.MINUTE);

        mYear = mDate.get(Calendar.YEAR);
        mMonth = mDate.get(Calendar.MONTH) + 1;
        mDay = mDate.get(Calendar.DATE);

        // 先设定天数范围，否则日的值会被限制在旧范围内
        upDataMonthDay();
        // The wheel holds a year outside 2000 to 2099 to that range. These setValue calls don't
        // fire onValueChange, so the listener is not told about this change.
        mYearSpinner.setValue(mYear);
        mMonthSpinner.setValue(mMonth);
        mDaySpinner.setValue(mDay);

        mHourSpinner.setValue(mHour);
        mMinuteSpinner.setValue(mMinute);
        updateDateControl();
    }
}
