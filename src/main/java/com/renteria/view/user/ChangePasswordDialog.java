/*
 * Changes the logged-in user's password after verifying an SMS code. The constructor loads the
 * layout, init binds the fields and one shared click listener, and the phone field is then
 * prefilled. The get-code button validates the passwords and sends MAMsg0x00000006 for the entered
 * number. On success it starts a 90-second countdown: WHAT_COUNT_DOWN messages are posted through
 * mMsgHandler and handled in onHandleMessage. The OK button validates the code and passwords and
 * sends MAMsg0x00000003. mIsGetSecurityCode and mRemainderTime are shared by the click handler,
 * the reply callback and the countdown.
 */
package com.renteria.view.user;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000003;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.unit.L;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

/**
 * ChangePasswordDialog.java
 *
 * @Description 修改密码对话框
 */
public class ChangePasswordDialog extends BaseTitleDialog {
	private final static String TAG = ChangePasswordDialog.class.getSimpleName();

	/**
	 * Message codes for mMsgHandler: WHAT_COUNT_DOWN drives the one-second tick on the code
	 * button, and WHAT_CANCEL_COUNT_DOWN stops the countdown and restores the button label.
	 */
	private final static int WHAT_COUNT_DOWN = 1;
	private final static int WHAT_CANCEL_COUNT_DOWN = 2;

	private EditText mEdtPhoneNo; // 注册手机号码
	private EditText mEdtOldPassword; // 旧密码
	private EditText mEdtNewPassword; // 新密码
	private EditText mEdtConfirmNewPassword; // 确认新密码
	private EditText mEdtSecurityCode; // 验证码
	private Button mBtnGetSecurityCode; // 获取验证码按钮

	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

