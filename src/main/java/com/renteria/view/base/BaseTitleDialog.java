/*
 * Full-screen dialog with a title bar and a progress-style waiting overlay. The constructor stacks
 * the inflated title bar and the content in a vertical LinearLayout, then adds the waiting mask as
 * a separate child of the dialog. showWaitingMask starts a handler that ticks every 50 ms and
 * moves the bar toward 100 along a decelerating curve over the given time. closeWaitingMask, or
 * the end of that time, stops the ticks and hides the mask. Both mask methods repost themselves to
 * the UI thread when called from another thread.
 */
package com.renteria.view.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;

public class BaseTitleDialog extends BaseDialog {

    private static final String TAG = BaseTitleDialog.class.getSimpleName();
    private LinearLayout mRootLayout;
    private TextView mTxvTitle;
    protected View btnGoBack;
    protected FrameLayout mBtnTitleLeft, mBtnTitleSubmit;
    protected TextView mTxvDescribe;

    private View mWaitingMask, mViewRight, mViewLeft;
    /**
     * Bar state: the length of one waiting run in ms, the progress the curve starts from, the
     * current progress, and the time left in the run.
     */
    private int mTotalTime = 10 * 1000;
    private float mStartProgress = START_PROGRESS;
    private float mCurProgress = mStartProgress;
    private int mRemainingTime = mTotalTime;

    private static final int WHAT_SET_PROGRESS = 0x1;
    private static final int TOTAL_PROGRESS = 100;
    private static final int START_PROGRESS = 30;
    private static final int INTERVAL = 50;

    private MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        private BaseTitleDialog _dialog;

