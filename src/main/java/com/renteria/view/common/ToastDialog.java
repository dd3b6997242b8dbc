/*
 * Shows a short text message centred horizontally in a full-size RelativeLayout and closes itself
 * after a delay. The constructor builds the view tree. show() queues a delayed dismiss message on
 * the handler, and onHandleMessage dismisses the dialog when that message arrives, unless it is
 * already dismissed. onDismissed removes any pending dismiss message, so a toast closed early by
 * other means is not dismissed a second time.
 */
package com.renteria.view.common;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseDialog;
import com.renteria.view.base.DismissView;

public class ToastDialog extends BaseDialog {
	private static final int WHAT_DISMISS = 1;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	private int mShowTime;
	private RelativeLayout mRootLayout;
	
	

	/**@param showTime 显示时间(毫秒)*/
	public ToastDialog(BaseActivity activity, CharSequence describe, int showTime) {
		super(activity);
		
		mIsShowTop = true;
		
		setAutoClose(true);

		mShowTime = showTime;

		mRootLayout = new RelativeLayout(mActivity);
		super.addView(mRootLayout, -1, generateDefaultLayoutParams());

		View view = View.inflate(mActivity, R.layout.dialog_toast, null);
		TextView txvDescribe = (TextView) view.findViewById(R.id.txvDescribe);
		txvDescribe.setText(describe);
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		newParams.setMargins(10, 10, 10, 10);
		mRootLayout.addView(view, newParams);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key as not handled, so the toast never consumes key presses.
		return false;
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_DISMISS:
			// Guards against a second dismiss when the dialog was already closed before the delay
			// ran out.
			if (!mIsDismiss)
				dismiss();
			break;
		}
		// Every message is passed on, so the base class still sees message types this class does
		// not handle.
		super.onHandleMessage(msg);
	}

	@Override
	public void show() {
		super.show();
		// The delay is showTime in milliseconds, e.g. 2000 dismisses the toast two seconds after
		// show.
		mMsgHandler.sendMessageDelayed(WHAT_DISMISS, mShowTime);
	}
	
	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		super.onDismissed(resultCode, resultData);
		// Removing the pending message keeps it from firing later against a dialog that is already
		// closed.
		mMsgHandler.removeMessages(WHAT_DISMISS);
	}
}
