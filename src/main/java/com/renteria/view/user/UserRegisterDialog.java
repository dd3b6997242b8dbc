/*
 * Shows one dialog in three modes, chosen by the type given to the constructor: register, reset a
 * forgotten password, or change a password. The user enters a phone number and password and
 * requests an SMS code with a MAMsg0x00000006 request. Code and password then go out in a
 * MAMsg0x00000003 request, and the reply callbacks either run work on the UI thread or post to the
 * dialog's message handler. A 90-step countdown locks the send button until it ends or the code is
 * submitted; it is driven by delayed handler messages and the mIsGetSecurityCode flag. When the
 * server reports registration as restricted, a tip dialog can start a background download of a new
 * package and then launch its installer.
 */
package com.renteria.view.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.expand.util.SDCardUtils;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000003;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.unit.UpdateHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;

import java.io.File;
import java.net.URL;

// 注册对话框
public class UserRegisterDialog extends BaseTitleDialog {

    // 注册
    public static final int TYPE_REGISTER = 0;
    // 找回密码
    public static final int TYPE_RESET = 1;
    // 修改密码
    public static final int TYPE_CHANGE = 2;

    /**
     * 消息：结束倒计时
     */
    private static final int WHAT_CANCEL_COUNT_DOWN = 2;
    /**
     * 消息：倒计时
     */
    private static final int WHAT_COUNT_DOWN = 1;
    /**
     * Input fields and the OK button are found once in the constructor; the click handler and the
     * request callbacks read and update them afterwards.
     */
    private EditText mEdtPhoneNo;
    private EditText mEdtPassword;
    private EditText mEdtSecurityCode;
    /**
     * Hidden until a code has been sent, then shows the "code sent" text.
     */
    private TextView mTxvSendTip;
    private Button mBtnOk;
    /**
     * Messages sent through this handler, for the countdown, its cancel and the
     * restricted-registration case, are handled in onHandleMessage below.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    /**
     * Shared by the agreement link, the send-code button and the OK button. Each click is recorded
     * with saveUseLog and the soft keyboard is hidden before dispatching on the view id. Any
     * exception thrown while handling is shown to the user as a toast.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

        @Override
        public void onOneClick(View view) {
            saveUseLog("Click", view);
            hideSoftInput();
            try {
                int viewId = view.getId();
                switch (viewId) {
                    case R.id.txvAgreement:
                        new UserAgreementDialog(mActivity).show();
                        break;
                    case R.id.btnGetSecurityCode:
                        // Taps are ignored while a code is pending, because a new request would
                        // restart the countdown; the button is also disabled during that time.
                        if (!mIsGetSecurityCode) {
                            String phoneNo = getPhoneNo();
                            String password = getPassword();
                            // checkInfo shows its own toast on failure, so nothing more is done
                            // here when it returns false.
                            if (checkInfo(phoneNo, password)) {
                                mActivity.showProgressDialog("正在发送验证码...");

                                // Reset and change modes send 1 and register mode sends 2. The
                                // value is passed unchanged to the request.
                                int checkType;
                                switch (mType) {
                                    case TYPE_RESET:
                                    case TYPE_CHANGE:
                                        checkType = 1;
                                        break;
                                    default:
                                        checkType = 2;
                                        break;
                                }

                                ConnectHelper.sendMessage(new MAMsg0x00000006(phoneNo, checkType) {
                                    @Override
                                    public boolean onCallbackByMsg(MessageBag backBag) {
                                        mActivity.closeProgressDialog();

                                        try {
                                            if (backBag.isError()) {
                                                // The server code is compared as a signed int:
                                                // 0x80000013 read as a Java int is -2147483629.
                                                switch (backBag.getResultCode()) {
                                                    // 0x80000013，手机号已注册
                                                    case -2147483629:
                                                        mActivity.showToastDialog("该手机号已注册，如果忘记密码，请使用\"忘记密码\"来找回密码！");
                                                        break;
                                                    default:
                                                        mActivity.showToastDialog("发送验证码失败，%s！", backBag.getResultDescribe());
                                                        break;
                                                }

                                                // Cancelling has an effect only while a countdown is
                                                // running, so after a failed first request it leaves
                                                // the button as it is.
                                                mMsgHandler.sendMessage(WHAT_CANCEL_COUNT_DOWN);
                                            } else {
                                                // The flag must be set before the first countdown
                                                // message is handled, because onHandleMessage stops
                                                // counting once it sees the flag cleared.
                                                mIsGetSecurityCode = true;
                                                mRemainderTime = 90;
                                                mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
                                                mActivity.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        try {
                                                            mBtnGetSecurityCode.setEnabled(false);
                                                            mTxvSendTip.setText(R.string.common_security_code_send);
                                                            mTxvSendTip.setVisibility(View.VISIBLE);
                                                        } catch (Exception ex) {
                                                            L.e(TAG, ex);
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {
                                            L.e(TAG, ex);
                                        }
                                        return true;
                                    }
                                });
                            }
                        }
                        break;
                    case R.id.btnOk:
                        String phoneNo = getPhoneNo();
                        String password = getPassword();
                        // The code is read raw rather than through a helper, because it only has
                        // to parse as a number.
                        String phoneCode = mEdtSecurityCode.getText().toString();
                        if (checkInfo(phoneNo, password)) {
                            if (TextUtils.isEmpty(phoneCode)) {
                                mActivity.showToastDialog("验证码不能为空，请输入短信验证码！");
                            } else {
                                short code;
                                try {
                                    // The code must fit a short. For example "1234" gives 1234 and
                                    // "0123" gives 123, but "99999" exceeds 32767 and "12a4" is
                                    // not a number; both of those throw and show the "wrong code"
                                    // toast.
                                    code = Short.valueOf(phoneCode);
                                } catch (Exception ex) {
                                    mActivity.showToastDialog("验证码输入错误，请重新输入！");
                                    return;
                                }

                                // Stops the countdown before submitting and re-enables the send
                                // button as "重新发送", so the user can ask for a fresh code if this
                                // submission fails.
                                cancelListenerCode();
                                // Any type other than reset or register, including TYPE_CHANGE,
                                // takes the change-password path.
                                switch (mType) {
                                    case TYPE_RESET:
                                        resetPassword(phoneNo, password, code);
                                        break;
                                    case TYPE_REGISTER:
                                        register(phoneNo, password, code);
                                        break;
                                    default:
                                        changePassword(phoneNo, password, code);
                                        break;
                                }
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                L.e(TAG, ex);
                mActivity.showToastDialog(L.getMessage(ex));
            }
        }
    };
    /**
     * Decides the title, the field hints, whether the phone field is editable, the value of
     * checkType, and which request the OK button sends.
     */
    private int mType = TYPE_REGISTER;
    /**
     * True from a successful code request until the countdown runs out or the code is submitted.
     */
    private boolean mIsGetSecurityCode = false;
    /**
     * Seconds shown on the send button; it is reset to 90 on each successful code request.
     */
    private int mRemainderTime = 90;
    private Button mBtnGetSecurityCode;
    /**
     * The download started from the restricted-registration dialog, kept so that a later
     * confirmation can cancel it before starting a new one.
     */
    private LoadSwitchTipRunnable _switchRunnable;
    /**
     * Target file shared by the download thread, which writes it, and installMaxRenter, which
     * opens it. It stays null if building the path throws.
     */
    public String NEW_APK_PATH;