        public MyHandler(BaseTitleDialog dialog) {
            _dialog = dialog;
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Drops any queued message with the same what before queueing, so at most one tick is
            // pending even if showWaitingMask is called while ticking.
            removeMessages(msg.what);
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SET_PROGRESS:
                    _dialog.mRemainingTime -= INTERVAL;
                    // Once remaining time drops below zero, progress resets to START_PROGRESS for
                    // the next run, the mask hides and no further tick is queued.
                    if (_dialog.mRemainingTime < 0) {
                        _dialog.mCurProgress = START_PROGRESS;
                        _dialog.mWaitingMask.setVisibility(View.GONE);
                    } else {
                        // 减速运动：s = v0*t + a/2*t^2，初速度 v0 = -a*T，
                        // 在总时间T时走完剩余进度S，得加速度 a = -2S/T^2
                        float t = (float) (_dialog.mTotalTime - _dialog.mRemainingTime);
                        float curProgress = TOTAL_PROGRESS;
                        // When remaining time is exactly 0, or mIsDismiss is set and more than 200
                        // ms have run, the bar is forced to 100 and remaining time to 0, so the
                        // following tick ends the run.
                        if (_dialog.mRemainingTime == 0 || (_dialog.mIsDismiss && t > 200)) {
                            _dialog.mRemainingTime = 0;
                        } else {
                            // With the defaults (T = 10000 ms, start 30): a = -2*70/10000^2 =
                            // -1.4e-6 and v0 = 0.014 per ms; at t = 5000 progress is 30 + 70 -
                            // 17.5 = 82.5, and at t = T it reaches exactly 100 with speed 0.
                            float mAcc = -2 * (TOTAL_PROGRESS - _dialog.mStartProgress) / _dialog.mTotalTime / _dialog.mTotalTime;
                            float mV0 = -mAcc * _dialog.mTotalTime;
                            curProgress = _dialog.mStartProgress + mV0 * t + mAcc / 2 * t * t;
                        }

                        _dialog.setProgress(curProgress);
                        // Each tick queues the next one INTERVAL ms later.
                        _dialog.mHandler.sendEmptyMessageDelayed(WHAT_SET_PROGRESS, INTERVAL);
                    }
                    break;
            }
        }

    }

    protected BaseTitleDialog(BaseActivity activity, int resId) {
        super(activity);
        mRootLayout = new LinearLayout(mActivity);
        mRootLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLayout.setBackgroundResource(R.color.dialog_background);
        // Consumes touches on the dialog body so they do not pass through to anything behind it.
        mRootLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        super.addView(mRootLayout, LayoutParams.FILL_PARENT, generateDefaultLayoutParams());

        View title = View.inflate(mActivity, R.layout.dialog_title, null);
        btnGoBack = title.findViewById(R.id.btnTitleGoBack);
        mBtnTitleLeft = title.findViewById(R.id.btnTitleLeft);
        // Default back button: sets RESULT_CANCELED before closing, so the dismiss listener sees a
        // cancel whatever code was set earlier; setBtnGoBackListener replaces this handler.
        btnGoBack.setOnClickListener(new OnOneClick() {
            @Override
            public void onOneClick(View v) {
                saveUseLog("Click", "返回");
                try {
                    setResultCode(Activity.RESULT_CANCELED);
                    BaseTitleDialog.this.dismiss();
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
        });
        mTxvTitle = title.findViewById(R.id.txvTitle);
        mBtnTitleSubmit = title.findViewById(R.id.btnTitleSubmit);

        mRootLayout.addView(title);
        // Content is added after the title, so it sits below the bar in the vertical stack.
        if (resId > 0) {
            View view = View.inflate(mActivity, resId, null);
            addView(view);
        }
        // The waiting mask starts hidden and consumes touches, so while it is visible it blocks
        // the title and content beneath it.
        mWaitingMask = View.inflate(mActivity, R.layout.dialog_waiting_mask, null);
        mViewLeft = mWaitingMask.findViewById(R.id.viewLeft);
        mViewRight = mWaitingMask.findViewById(R.id.viewRight);
        mTxvDescribe = mWaitingMask.findViewById(R.id.txvDescribe);
        mWaitingMask.setVisibility(View.GONE);
        mWaitingMask.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Placed beside the vertical root rather than inside it, so it is not stacked under the
        // content.
        super.addView(mWaitingMask, LayoutParams.FILL_PARENT, generateDefaultLayoutParams());
    }

    @Override
    public BaseTitleDialog setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTxvTitle != null)
            mTxvTitle.setText(title);
        return this;
    }

    public BaseTitleDialog setTitle(int resId) {
        return setTitle(mActivity.getString(resId));
    }

    public void setBtnGoBackListener(View.OnClickListener listener) {
        btnGoBack.setOnClickListener(listener);
    }

    public void setTitleSubmitVisibily(int visibility) {
        if (mBtnTitleSubmit != null)
            mBtnTitleSubmit.setVisibility(visibility);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the root goes to the dialog itself; every other child lands in the vertical root
        // under the title.
        if (mRootLayout.equals(child)) {
            super.addView(child, index, params);
        } else {
            if (params == null) {
                // Without params, content gets full width and height 0 with weight 1, so it takes
                // all the height the title bar leaves; a MATCH_PARENT height is converted the same
                // way, and other params pass through untouched.
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                newParams.weight = 1;
                params = newParams;
            } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(params);
                newParams.height = 0;
                newParams.weight = 1;
                params = newParams;
            }
            mRootLayout.addView(child, index, params);
        }
    }

    public void showWaitingMask(final int totalTime, final CharSequence describe) {
        // When isMainLooper() is false, the call reposts itself with the same arguments through
        // runOnUiThread.
        if (isMainLooper()) {
            mTxvDescribe.setText(describe);
            mTotalTime = totalTime;
            mRemainingTime = mTotalTime;
            // The curve starts from the current bar position, so calling again during a run
            // continues from there instead of jumping back; after a finished run that position is
            // START_PROGRESS.
            mStartProgress = mCurProgress;
            setProgress(mCurProgress);
            mWaitingMask.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(WHAT_SET_PROGRESS, INTERVAL);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitingMask(totalTime, describe);
                }
            });
        }
    }

    public void closeWaitingMask() {
        if (isMainLooper()) {
            // Stops ticking but keeps mCurProgress, so the next showWaitingMask resumes from the
            // bar's current position.
            mHandler.removeMessages(WHAT_SET_PROGRESS);
            mWaitingMask.setVisibility(View.GONE);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeWaitingMask();
                }
            });
        }
    }

    /**
     * Clamps to 0..100 and splits the bar between two weighted views whose weights sum to 100:
     * 82.5 gives the left view weight 82.5 and the right view 17.5. Missing views or params that
     * are not LinearLayout params throw, and the exception is caught here.
     */
    private void setProgress(float value) {
        if (value < 0) value = 0;
        mCurProgress = value > TOTAL_PROGRESS ? TOTAL_PROGRESS : value;
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mViewLeft.getLayoutParams();
            layoutParams.weight = mCurProgress;
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) mViewRight.getLayoutParams();
            rightParams.weight = TOTAL_PROGRESS - mCurProgress;
            mViewLeft.setLayoutParams(layoutParams);
            mViewRight.setLayoutParams(rightParams);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
