/*
 * A full-screen welcome mask that shows a status text and a progress bar, and accepts updates from
 * any thread. Setters called off the main looper post a message through the handler; on the main
 * looper they apply directly. Each applied update reshows the dialog if it was dismissed.
 */
package com.renteria.view.navigation;

import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

/**
 * 欢迎界面
 */
public class WelcomeDialog extends BaseMaskDialog {

	public WelcomeDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_welcome, Gravity.FILL);
		setTitle("欢迎");
		setAutoClose(false);
		mTxvText = (TextView)findViewById(R.id.txvText);
		mPrbUpdate = (ProgressBar)findViewById(R.id.prbUpdate);
	}
	
	private static final int WHAT_UPDATE_TEXT = 1;
	private static final int WHAT_UPDATE_PROGRESS = 2;
	private TextView mTxvText;
	private ProgressBar mPrbUpdate;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	
	public void setText(int resId) {
		if(mTxvText != null) setText(getString(resId));
	}
	
	public void setText(CharSequence text) {
		if(mTxvText != null) {
			// When not on the main looper, the text is sent as the message object and applied
			// later in onHandleMessage.
			if(Looper.myLooper() != Looper.getMainLooper())
				mMsgHandler.sendMessage(WHAT_UPDATE_TEXT, text);
			else updateText(text);
		}
	}
	
	public void setProgress(int progress) {
		if(mPrbUpdate != null) {
			if(Looper.myLooper() != Looper.getMainLooper())
				mMsgHandler.sendMessage(WHAT_UPDATE_PROGRESS, progress);
			else updateProgress(progress);
		}
	}
	
	private void updateText(CharSequence text) {
		if(isDismiss()) show();
		mTxvText.setText(text);
	}
	
	private void updateProgress(int progress) {
		if(isDismiss()) show();
		// The bar is shown only for values under 100 and hidden at 100 or more; e.g. 40 shows it
		// at 40 percent, while 100 fills it and then hides it.
		if(progress < 100 && mPrbUpdate.getVisibility() != View.VISIBLE)
			mPrbUpdate.setVisibility(View.VISIBLE);
		mPrbUpdate.setProgress(progress);
		if(progress >= 100) mPrbUpdate.setVisibility(View.GONE);
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		switch(msg.what) {
		case WHAT_UPDATE_TEXT:
			CharSequence text = (CharSequence)msg.obj;
			updateText(text);
			break;
		case WHAT_UPDATE_PROGRESS:
			// Unboxes the Integer that setProgress posted as the message object.
			int progress = (Integer)msg.obj;
			updateProgress(progress);
			break;
		}
		super.onHandleMessage(msg);
	}
}