    // ******************************构造方法,初始化******************************//

    public UserRegisterDialog(BaseActivity baseActivity, int type, CharSequence phoneNo) {
        // The layout must be inflated by the base class before any findViewById call below can
        // find the views.
        super(baseActivity, R.layout.dialog_user_register);

        mType = type;

        mEdtPhoneNo = (EditText) findViewById(R.id.edtPhoneNo);
        mEdtPassword = (EditText) findViewById(R.id.edtPassword);
        mEdtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
        mTxvSendTip = (TextView) findViewById(R.id.txvSendTip);

        mBtnOk = (Button) findViewById(R.id.btnOk);
        View layoutAgreement = findViewById(R.id.layoutAgreement);
        CheckBox cboAgreement = (CheckBox) findViewById(R.id.chkAgreement);
        View txvAgreement = findViewById(R.id.txvAgreement);
        mBtnGetSecurityCode = (Button) findViewById(R.id.btnGetSecurityCode);

        // Watches edits to the phone field; getPhoneNo later turns the displayed text back into
        // the number that is checked and sent.
        mEdtPhoneNo.addTextChangedListener(new PhoneNoWatcher(mEdtPhoneNo));
        mBtnOk.setOnClickListener(mOnClick);
        txvAgreement.setOnClickListener(mOnClick);
        mBtnGetSecurityCode.setOnClickListener(mOnClick);
        // OK is enabled only while the agreement box is checked.
        cboAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBtnOk.setEnabled(isChecked);
            }
        });

        // Change mode locks the phone field to the number given by the caller and asks for a new
        // password. Register mode is the only one that shows the agreement row.
        switch (mType) {
            case TYPE_REGISTER:
                layoutAgreement.setVisibility(View.VISIBLE);
                mEdtPhoneNo.setEnabled(true);
                mEdtPassword.setHint(R.string.common_input_password);
                setTitle(getString(R.string.user_register_title_new));
                break;
            case TYPE_RESET:
                layoutAgreement.setVisibility(View.GONE);
                mEdtPhoneNo.setEnabled(true);
                mEdtPassword.setHint(R.string.common_input_password);
                setTitle(getString(R.string.user_register_title_old));
                break;
            default:
                layoutAgreement.setVisibility(View.GONE);
                mEdtPhoneNo.setEnabled(false);
                mEdtPassword.setHint(R.string.common_input_new_password);
                setTitle(getString(R.string.chgpsd_title));
                break;
        }

        mEdtPhoneNo.setText(phoneNo);
        // The button starts out enabled only if the box is checked. In reset and change modes the
        // box is hidden and cannot be toggled, so its initial state from the layout decides.
        mBtnOk.setEnabled(cboAgreement.isChecked());
        // The OK button text repeats the mode title chosen above, so setTitle must run first.
        mBtnOk.setText(getTitle());

        /**
         * 生成安装包路径及文件名
         */
        try {
            NEW_APK_PATH = SDCardUtils.formatFilePath(mActivity, "download", "NewApp.apk");
        } catch (Exception e) {
            L.e("UserRegisterDialog", e);
        }

    }

    // ******************************业务逻辑******************************//

    /**
     * 取消监听短信验证码功能
     */
    private void cancelListenerCode() {
        // Does nothing unless a countdown is running. Otherwise it removes the pending tick,
        // clears the flag and makes the send button usable again.
        if (mIsGetSecurityCode) {
            mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
            mIsGetSecurityCode = false;
            mBtnGetSecurityCode.setText("重新发送");
            mBtnGetSecurityCode.setEnabled(true);
        }
    }

    // ******************************公共方法******************************//

    /**
     * 取电话号码
     */
    public String getPhoneNo() {
        // Goes through PhoneNoHelper.parsePhoneNo, so validation and requests use the parsed
        // number rather than the text as displayed.
        return PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
    }

    /**
     * 取密码
     */
    public String getPassword() {
        return mEdtPassword.getText().toString();
    }

    /**
     * 安装更新包
     */
    public void installMaxRenter() {
        // Only proceeds if the download left a file at NEW_APK_PATH; otherwise it shows the
        // "download failed" toast.
        File _NEWAPK = new File(NEW_APK_PATH);
        if (_NEWAPK.exists()) {
            Intent intent = new Intent();
            // A new-task flag is added, then the package-archive MIME type makes ACTION_VIEW open
            // the system installer. The hosting activity is finished after the installer starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(NEW_APK_PATH)), "application/vnd.android.package-archive");
            mActivity.startActivity(intent);
            mActivity.finish();
        } else {
            mActivity.showToastDialog("下载新版APP失败，请联系客服！");
        }
    }

    // ******************************事件******************************//

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        super.onDismissed(resultCode, resultData);

        // Removes the pending tick so the countdown does not go on posting messages after the
        // dialog is gone.
        mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_CANCEL_COUNT_DOWN:
                cancelListenerCode();
                break;
            // A running countdown reposts this message itself every 1000 ms. For example the tick
            // showing "已发送(90)" moves the counter to 89 and schedules the next one; the tick
            // showing 1 moves it to 0, which ends the countdown and restores the button. So the
            // button shows 90 down to 1.
            case WHAT_COUNT_DOWN:
                if (mIsGetSecurityCode) {
                    mBtnGetSecurityCode.setText(String.format("已发送(%d)", mRemainderTime));
                    mRemainderTime--;
                    if (mRemainderTime > 0) {
                        mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000);
                    } else {
                        cancelListenerCode();
                    }
                } else {
                    // The flag was cleared by a submit or a cancel while a tick was queued, so the
                    // cycle stops here.
                    cancelListenerCode();
                }
                break;
            case 3:
                // Shows the restricted-registration tip only if UpdateHelper supplies one with an
                // OK button. Otherwise the server's description, carried in msg.obj, is shown as a
                // plain failure toast.
                UpdateHelper.DialogInfo registerTip = UpdateHelper.getRegisterTip();
                if (registerTip != null) {
                    final UpdateHelper.ButtonInfo okButton = registerTip.getOkButton();
                    UpdateHelper.ButtonInfo cancelButton = registerTip.getCancelButton();
                    if (okButton != null) {
                        QuestionDialog.ButtonStyle buttonStyle;
                        // With no cancel button in the tip, the question dialog is built with the
                        // OK text alone.
                        if (cancelButton == null) {
                            buttonStyle = new QuestionDialog.ButtonStyle(okButton.getText());
                        } else {
                            buttonStyle = new QuestionDialog.ButtonStyle(okButton.getText(), cancelButton.getText());
                        }

                        new QuestionDialog(mActivity, "限制注册", registerTip.getDescribe(), buttonStyle) {

                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);

                                // The download starts only if the user confirms and the OK button
                                // carries a non-empty URL.
                                if (resultCode == Activity.RESULT_OK) {
                                    try {
                                        if (!TextUtils.isEmpty(okButton.getUrl())) {
                                            // Any earlier download is cancelled first, so only the
                                            // newest run can trigger the installer.
                                            if (_switchRunnable != null) {
                                                _switchRunnable.cancel();
                                                _switchRunnable = null;
                                            }

                                            // The progress dialog is shown with the value 30000
                                            // before the download thread starts.
                                            mActivity.showProgressDialog(30000, "正在下载...");
                                            _switchRunnable = new LoadSwitchTipRunnable(UserRegisterDialog.this, okButton.getUrl());
                                            // The download runs on its own thread;
                                            // installMaxRenter is reached later through the
                                            // runnable's handler.
                                            new Thread(_switchRunnable).start();
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }.show();
                    } else {
                        mActivity.showToastDialog("注册失败，%s！", (String) msg.obj);
                    }
                } else {
                    mActivity.showToastDialog("注册失败，%s！", (String) msg.obj);
                }
                break;
        }

        // The base class still sees every message after this switch, including the ones handled
        // here.
        super.onHandleMessage(msg);
    }

    /**
     * 注册
     *
     * @param phoneNo  手机号
     * @param password 密码
     * @param code     短信验证码
     */
    private void register(String phoneNo, String password, short code) {
        mActivity.showProgressDialog("正在注册...");
        // Register sends 1 as the first and fourth arguments, together with the extra JSON from
        // LoginHelper. Reset and change send 2 and the short form. The callback returns true in
        // every case after scheduling its UI work.
        ConnectHelper.sendMessage(new MAMsg0x00000003(1, phoneNo, password, 1, code, LoginHelper.getExpandJson()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mActivity.closeProgressDialog();

                        if (backBag.isError()) {
                            switch (backBag.getResultCode()) {
                                // 0x8000005F，限制注册
                                case -2147483553:
                                    mMsgHandler.sendMessage(WHAT_REGISTER_RESTRICTED, backBag.getResultDescribe());
                                    break;
                                default:
                                    mActivity.showToastDialog("注册失败，%s！", backBag.getResultDescribe());
                                    break;
                            }
                        } else {
                            // The result code is set before dismiss so that the caller sees
                            // RESULT_OK when the dialog closes.
                            UserRegisterDialog.this.setResultCode(Activity.RESULT_OK);
                            UserRegisterDialog.this.dismiss();
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * 重置密码
     *
     * @param code     短信验证码
     * @param phoneNo  手机号
     * @param password 密码
     */
    private void resetPassword(String phoneNo, String password, short code) {
        mActivity.showProgressDialog("正在重置密码...");
        // Sends the same request as changePassword; the two differ only in how a success is
        // handled.
        ConnectHelper.sendMessage(new MAMsg0x00000003(2, phoneNo, password, code) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mActivity.closeProgressDialog();

                        if (backBag.isError()) {
                            mActivity.showToastDialog("重置密码失败，%s！", backBag.getResultDescribe());
                        } else {
                            UserRegisterDialog.this.setResultCode(Activity.RESULT_OK);
                            UserRegisterDialog.this.dismiss();
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * 更改密码
     *
     * @param phoneNo  手机号
     * @param password 密码
     * @param code     短信验证码
     */
    private void changePassword(String phoneNo, String password, short code) {
        mActivity.showProgressDialog("正在修改密码...");
        ConnectHelper.sendMessage(new MAMsg0x00000003(2, phoneNo, password, code) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mActivity.closeProgressDialog();

                        if (backBag.isError()) {
                            mActivity.showToastDialog("修改密码失败，%s！", backBag.getResultDescribe());
                        } else {
                            mActivity.showToastDialog("修改密码成功！");

                            // Only change mode updates the saved login, so that the next login
                            // uses the new password.
                            LoginHelper.update(phoneNo, password);
                            LoginHelper.saveLastLogin();

                            UserRegisterDialog.this.setResultCode(Activity.RESULT_OK);
                            UserRegisterDialog.this.dismiss();
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * 检查信息
     *
     * @param phoneNo  手机号
     * @param password 密码
     */
    private boolean checkInfo(String phoneNo, String password) {
        // Checks run in order: empty phone, invalid phone, empty password. Only the first failure
        // is shown, and true is returned only when all three pass. The password is checked for
        // emptiness alone.
        boolean result = false;

        if (TextUtils.isEmpty(phoneNo)) {
            mActivity.showToastDialog("手机号不能为空，请输入手机号！");
        } else {
            boolean is = PhoneNoHelper.IsValidMobileNo(phoneNo);
            if (!is) {
                mActivity.showToastDialog("请输入正确的手机号！");
            } else {
                if (TextUtils.isEmpty(password)) {
                    mActivity.showToastDialog("密码不能为空，请输入密码！");
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 消息：安装新版APP
     */
    private static final int WHAT_INSTALL_MAX_RENTER = 4;
    /**
     * 消息：限制注册
     */
    private static final int WHAT_REGISTER_RESTRICTED = 3;
    /**
     * Used to tag exceptions caught in the click handler and in the code-request callbacks.
     */
    private static final String TAG = UserRegisterDialog.class.getSimpleName();

    /**
     * Static nested class, so it keeps the dialog only through the explicit _dialog reference.
     * That reference is used to read NEW_APK_PATH and to reach the activity.
     */
    private static class LoadSwitchTipRunnable implements Runnable {

        private MyHandler _handler;
        private UserRegisterDialog _dialog;
        private String _url;
        /**
         * Volatile because cancel is called from the UI side while run reads the flag on the
         * download thread.
         */
        private volatile boolean _isCanceled;

        public LoadSwitchTipRunnable(UserRegisterDialog dialog, String url) {
            _dialog = dialog;
            _handler = new MyHandler(_dialog);
            _url = url;
        }

        public void cancel() {
            // Only stops the install message from being sent; a download already in progress still
            // runs to the end.
            _isCanceled = true;
        }

        @Override
        public void run() {
            try {
                // Locking on the class lets only one download at a time write to the shared file,
                // even across dialog instances.
                synchronized (LoadSwitchTipRunnable.class) {
                    HttpHelper.download(new URL(_url), _dialog.NEW_APK_PATH);

                    // Checked after the download, so a run replaced during the transfer does not
                    // open the installer.
                    if (!_isCanceled) {
                        _handler.sendMessage(Message.obtain(_handler, WHAT_INSTALL_MAX_RENTER));
                    }
                }
            } catch (Exception ex) {
                L.e(_dialog.getLogTag("downloadApk"), ex);
                // Any failure, including a malformed URL, ends the run with a toast that includes
                // the exception's message, and no install is attempted.
                _dialog.mActivity.showToastDialog("下载安装包失败，%s", ex.getMessage());
            }
        }

        /**
         * Created with the no-argument Handler constructor, so it binds to the Looper of the
         * thread that builds the runnable, which here is the one running the confirmation
         * callback. It reacts to WHAT_INSTALL_MAX_RENTER only and ignores every other message.
         */
        private static class MyHandler extends Handler {

            private UserRegisterDialog _dialog;

            public MyHandler(UserRegisterDialog dialog) {
                _dialog = dialog;
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        case WHAT_INSTALL_MAX_RENTER:
                            _dialog.installMaxRenter();
                            break;
                    }
                }
            }
        }
    }
}
