/*
 * Masked waiting dialog whose progress bar is two weighted views, with weights summing to
 * TOTAL_PROGRESS. show(totalTime) starts a tick every INTERVAL ms. Each tick in onHandleMessage
 * counts down the remaining time and moves the progress along a slowing curve from the start value
 * toward 100. dismiss(boolean) only sets a flag; later ticks then jump the bar to 100, and the
 * dialog really closes through super.dismiss one tick after the remaining time drops below zero.
 */
package com.renteria.view.common;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.MaxRunnable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

public class WaitingDialog extends BaseMaskDialog {
	private static final String TAG = WaitingDialog.class.getSimpleName();
	/** 进度的开始值和结束值 */
	private static final int START_PROGRESS = 30, TOTAL_PROGRESS = 100;
	private static final int WHAT_SET_PROGRESS = 1, INTERVAL = 50;
	/**
	 * Default of 10000 ms, replaced by the argument of show(totalTime).
	 */
	private int mTotalTime = 10000;
	/**
	 * mCurProgress carries over between runs, and show uses it as the next starting value.
	 */
	private float mStartProgress = START_PROGRESS, mCurProgress = mStartProgress;
	private int mRemainingTime = mTotalTime;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	private View mViewLeft, mViewRight;
	protected TextView mTxvDescribe;

	public WaitingDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_waiting, 23);

		mViewLeft = findViewById(R.id.viewLeft);
		mViewRight = findViewById(R.id.viewRight);
		mTxvDescribe = (TextView) findViewById(R.id.txvDescribe);

		mIsShowTop = true;
		setAutoClose(false);
	}
	
	
	public void setDescribe(CharSequence describe) {
		if (mTxvDescribe != null)
			mTxvDescribe.setText(describe);
	}
	
	@Override
	public CharSequence getTitle() {
		return mTxvDescribe != null ? mTxvDescribe.getText() : super.getTitle();
	}
	
	/** 设置进度条
	 * @param value 进度值，范围 0 - TOTAL_PROGRESS */
	public void setProgress(final float value) {
		// Calls from other threads are reposted to the UI thread with the value boxed in
		// MaxRunnable, since views are changed only on that thread.
		if (!isMainLooper()) {
			mActivity.runOnUiThread(new MaxRunnable(value) {
				@Override
				public void run() {
					setProgress(((Float)mArgument).floatValue());
				}
			});
		} else {
			// Clamps the value to 0..TOTAL_PROGRESS, e.g. 130 becomes 100 and -5 becomes 0.
			float valueTemp = (value < 0) ? 0 : value;
			mCurProgress = (valueTemp > TOTAL_PROGRESS) ? TOTAL_PROGRESS : valueTemp;
			try {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewLeft.getLayoutParams();
				params.weight = mCurProgress;
				LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) mViewRight.getLayoutParams();
				// A left weight of p and a right weight of 100 - p make the left view fill p
				// percent of the row.
				paramsRight.weight = TOTAL_PROGRESS - mCurProgress;
				mViewLeft.setLayoutParams(params);
				mViewRight.setLayoutParams(paramsRight);
			} catch (Exception e) {
				// Any failure here, such as views without LinearLayout params, is logged and
				// leaves the bar unchanged.
				L.e(TAG, e);
			}
		}
	}
	
	/**重设剩余时间*/
	public void setRemainingTime(int remainingTime) {
		mRemainingTime = remainingTime;
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_SET_PROGRESS:
			mRemainingTime -= INTERVAL;
			if (mRemainingTime < 0) {
				// Resetting to START_PROGRESS makes the next show begin at 30 instead of 100.
				mCurProgress = START_PROGRESS;
				super.dismiss(true);
			} else {
				float curTime = mTotalTime - mRemainingTime;
				float curProgress = TOTAL_PROGRESS;
				// 如果已经通知停止，则直接显示100%
				if (mRemainingTime == 0 || (mIsDismiss && curTime > 4.0f * INTERVAL)) {
					mRemainingTime = 0;
				} else {
					// Progress is s + v0*t + a*t²/2, with a = -2(100 - s)/T² and v0 = -a*T, so it
					// reaches 100 at t = T with zero speed; for s = 30, T = 10000 and t = 5000, it
					// gives 30 + 70 - 17.5 = 82.5.
					float accA = -2f * (TOTAL_PROGRESS - mStartProgress) / mTotalTime / mTotalTime;
					float v0 = -accA * mTotalTime;
					curProgress = mStartProgress + v0 * curTime + accA / 2f * curTime * curTime;
				}
				setProgress(curProgress);
				// The tick reschedules itself; the chain ends only in the branch that dismisses
				// when the remaining time is below zero.
				mMsgHandler.sendMessageDelayed(WHAT_SET_PROGRESS, INTERVAL);
			}
			break;
		}
	}

	public void show(int totalTime) {
		super.show();
		// Clears a flag left by an earlier dismiss; otherwise the new run would jump to 100 after
		// 200 ms.
		mIsDismiss = false;
		mTotalTime = totalTime;
		mRemainingTime = mTotalTime;
		// The curve starts from where the bar currently stands.
		mStartProgress = mCurProgress;
		setProgress(mCurProgress);
		mMsgHandler.sendMessageDelayed(WHAT_SET_PROGRESS, INTERVAL);
	}
	
	@Override
	public void dismiss(boolean hideInput) {
		// Closing is deferred: ticks see the flag and fill the bar first, and onHandleMessage
		// later calls super.dismiss.
		mIsDismiss = true;
	}
}
