package com.renteria.view.common;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.UseLogHelper;
import com.renteria.unit.VersionHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 导航栏下级页面基类
 */
public abstract class NavigationPageView extends DismissView
{
    /**
     * Tag used when logging errors from this class and its subclasses.
     */
    public static final String TAG = NavigationPageView.class.getSimpleName();

    private View mButton;
    private View mTipDot;
    private boolean mShowTipDot = false;
    protected BaseActivity mActivity;

    // 显示的按钮
    public View getButton() { return mButton; }

    // 显示的标题
    public CharSequence getTitle() { return null; }

    /**
     * 创建导航下级页面
     * @param activity 模块所在页面
     * @param contextResId 显示内容布局资源ID
     * @param buttonResId 底部按钮布局资源ID
     */
    public NavigationPageView(BaseActivity activity, int contextResId, int buttonResId)
    {
        super(activity);

        mActivity = activity;
        // Content is inflated into this view. The button is inflated with no parent, so it stays
        // detached until whoever calls getButton() places it.
        inflate(activity, contextResId, this);

        mButton = inflate(activity, buttonResId, null);
        mTipDot = mButton.findViewById(R.id.tipDot);
        mButton.setOnClickListener(new OnOneClick()
        {
            @Override
            public void onOneClick(View v)
            {
                saveUseLog("Click", v);
                try
                {
                    // A selected button means the page is already showing, so clicking it again
                    // does nothing. show() sets the selected state and dismiss() clears it.
                    if(mButton == null || !mButton.isSelected())
                        show();
                }
                catch (Exception e)
                {
                    L.e(TAG, e);
                }
            }
        });

        // mShowTipDot is still false here, so the dot always starts hidden. The null check lets
        // button layouts without a tipDot view work.
        if(mTipDot != null)
        {
            mTipDot.setVisibility(mShowTipDot ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShowTipDot() { return mShowTipDot;}
    /**
     * 设置是否显示对话提示圆点
     * @param showDot ture:显示
     */
    public NavigationPageView setShowTipDot(boolean showDot)
    {
        // The value is kept even when the layout has no dot, so isShowTipDot() still reports it.
        mShowTipDot = showDot;
        if(mTipDot != null)
            mTipDot.setVisibility(mShowTipDot ? View.VISIBLE : View.GONE);

        return this;
    }

    /**
     * 获取资源ID字符串
     * @param resId 资源ID
     * @return 字符串
     */
    public String getString(int resId)
    {
        return getResources().getString(resId);
    }

    /**
     * 获取资源ID整数
     * @param resId 资源ID
     * @return 整数
     */
    public int getInteger(int resId)
    {
        return getResources().getInteger(resId);
    }

    /**
     * 格式化日期
     * @param date 日期
     * @return 日期字符串
     */
    public CharSequence formatDate(Date date)
    {
        if(date == null)
            return "";

        // The pattern comes from a string resource. A new SimpleDateFormat is made on each call,
        // so instances are never shared across threads.
        SimpleDateFormat dateFmt = new SimpleDateFormat(getString(R.string.date_display_format));
        return dateFmt.format(date);
    }

    /**
     * 格式化时间
     * @param date 时间
     * @return 时间字符串
     */
    public CharSequence formatTime(Date date)
    {
        if(date == null)
            return "";

        SimpleDateFormat timeFmt = new SimpleDateFormat(getString(R.string.time_display_format));
        return timeFmt.format(date);
    }

    /**
     * 格式化短时间
     * @param date 时间
     * @return 时间字符串
     */
    public CharSequence formatShortTime(Date date)
    {
        if(date == null)
            return "";

        SimpleDateFormat timeFmt = new SimpleDateFormat(getString(R.string.time_short_display_format));

        return timeFmt.format(date);
    }

    /**
     * 格式化日期和时间
     * @param date 时间
     * @return 时间字符串
     */
    public CharSequence formatDateTime(Date date)
    {
        if(date == null)
            return "";

        // The pattern is the date pattern and the time pattern joined by one space.
        SimpleDateFormat dateFmt = new SimpleDateFormat(String.format("%s %s",
                getString(R.string.date_display_format),
                getString(R.string.time_display_format)));

        return dateFmt.format(date);
    }
    /**
     * 格式化日期和短时间
     * @param date 时间
     * @return 时间字符串
     */
    public CharSequence formatShortDateTime(Date date)
    {
        if(date == null)
            return "";

        SimpleDateFormat dateFmt = new SimpleDateFormat(String.format("%s %s",
                getString(R.string.date_display_format),
                getString(R.string.time_short_display_format)));

        return dateFmt.format(date);
    }

    /**
     * 格式化日期字符串
     * @param dateStr 日期字符串
     * @return 日期
     */
    public Date formatDate(String dateStr) throws ParseException
    {
        // Throws ParseException when the start of dateStr does not match the date pattern.
        SimpleDateFormat dateFmt = new SimpleDateFormat(getString(R.string.date_display_format));
        return dateFmt.parse(dateStr);
    }

    /**
     * 显示页面
     */
    @Override
    public void show()
    {
        super.show();

        // The log is written after super.show(). The button is then marked selected, which blocks
        // further clicks on it.
        saveUseLog("Show", (String)null);
        if(mButton != null)
            mButton.setSelected(true);
    }

    /**
     * 关闭页面
     */
    @Override
    public void dismiss()
    {
        // Selection is cleared before super.dismiss(), so the button can reopen the page.
        saveUseLog("Dismiss", (String)null);
        if(mButton != null)
            mButton.setSelected(false);

        super.dismiss();
    }

    /**
     * 恢复时调用
     */
    public  void onResume() { };

    /**
     * 暂停时调用
     */
    public void onPause() { };

    /**
     * 保存使用日志
     * @param operate 操作方式
     * @param actView 点击的按钮
     */
    protected void saveUseLog(CharSequence operate, View actView)
    {
        // Debug builds never record use logs.
        if(VersionHelper.isDebugVersion())
            return;

        CharSequence source;
        // The source is the resource entry name when the view has an id, for example "btnOk" from
        // "com.renteria:id/btnOk". Otherwise it is the TextView text, then the last touch point,
        // then toString(). actView must not be null.
        if(actView.getId() > 0)
            source = getResources().getResourceName(actView.getId()).split("/")[1];
        else if(actView instanceof TextView)
            source = ((TextView)actView).getText();
        else
        {
            // 上次触摸坐标点
            Point lastPoint = mActivity.getLastTouchPoint();
            if( lastPoint == null)
                source = actView.toString();
            else
                source = String.format("X:%d,Y:%d", lastPoint.x, lastPoint.y);
        }

        saveUseLog(operate, source);
    }

    /**
     * 保存使用日志
     * @param operate 操作方式
     * @param source 操作来源
     */
    protected void saveUseLog(CharSequence operate, CharSequence source)
    {
        if(VersionHelper.isDebugVersion())
            return;

        // getTitle() returns null unless a subclass overrides it.
        UseLogHelper.saveUseLog(this.getClass(), getTitle(), operate, source);
    }
}