	/**
	 * @Description 构造方法
	 *
	 * @param activity
	 *            Activity对象
	 */
	public ChangePasswordDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_change_password);
		setTitle(getString(R.string.chgpsd_title));
		init();
		// Runs after init because mEdtPhoneNo is still null until init has bound it.
		mEdtPhoneNo.setText(ConnectHelper.getPhoneNo());
	}

	/**
	 * @Description 初始化页面
	 */
	protected void init() {
		// 注册手机号码
		mEdtPhoneNo = (EditText) findViewById(R.id.edtPhoneNo);
		mEdtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
		mEdtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
		mEdtConfirmNewPassword = (EditText) findViewById(R.id.edtConfirmNewPassword);
		// 验证码
		mEdtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
		// 确定按钮
		View btnOk = findViewById(R.id.btnOk);
		// 获取验证码按钮
		mBtnGetSecurityCode = (Button) findViewById(R.id.btnGetSecurityCode);

		// 添加手机号码输入的监听
		mEdtPhoneNo.addTextChangedListener(new PhoneNoWatcher(mEdtPhoneNo));

		// Both buttons share one OnOneClick listener, which dispatches on the view id.
		btnOk.setOnClickListener(mOnClick);
		mBtnGetSecurityCode.setOnClickListener(mOnClick);
	}

	/**
	 * @Description 单击事件
	 *
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);
			hideSoftInput();
			try {
				// All three passwords are read up front because both buttons run them through
				// checkInfo before anything is sent.
				String oldPassword = mEdtOldPassword.getText().toString();
				String newPassword = mEdtNewPassword.getText().toString();
				String confirmNewPassword = mEdtConfirmNewPassword.getText().toString();

				switch (v.getId()) {
				case R.id.btnOk:
					String securityCode = mEdtSecurityCode.getText().toString();
					// The code is checked before the passwords, so an empty code is the only error
					// reported even when the passwords are also wrong.
					if (TextUtils.isEmpty(securityCode)) {
						mActivity.showToastDialog("验证码不能为空，请输入短信验证码！");
					} else if (checkInfo(oldPassword, newPassword, confirmNewPassword)) {
						mActivity.showProgressDialog("正在修改密码...");
						// The request carries the connection's phone number, not the text in
						// mEdtPhoneNo. Short.valueOf throws NumberFormatException for non-numeric
						// or out-of-range input such as 40000, and the outer catch turns that into
						// a toast.
						ConnectHelper.sendMessage(new MAMsg0x00000003(3, ConnectHelper.getPhoneNo(), oldPassword,
								newPassword, Short.valueOf(securityCode)) {
							@Override
							public boolean onCallbackByMsg(final MessageBag backBag) {
								// The reply is applied on the UI thread because it closes the
								// progress dialog, shows a toast and, on success, dismisses this
								// dialog.
								ChangePasswordDialog.this.mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ChangePasswordDialog.this.mActivity.closeProgressDialog();
										if (backBag.isError()) {
											ChangePasswordDialog.this.mActivity.showToastDialog("修改密码失败，%s！", backBag.getResultDescribe());
										} else {
											ChangePasswordDialog.this.mActivity.showToastDialog("修改密码成功！");
											ChangePasswordDialog.this.dismiss();
										}
									}
								});
								return true;
							}
						});
					}
					break;
				case R.id.btnGetSecurityCode:
					// Clicks are ignored while a countdown runs, so a code cannot be requested
					// again until it ends.
					if (!mIsGetSecurityCode) {
						if (checkInfo(oldPassword, newPassword, confirmNewPassword)) {
							mActivity.showProgressDialog("正在发送验证码...");
							String phoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
							MAMsg0x00000006 msg06 = new MAMsg0x00000006(phoneNo, 1) {
								@Override
								public boolean onCallbackByMsg(MessageBag backBag) {
									try {
										if (backBag.isError()) {
											ChangePasswordDialog.this.mActivity.showToastDialog("获取验证码失败，%s！", backBag.getResultDescribe());
										} else {
											// The first tick decrements at once, so the button
											// shows 89 first and reaches 0 after about 89 more
											// seconds, when cancelListenerCode restores its label.
											mIsGetSecurityCode = true;
											mRemainderTime = 90; // 倒计时90秒
											mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
										}
									} catch (Exception e) {
										L.e(TAG, e);
									}
									// The progress dialog is closed on both outcomes, even if
									// handling the reply threw.
									ChangePasswordDialog.this.mActivity.closeProgressDialog();
									return true;
								}
							};
							try {
								ConnectHelper.sendMessage(msg06);
							} catch (Exception e) {
								L.e(TAG, e);
								mActivity.closeProgressDialog();
								mMsgHandler.sendMessage(WHAT_CANCEL_COUNT_DOWN);
								mActivity.showToastDialog("获取验证码失败，%s！", L.getMessage(e));
							}
						}
					}
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
				mActivity.showToastDialog(L.getMessage(e));
			}
		}
	};

	/** 是否点击获取短信验证码，默认值：false */
	private boolean mIsGetSecurityCode = false;

	/** 倒计时剩余时间 */
	private int mRemainderTime = 90;

	/**
	 * @Description 取消倒计时取得验证码监听
	 */
	private void cancelListenerCode() {
		// Only acts while a countdown is active, so repeated cancels are harmless. It leaves
		// mRemainderTime as is; the success callback sets it back to 90 before each new countdown.
		if (mIsGetSecurityCode) {
			mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
			mIsGetSecurityCode = false;
			mBtnGetSecurityCode.setText(getString(R.string.common_get));
		}
	}

	/**
	 * @Description 检查密码输入框的值
	 *
	 * @param oldPassword
	 *            旧密码
	 * @param newPassword
	 *            新密码
	 * @param confirmNewPassword
	 *            确认密码
	 * @return boolean - 密码是否正确
	 */
	private boolean checkInfo(String oldPassword, String newPassword, String confirmNewPassword) {
		// Checks run in a fixed order and only the first failure is shown: empty new password,
		// empty confirmation, mismatch, then equality with the old password. The old password is
		// only compared, never required. Example: old "abc", new "abc", confirm "abc" passes the
		// first three checks and fails the last.
		boolean isOK = false;
		if (TextUtils.isEmpty(newPassword)) {
			mActivity.showToastDialog("新密码不能为空，请输入密码！");
		} else {
			if (TextUtils.isEmpty(confirmNewPassword)) {
				mActivity.showToastDialog("确认密码不能为空，请输入确认密码！");
			} else {
				if (newPassword.equals(confirmNewPassword)) {
					if (newPassword.equals(oldPassword)) { // 新密码不能与旧密码相同
						mActivity.showToastDialog("新密码不能与旧密码相同，请重新输入！");
					} else {
						isOK = true;
					}
				} else {
					mActivity.showToastDialog("两次输入的密码不一致，请重新输入！");
				}
			}
		}
		return isOK;
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_COUNT_DOWN:
			// A tick that arrives with no active countdown is not rescheduled, so the loop stops.
			if (mIsGetSecurityCode) {
				--mRemainderTime;
				mBtnGetSecurityCode.setText(String.valueOf(mRemainderTime));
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
		// The base handler still receives every message after the local cases.
		super.onHandleMessage(msg);
	}
	
	

}
