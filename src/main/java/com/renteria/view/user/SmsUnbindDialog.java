/*
 * Shows a dialog that asks for the SMS code sent to a phone number and then sends an unbind
 * request built from that phone number, the stored password and the code. Opening the dialog
 * starts a 90-second countdown on the resend button, driven by messages posted to mMsgHandler and
 * handled in onHandleMessage. The flag mIsGetSecurityCode and the counter mRemainderTime are
 * shared by show, the resend callback, cancelListenerCode and the handler. On a successful unbind,
 * the login data is updated and saved, and the dialog closes with RESULT_OK.
 */
package com.renteria.view.user;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.ContactCSDialog;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class SmsUnbindDialog extends BaseTitleDialog {
	private static final String TAG = SmsUnbindDialog.class.getSimpleName();

	private static final int WHAT_COUNT_DOWN = 1;
	private static final int WHAT_CANCEL_COUNT_DOWN = 2;

	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

	/**
	 * One shared listener serves all three clickable views, and any exception thrown here is
	 * logged and shown as a toast instead of escaping the click.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			hideSoftInput();

			try {
				switch (v.getId()) {
				case R.id.btnOk:
					removeBinding();
					break;
				case R.id.btnGetSecurityCode: {
					// While a countdown is running, the resend button does nothing, so no second
					// code request can start.
					if (!mIsGetSecurityCode) {
						sendSmsSecurityCode();
					}
				}
					break;
				case R.id.txvContactCS:
					new ContactCSDialog(mActivity).show();
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};

	private EditText mEdtSecurityCode;
	private Button mBtnOk;
	private Button mBtnGetSecurityCode;

	/**
	 * True while the countdown runs; handler ticks that arrive after it turns false stop the
	 * countdown instead of rescheduling.
	 */
	private boolean mIsGetSecurityCode = false;
	private int mRemainderTime = 90;
	private String phoneNo;
	private String password;

	public SmsUnbindDialog(BaseActivity activity, CharSequence phoneNo, CharSequence password) {
		super(activity, R.layout.dialog_sms_unbind);

		this.phoneNo = phoneNo.toString();
		this.password = password.toString();

		setTitle("短信验证");

		mEdtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);

		mBtnOk = (Button) findViewById(R.id.btnOk);
		mBtnGetSecurityCode = (Button) findViewById(R.id.btnGetSecurityCode);
		View txvContactCS = findViewById(R.id.txvContactCS);
		TextView txvTip = (TextView) findViewById(R.id.txvTip);

		txvTip.setText(String.format("请输入%s收到的短信验证码", phoneNo));

		mBtnOk.setOnClickListener(mOnClick);
		mBtnGetSecurityCode.setOnClickListener(mOnClick);
		txvContactCS.setOnClickListener(mOnClick);

		mEdtSecurityCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					removeBinding();
				}
				// Returning false still lets the default editor action run after the unbind
				// attempt.
				return false;
			}
		});
	}

	/**
	 * Only acts while a countdown is active, so repeated calls are harmless; it drops pending
	 * ticks and re-enables the button for a resend.
	 */
	private void cancelListenerCode() {
		if (mIsGetSecurityCode) {
			mMsgHandler.removeMessages(WHAT_COUNT_DOWN);

			mIsGetSecurityCode = false;

			mBtnGetSecurityCode.setText("重新发送");
			mBtnGetSecurityCode.setEnabled(true);
		}
	}

	@Override
	public void show() {
		super.show();

		// Starts the countdown when the dialog opens, as if a code had just been sent.
		mIsGetSecurityCode = true;
		mRemainderTime = 90;

		mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData) {
		super.onDismissed(resultCode, resultData);

		// Drops pending ticks so the countdown never updates the button after dismissal.
		mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_COUNT_DOWN:
			if (mIsGetSecurityCode) {
				mBtnGetSecurityCode.setText(String.format("已发送(%d)", mRemainderTime));

				if (mBtnGetSecurityCode.isEnabled()) {
					mBtnGetSecurityCode.setEnabled(false);
				}

				// Each tick shows the current value and then decrements it: 90 is shown first, 1
				// is shown last, and the tick after that runs cancelListenerCode, giving about 90
				// seconds of disabled button.
				mRemainderTime--;
				if (mRemainderTime > 0) {
					mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000);
				} else {
					cancelListenerCode();
				}
			} else {
				cancelListenerCode();
			}
			break;
		case WHAT_CANCEL_COUNT_DOWN:
			cancelListenerCode();
			break;
		}

		super.onHandleMessage(msg);
	}

	private void sendSmsSecurityCode() {
		mActivity.showProgressDialog("正在发送验证码...");

		ConnectHelper.sendMessage(new MAMsg0x00000006(phoneNo, 1, 1) {

			@Override
			public boolean onCallbackByMsg(final MessageBag backBag) {
				if (backBag.isError()) {
					mActivity.showToastDialog("发送验证码失败，%s！", backBag.getResultDescribe());
					// Sent as a message so the cancel runs through the same handler as the ticks.
					mMsgHandler.sendMessage(WHAT_CANCEL_COUNT_DOWN);
				} else {
					mIsGetSecurityCode = true;
					mRemainderTime = 90;

					mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
				}

				mActivity.closeProgressDialog();
				return true;
			}
		});
	}

	private void removeBinding() {
		String codeStr = mEdtSecurityCode.getText().toString();
		if (TextUtils.isEmpty(codeStr)) {
			mActivity.showToastDialog("验证码不能为空，请输入短信验证码！");
		} else {
			final short code;

			try {
				// A code outside the short range, such as 123456, throws and is reported as bad
				// input, just like non-digits.
				code = Short.valueOf(codeStr);
			} catch (Exception e) {
				mActivity.showToastDialog("验证码输入错误，请重新输入！");
				return;
			}

			// Stops the countdown before the request so the resend button is usable again whatever
			// the outcome.
			cancelListenerCode();

			mActivity.showProgressDialog("正在解除绑定...");

			ConnectHelper.sendMessage(
					new MAMsg0x00000004(phoneNo, password, 1, code, LoginHelper.getExpandJson()) {
						@Override
						public boolean onCallbackByMsg(final MessageBag backBag) {
							// The result is applied through runOnUiThread because it closes
							// dialogs and dismisses this one.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.closeProgressDialog();
									if (backBag.isError()) {
										mActivity
												.showToastDialog("解除绑定失败，%s！", backBag.getResultDescribe());
									} else {
										LoginHelper.update(SmsUnbindDialog.this.phoneNo, SmsUnbindDialog.this.password);
										LoginHelper.saveLastLogin();

										setResultCode(Activity.RESULT_OK);
										dismiss();
									}
								}
							});
							return true;
						}
					});
		}
	}
}
