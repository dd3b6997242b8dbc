/*
 * Runs the login screen that sits in front of the main activity: showing it either checks for
 * switch data and updates on a worker thread and then signs in with the saved account, or it
 * decides at once from the saved login and network state. Sign-in goes out as a message through
 * ConnectHelper, and its callback turns server failure codes into WHAT_ codes sent through
 * mMsgHandler. onHandleMessage answers each code with a QuestionDialog whose dismissal picks the
 * next step: retry, register, reset, exit or restart. setUiState, updateText and showUnbind move
 * themselves onto the main thread, so worker threads and message callbacks may call them directly.
 * A successful login stores the credentials, starts an advert refresh in the background and
 * dismisses with RESULT_OK after 500 ms.
 */
package com.renteria.view.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.expand.util.SDCardUtils;
import com.expand.util.SystemMethod;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.customview.PhoneNoWatcher;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.unit.UpdateHelper;
import com.renteria.unit.UpdateInfo;
import com.renteria.unit.VersionHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

/**
 * Dismissing with RESULT_OK marks that the app may continue. Both a successful login and the
 * offline path through show(false) end that way.
 */
public class LoginDialog extends BaseDialog {

    /**
     * Download target for the tip-dialog package. It is read by installMaxRenter and by
     * LoadSwitchTipRunnable, and it stays unassigned if building the path in the constructor
     * throws.
     */
    public String NEW_APK_PATH;

    private static final String TAG     = LoginDialog.class.getSimpleName();


    /**
     * Values passed to setUiState. TIP and INPUT_ACCOUNT have their own branches; GUIDE, like any
     * other value, falls to the default branch, which builds the guide layout.
     */
    private static final int UI_STATE_TIP = 1;
    private static final int UI_STATE_INPUT_ACCOUNT = 2;
    private static final int UI_STATE_GUIDE=3;

    /**
     * Codes sent through mMsgHandler and switched on in onHandleMessage. WHAT_INSTALL_MAX_RENTER
     * is the exception: LoadSwitchTipRunnable sends it to its own MyHandler instead.
     */
    private final static int WHAT_LOGIN_FAIL = 2;
    private final static int WHAT_PASSWORD_FAIL = 3;
    private final static int WHAT_LOGIN_LOCK = 4;
    private final static int WHAT_ACCOUNT_NOT_FOUND = 5;
    private final static int WHAT_NEW_VERSION = 6;
    private final static int WHAT_INSTALL_MAX_RENTER = 7;
    private final static int WHAT_LOGIN_RESTRICTED = 8;
    private final static int WHAT_ACCOUNT_NOT_VERIFIED = 9;
    private final static int WHAT_ACCOUNT_IS_DISABLED = 10;

    /**
     * Holds the newest tip-dialog download. Before a new one starts, the old one is cancelled so
     * that its finished download no longer triggers an install.
     */
    private LoadSwitchTipRunnable _switchRunnable;
    /**
     * Messages sent through this handler carry the WHAT_ codes and an optional text object, which
     * onHandleMessage reads as msg.what and msg.obj.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    private View											mBtnTitleGoBack;
    private View											mLayoutLoading;
    private View											mLayoutLogin;
    private View 											mTxvCopyRight;
    private TextView										mTxvText;
    private ProgressBar										mPrbUpdate;

    private View											mLayoutAddress;
    private EditText										mEdtAddress;
    private EditText										mEdtPhoneNo;
    private EditText										mEdtPassword;
    private View											mBtnForgetPasd;
    private View                                            mBtnRegister;
    private View                                            mBtnGuideLogin;

    /**
     * Binds every view once, wires the listeners and fills the form from the saved login. The
     * dialog starts in the tip state, so no form shows before show() decides what to display.
     */
    public LoginDialog(BaseActivity activity) {
        super(activity);

        inflate(activity, R.layout.dialog_landlord_login, this);
        setTitle(getString(R.string.login_activity_title));

        mBtnTitleGoBack 		    = findViewById(R.id.btnTitleGoBack);
        mLayoutLoading 				= findViewById(R.id.layoutLoading);
        mLayoutLogin 				= findViewById(R.id.layoutLogin);
        mTxvCopyRight               = findViewById(R.id.txvCopyRight);
        mTxvText              		= findViewById(R.id.txvText);
        mPrbUpdate 		         	= findViewById(R.id.prbUpdate);

        mLayoutAddress              = findViewById(R.id.layoutAddress);
        mEdtAddress                 = findViewById(R.id.edtAddress);
        mEdtPhoneNo                 = findViewById(R.id.edtPhoneNo);
        mEdtPassword                = findViewById(R.id.edtPassword);
        mBtnForgetPasd 			    = findViewById(R.id.btnForgetPasd);
        View btnLogin               = findViewById(R.id.btnLogin);
        mBtnRegister           		= findViewById(R.id.btnRegister);
        mBtnGuideLogin         		= findViewById(R.id.btnGuideLogin);


        mBtnTitleGoBack.setOnClickListener(mOnClick);
        // Text in this field is read back through PhoneNoHelper.parsePhoneNo on the login, lock,
        // not-found and reset paths, not taken raw from getText().
        mEdtPhoneNo.addTextChangedListener(new PhoneNoWatcher(mEdtPhoneNo));
        // Pressing the keyboard's Done key in the password field runs the same checks and login as
        // the login button; see mOnAction.
        mEdtPassword.setOnEditorActionListener(mOnAction);
        mBtnForgetPasd.setOnClickListener(mOnClick);
        btnLogin.setOnClickListener(mOnClick);
        mBtnRegister.setOnClickListener(mOnClick);
        mBtnGuideLogin.setOnClickListener(mOnClick);

        // The saved phone number comes first. The device's own number is used only when nothing is
        // saved, so a returning user never sees it replaced.
        String phoneNo = LoginHelper.getPhoneNo();
        if(TextUtils.isEmpty(phoneNo)) {
            phoneNo = PhoneNoHelper.getCurrentMobileNo(mActivity);
        }

        mEdtAddress.setText(LoginHelper.getAddress());
        mEdtPhoneNo.setText(phoneNo);
        mEdtPassword.setText(LoginHelper.getPassword());

        setUiState(UI_STATE_TIP);
        // Building the path can throw. The exception is caught so the dialog still finishes
        // building, but NEW_APK_PATH is then left unset.
        try {
            NEW_APK_PATH = SDCardUtils.formatFilePath(mActivity,"download","NewApp.apk");
        } catch (Exception e) {
            L.e("LoginDialog",e);
        }
    }

    /**
     * Runs on MyHandler once a tip download has finished. It hands the file to the package
     * installer as an ACTION_VIEW intent with the APK MIME type, then finishes the activity. If
     * the file is missing, it shows a toast and the activity stays open.
     */
    public void installMaxRenter(){
        File apkFile = new File(NEW_APK_PATH);
        if (apkFile.exists()) {
            Intent i = new Intent();
            // NEW_TASK lets the installer start as its own task, since the activity finishes right
            // after.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(new File(NEW_APK_PATH)),
                    "application/vnd.android.package-archive");
            mActivity.startActivity(i);
            mActivity.finish();
        } else {
            mActivity.showToastDialog("下载新版APP失败，请联系客服！");
        }
    }

    @Override
    public void show() {
        // The plain show() always runs the network check path when a connection exists.
        show(true);
    }

    /**
     * isCheck chooses between two routes. With a check and a network connection, the worker thread
     * leaves the decision to checkUpdate. Otherwise the decision is made here: with no saved login
     * the guide opens; with a saved login and a network the app signs in directly; offline it
     * skips login and dismisses with RESULT_OK.
     */
    public void show(boolean isCheck) {
        super.show();

        // Forces the loading layout before any branch runs, so the form and guide buttons stay
        // hidden during the check.
        mLayoutLogin.setVisibility(INVISIBLE);
        mLayoutLoading.setVisibility(VISIBLE);
        mBtnRegister.setVisibility(GONE);
        mBtnGuideLogin.setVisibility(GONE);

        if(isCheck && mActivity.isConnectedNet()) {
            // Switch download and update lookup do network I/O, so they run off the main thread.
            // The UI calls reached from checkUpdate go through helpers that move to the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String localDir;

                    try {
                        localDir = SDCardUtils.formatFilePath(mActivity, "data");
                    }catch (Exception e){
                        L.e("getSwitchTipLocalDir",e);
                        localDir = null;
                    }

                    // If the data directory path cannot be built, only the switch download is
                    // skipped; the update check still runs.
                    if(!TextUtils.isEmpty(localDir)){
                        UpdateHelper.downloadSwitch(localDir);
                    }
                    // Exceptions from checkUpdate are caught here. In that case the dialog stays
                    // on the loading layout with nothing further scheduled.
                    try {
                        checkUpdate();
                    } catch (Exception e) {
                        L.e("LoginDialog.checkUpdate", e);
                    }
                }
            }).start();
        }
        else {
            if (LoginHelper.isEmpty()){
                setUiState(UI_STATE_GUIDE);
            } else {
                setUiState(UI_STATE_TIP);
                // With a saved login but no network, the user still gets in: the welcome text
                // shows and the dialog dismisses as a success without contacting the server.
                if (mActivity.isConnectedNet()) {
                    loginSystem(LoginHelper.getPhoneNo(), LoginHelper.getPassword());
                } else {
                    updateText(R.string.welcome_init_main_ui);
                    delayedDismissOk();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The title back button is visible only in the input-account state. There, Back takes the
        // same route as tapping it, returning to the guide; in other states Back gets default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && mBtnTitleGoBack.getVisibility() == VISIBLE) {
            mBtnTitleGoBack.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            // Generic failure carrying the server's text. RESULT_OK finishes the activity. The
            // other button logs out, clears the saved build data and last login, finishes and
            // restarts the app; a cleanup failure is caught so the restart still happens.
            case WHAT_LOGIN_FAIL: {
                // Only the second button's label depends on the build type; the action behind it
                // is the same.
                String describe = !VersionHelper.isDebugVersion() ? "重新登录" : "切换用户";
                new QuestionDialog(mActivity, "登录失败", (String)msg.obj, new QuestionDialog.ButtonStyle("退出系统",
                        describe)) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        if (code == Activity.RESULT_OK) {
                            mActivity.finish();
                        } else {
                            ConnectHelper.logout();
                            try {
                                BuildHouseHelper.clearAllBuild();
                                LoginHelper.clearLastLogin();
                            } catch (Exception e) {
                                L.e(TAG, e);
                            }
                            mActivity.finish();
                            SystemMethod.restart(mActivity.getBaseContext());
                        }
                    }
                }.show();
                break;
            }
            // RESULT_OK opens the password reset dialog first. Both outcomes return to the input
            // form, which clears the password field.
            case WHAT_PASSWORD_FAIL:
                new QuestionDialog(mActivity, "登录失败", "您输入的密码不正确！",
                        new QuestionDialog.ButtonStyle("找回密码", "重新输入")) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        if(code == Activity.RESULT_OK) {
                            resetPassword();
                        }
                        setUiState(UI_STATE_INPUT_ACCOUNT);
                    }
                }.show();
                break;
            // After the notice is closed, the phone and password are read from the form fields,
            // not from the values used in the failed attempt, and an SMS code is requested before
            // the unbind dialog opens.
            case WHAT_LOGIN_LOCK: {
                new QuestionDialog(mActivity, "登录失败", "您正在新手机登录示例应用，我们需要验证您的身份。",
                        new QuestionDialog.ButtonStyle("我知道了")) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        String phoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
                        String password = mEdtPassword.getText().toString();

                        sendSmsSecurityCodeAndShowUnbind(phoneNo, password);
                    }
                }.show();
                break;
            }
            // The guide layout comes back in both cases; RESULT_OK also opens registration, filled
            // in with the parsed phone number.
            case WHAT_ACCOUNT_NOT_FOUND: {
                new QuestionDialog(mActivity, "登录失败", "帐号未注册，请先注册帐号！", new QuestionDialog.ButtonStyle("注册帐号",
                        "切换用户")) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        setUiState(UI_STATE_GUIDE);
                        if (code == Activity.RESULT_OK) {
                            registerNewAccount(PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText()));
                        }
                    }
                }.show();
                break;
            }
            // There is no path to keep using the current version: RESULT_OK downloads and installs
            // the update, and any other result finishes the activity.
            case WHAT_NEW_VERSION: {
                new QuestionDialog(mActivity, "更新确认", (String) msg.obj, new QuestionDialog.ButtonStyle("现在更新",
                        "退出系统")) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        if (code == Activity.RESULT_OK) {
                            updateApp();
                        } else {
                            mActivity.finish();
                        }
                    }
                }.show();
                break;
            }
            // The dialog content comes from the configured login tip. When a tip exists but has no
            // OK button, the method returns at once: no dialog shows, and super.onHandleMessage is
            // not reached for this message.
            case WHAT_LOGIN_RESTRICTED:
                UpdateHelper.DialogInfo tips = UpdateHelper.getLoginTip();
                if (tips != null) {
                    final UpdateHelper.ButtonInfo okButton = tips.getOkButton();
                    UpdateHelper.ButtonInfo cancelButton = tips.getCancelButton();
                    if (okButton != null) {
                        QuestionDialog.ButtonStyle style;
                        if (cancelButton == null) {
                            style = new QuestionDialog.ButtonStyle(okButton.getText());
                        } else {
                            style = new QuestionDialog.ButtonStyle(okButton.getText(), cancelButton.getText());
                        }

                        new QuestionDialog(mActivity, "限制登录", tips.getDescribe(), style) {

                            @Override
                            protected void onDismissed(int code, IntentData data) {
                                super.onDismissed(code, data);
                                if (code == Activity.RESULT_OK) {
                                    try {
                                        // The download starts only on RESULT_OK with a non-empty
                                        // URL. Any earlier runnable is cancelled and replaced
                                        // before the progress dialog shows and a new thread
                                        // starts.
                                        if (!TextUtils.isEmpty(okButton.getUrl())) {
                                            if (_switchRunnable != null) {
                                                _switchRunnable.cancel();
                                                _switchRunnable = null;
                                            }
                                            mActivity.showProgressDialog(30000, "正在下载...", new Object[0]);
                                            _switchRunnable = new LoadSwitchTipRunnable(
                                                    LoginDialog.this, okButton.getUrl());
                                            new Thread(_switchRunnable).start();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }.show();
                    } else {
                        return;
                    }

                } else {
                    String describe1 = !VersionHelper.isDebugVersion() ? "重新登录" : "切换用户";
                    new QuestionDialog(mActivity, "登录失败", (String) msg.obj, new QuestionDialog.ButtonStyle("退出系统", describe1)) {

                        @Override
                        protected void onDismissed(int code, IntentData data) {
                            super.onDismissed(code, data);

                            if (code == Activity.RESULT_OK) {
                                mActivity.finish();
                            } else {
                                ConnectHelper.logout();
                                try {
                                    BuildHouseHelper.clearAllBuild();
                                    LoginHelper.clearLastLogin();
                                } catch (Exception e) {
                                    L.e(TAG, e);
                                }
                                mActivity.finish();
                                SystemMethod.restart(mActivity.getBaseContext());
                            }
                        }
                    }.show();
                }
                break;
            // Both outcomes end the activity; any result other than RESULT_OK first dials the
            // service phone from MetaDataHelper.
            case WHAT_ACCOUNT_NOT_VERIFIED:
                new QuestionDialog(mActivity, "登录失败",
                        String.format("您帐号还未审核通过，请联系客服\n客服电话：%s", MetaDataHelper.getServicePhone()),
                        new QuestionDialog.ButtonStyle("退出系统", "联系客服")) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        if (code != Activity.RESULT_OK) {
                            mActivity.callPhone(MetaDataHelper.getServicePhone());
                        }
                        mActivity.finish();
                    }
                }.show();
                break;
            // The reverse of the not-verified case: RESULT_OK dials and finishes. The other button
            // does the same logout, cleanup and restart as WHAT_LOGIN_FAIL.
            case WHAT_ACCOUNT_IS_DISABLED:
                new QuestionDialog(mActivity, "登录失败",
                        String.format("您已更换登录帐号，旧帐号已不能使用，请联系客服\n客服电话：%s", MetaDataHelper.getServicePhone()),
                        new QuestionDialog.ButtonStyle("联系客服", "切换帐号")) {

                    @Override
                    protected void onDismissed(int code, IntentData data) {
                        super.onDismissed(code, data);

                        if (code == Activity.RESULT_OK) {
                            mActivity.callPhone(MetaDataHelper.getServicePhone());
                            mActivity.finish();
                        } else {
                            ConnectHelper.logout();

                            try {
                                BuildHouseHelper.clearAllBuild();
                                LoginHelper.clearLastLogin();
                            } catch (Exception e) {
                                L.e(TAG, e);
                            }
                            mActivity.finish();
                            SystemMethod.restart(mActivity.getBaseContext());
                        }
                    }

                }.show();
                break;
            default:
                break;
        }

        // Runs after each case's dialog has been shown. The only exception is the restricted
        // case's early return when the tip has no OK button.
        super.onHandleMessage(msg);
    }

    /**
     * Every click records a use log and hides the keyboard before dispatch. An exception in any
     * branch ends as a toast with its message instead of leaving the listener.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            try {

                switch (v.getId()) {

                    case R.id.btnTitleGoBack:
                        setUiState(UI_STATE_GUIDE);
                        break;
                    // Checks run in a fixed order: network, then server address (which matters
                    // only in debug builds), then the phone and password inputs. Login starts only
                    // when all three pass.
                    case R.id.btnLogin:
                        if (!mActivity.isConnectedNet()) {
                            mActivity.showToastDialog("亲，网络未启用，请检查网络设置！");
                        } else if (checkServerAddress()) {
                            String phoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
                            String password = mEdtPassword.getText().toString();

                            if (checkInputValue(phoneNo, password)) {
                                loginSystem(phoneNo, password);
                            }
                        }
                        break;
                    case R.id.btnRegister:

                        // When the register tip is missing or disabled, registration opens
                        // directly with the device's number. When it is enabled but has no OK
                        // button, the click does nothing.
                        final UpdateHelper.DialogInfo tips = UpdateHelper.getRegisterTip();
                        if (tips == null || !tips.isEnabled()) {

                            if (checkServerAddress()) {
                                registerNewAccount(PhoneNoHelper.getCurrentMobileNo(mActivity));
                            }
                            break;
                        }
                        final UpdateHelper.ButtonInfo okButton = tips.getOkButton();
                        UpdateHelper.ButtonInfo cancelButton = tips.getCancelButton();
                        if (okButton == null) {
                            break;
                        }
                        QuestionDialog.ButtonStyle style;
                        if (cancelButton == null) {
                            style = new QuestionDialog.ButtonStyle(okButton.getText());
                        } else {
                            style = new QuestionDialog.ButtonStyle(okButton.getText(), cancelButton.getText());
                        }

                        new QuestionDialog(mActivity, "新版注册", tips.getDescribe(), style) {

                            @Override
                            protected void onDismissed(int code, IntentData data) {
                                super.onDismissed(code, data);
                                try {
                                    // RESULT_OK downloads the package from the tip URL, or does
                                    // nothing if that URL is empty. Any other result falls back to
                                    // normal registration.
                                    if (code == Activity.RESULT_OK) {
                                        if (!TextUtils.isEmpty(okButton.getUrl())) {
                                            if (_switchRunnable != null) {
                                                _switchRunnable.cancel();
                                                _switchRunnable = null;
                                            }
                                            mActivity.showProgressDialog(30000, "正在下载...", new Object[0]);
                                            _switchRunnable = new LoadSwitchTipRunnable(
                                                    LoginDialog.this, okButton.getUrl());
                                            new Thread(_switchRunnable).start();
                                        }
                                    } else {
                                        if (checkServerAddress()) {
                                            registerNewAccount(PhoneNoHelper.getCurrentMobileNo(mActivity));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }.show();
                        break;
                    case R.id.btnForgetPasd:
                        if (checkServerAddress()) {
                            resetPassword();
                        }
                        break;
                    case R.id.btnGuideLogin:
                        // Moves from the guide to the input form, which clears the password and
                        // focuses it when a phone number is already filled in.
                        setUiState(UI_STATE_INPUT_ACCOUNT);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                L.e(TAG, e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };

    private TextView.OnEditorActionListener mOnAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Only Done with a connection is handled, and then the event is consumed even if
            // validation fails. Offline, or for other actions, it returns false and default editor
            // handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE && mActivity.isConnectedNet()) {
                String phoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
                String password = mEdtPassword.getText().toString();

                if (checkServerAddress() && checkInputValue(phoneNo, password)) {
                    loginSystem(phoneNo, password);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Release builds always pass. Debug builds need a non-empty address field. A changed address
     * is saved through MetaDataHelper and the current connection is dropped.
     */
    private boolean checkServerAddress() {
        if (VersionHelper.isDebugVersion()) {
            String address = mEdtAddress.getText().toString();
            if (TextUtils.isEmpty(address)) {
                mEdtAddress.requestFocus();
                mActivity.showToastDialog("请输入服务器地址！");
                return false;
            }

            if (!address.equals(MetaDataHelper.getAddress())) {
                MetaDataHelper.setAddress(address);
                ConnectHelper.disConect();
            }
        }
        return true;
    }

    /**
     * Checks stop at the first failure, which shows a toast and returns false. For example, an
     * empty phone with an empty password reports only the phone; "12" with any password is
     * rejected as an invalid number before the password is looked at.
     */
    private boolean checkInputValue(String phoneNo, String password) {
        if (TextUtils.isEmpty(phoneNo)) {
            mActivity.showToastDialog("手机号不能为空！");
        } else {
            boolean isValid = PhoneNoHelper.IsValidMobileNo(phoneNo);
            if (!isValid) {
                mActivity.showToastDialog("请输入正确的手机号！");
            } else if (TextUtils.isEmpty(password)) {
                mActivity.showToastDialog("密码不能为空！");
            } else {
                return true;
            }
        }
        return false;
    }

    private void updateText(int resId) {
        updateText(getString(resId));
    }

    /**
     * Off the main thread it posts itself through runOnUiThread; the second call then takes the
     * direct branch. An exception on that posted call is caught.
     */
    private void updateText(final CharSequence text) {
        if (mTxvText != null) {
            if (isMainLooper()) {
                mTxvText.setText(text);
            } else {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            updateText(text);
                        } catch (Exception e) {
                            L.e("LoginDialog.setText", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the show() worker thread. If fetching update info fails, it is treated as no info
     * and the flow moves on to login. Maintenance and a version below the minimum each stop the
     * flow early.
     */
    private void checkUpdate() {
        UpdateInfo upInfo = null;
        try {
            upInfo = UpdateHelper.getUpdateInfo();
        } catch (Exception e) {
            L.e("MainActivity.onResume", e);
        }

        if (upInfo != null) {
            // In maintenance only the time window is shown. No login is attempted and the dialog
            // stays on the loading layout.
            if (upInfo.isMaintenance()) {
                updateText(String.format("系统正在维护中...\n维护时间：%s-%s",
                        formatShortTime(upInfo.getStartTime()),
                        formatShortTime(upInfo.getEndTime())));
                return;
            }

            int curVer = VersionHelper.versionToInt();
            // For example, if versionToInt returns 105 and getMinVersion is 110, the new-version
            // prompt is sent; at 110 or above the flow goes on to login.
            if (curVer < upInfo.getMinVersion()) {
                String updateDesc = upInfo.getUpdateDesc();
                // An empty update description gives just the header; otherwise the description
                // follows the header on a new line.
                if (TextUtils.isEmpty(updateDesc)) {
                    updateDesc = "发现新版本！";
                } else {
                    updateDesc = String.format("发现新版本！本次更新：\n%s", updateDesc);
                }
                mMsgHandler.sendMessage(WHAT_NEW_VERSION, updateDesc);
                return;
            }
        }

        // Reached only when there is no update info, or when it shows neither maintenance nor a
        // forced update.
        if (LoginHelper.isEmpty()) {
            setUiState(UI_STATE_GUIDE);
        } else {
            loginSystem(LoginHelper.getPhoneNo(), LoginHelper.getPassword());
        }
    }

    /**
     * Downloads the forced update with an AsyncTask into download/ExampleApp.apk, a different file
     * from NEW_APK_PATH, which the tip downloads use. doInBackground returns either the downloaded
     * File or the Exception it caught, and onPostExecute branches on which one came back.
     */
    private void updateApp() {
        updateText(R.string.welcome_updateing);

        new AsyncTask<Void, Integer, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                // Progress 0 makes the bar visible before the first real report arrives.
                publishProgress(0);

                Object result;
                try {
                    String savePath = SDCardUtils.formatFilePath(mActivity,"download","ExampleApp.apk");
                    result = UpdateHelper.downloadApk(savePath, -1L, new UpdateHelper.IProgressReport() {

                        int oldProgress = 0;

                        @Override
                        public void onReport(double progress) {
                            // Converts the fraction to a whole percentage, so 0.256 becomes 25. A
                            // value is published only when it differs from the last one, so many
                            // reports within one percent make a single UI update.
                            int newProgress = (int) (progress * 100);
                            if (oldProgress != newProgress) {
                                publishProgress(newProgress);
                                oldProgress = newProgress;
                            }
                        }
                    });
                    // Sending 100 after a successful download hides the bar, whatever the last
                    // reported value was.
                    publishProgress(100);
                } catch (Exception e) {
                    L.e("LoginDialog.updateApp", e);
                    result = e;
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                // Values below 100 show the bar; 100 or more hides it after setting the final
                // value.
                if (progress < 100 && !(mPrbUpdate.getVisibility() == VISIBLE)) {
                    mPrbUpdate.setVisibility(VISIBLE);
                }
                mPrbUpdate.setProgress(progress);

                if (progress >= 100) {
                    mPrbUpdate.setVisibility(GONE);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // On an Exception, both buttons of the failure dialog finish the activity; any
                // result other than RESULT_OK dials the service phone first.
                if (result instanceof Exception) {
                    String describe = String.format("下载失败，请检查手机存储空间是否充足或联系客服\n客服电话：%s",
                            MetaDataHelper.getServicePhone());
                    new QuestionDialog(mActivity, "下载失败", describe, new QuestionDialog.ButtonStyle("退出系统",
                            "联系客服")) {

                        @Override
                        protected void onDismissed(int code, IntentData data) {
                            super.onDismissed(code, data);

                            if (code != Activity.RESULT_OK) {
                                mActivity.callPhone(MetaDataHelper.getServicePhone());
                            }
                            mActivity.finish();
                        }
                    }.show();
                } else {

                    // Otherwise the result is cast to File and handed to the package installer,
                    // and the current activity finishes.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile((File) result),
                            "application/vnd.android.package-archive");
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
            }

        }.execute();
    }

    /**
     * Uses the same UserRegisterDialog class as resetPassword with a different mode argument. On
     * RESULT_OK it logs in with the phone and password that dialog exposes.
     */
    private void registerNewAccount(final String parseMobileNo) {
        new UserRegisterDialog(mActivity, 0, parseMobileNo) {

            @Override
            protected void onDismissed(int code, IntentData data) {
                super.onDismissed(code, data);

                if (code == Activity.RESULT_OK) {
                    loginSystem(getPhoneNo(), getPassword());
                }
            }
        }.show();
    }

    /**
     * Switches to the tip layout and sends the login message carrying the phone, password and
     * LoginHelper's expand JSON. The reply arrives in onCallbackByMsg and is routed through
     * mMsgHandler, so dialogs are built in onHandleMessage.
     */
    private void loginSystem(final String phoneNo, final String password) {
        hideSoftInput();
        setUiState(UI_STATE_TIP);
        updateText(R.string.welcome_logining);

        ConnectHelper.sendMessage(new MAMsg0x00000004(phoneNo, password, LoginHelper.getExpandJson()) {

            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    // The connection is dropped on every error before the result is looked at.
                    ConnectHelper.disConect();
                    // While MainActivity is not in the foreground, no failure dialog is posted;
                    // the guide layout is shown instead.
                    if (!MainActivity.isForeground) {
                        setUiState(UI_STATE_GUIDE);
                    } else {

                        // Map the server's failure result codes to dialog messages
                        switch (backBag.getResultCode()) {
                            case -2147483644:
                                mMsgHandler.sendMessage(WHAT_PASSWORD_FAIL);
                                break;
                            case -2147483637:
                                mMsgHandler.sendMessage(WHAT_ACCOUNT_NOT_FOUND);
                                break;
                            case -2147483630:
                                mMsgHandler.sendMessage(WHAT_ACCOUNT_NOT_VERIFIED);
                                break;
                            case -2147483597:
                            // Result code 1 takes the same lock path as the code above it.
                            case 1:
                                mMsgHandler.sendMessage(WHAT_LOGIN_LOCK);
                                break;
                            case -2147483596:
                                mMsgHandler.sendMessage(WHAT_ACCOUNT_IS_DISABLED);
                                break;
                            case -2147483554:
                                mMsgHandler.sendMessage(WHAT_LOGIN_RESTRICTED, backBag.getResultDescribe());
                                break;
                            // Any code not listed falls to the generic failure, which carries the
                            // server's description.
                            default:
                                mMsgHandler.sendMessage(WHAT_LOGIN_FAIL, backBag.getResultDescribe());
                                break;
                        }
                    }
                } else {
                    // The credentials are stored and the last login saved before the success
                    // steps. Later shows read them back through LoginHelper to sign in
                    // automatically.
                    LoginHelper.update(phoneNo, password);
                    LoginHelper.saveLastLogin();

                    loginSystemSuccess();
                }
                return true;
            }
        });
    }

    /**
     * Opens the reset dialog with the parsed phone number from the form. On RESULT_OK it logs in
     * again with the new credentials that dialog exposes.
     */
    private void resetPassword() {
        String phoneNo = PhoneNoHelper.parsePhoneNo(mEdtPhoneNo.getText());
        new UserRegisterDialog(mActivity, 1, phoneNo) {

            @Override
            protected void onDismissed(int code, IntentData data) {
                super.onDismissed(code, data);

                if (code == Activity.RESULT_OK) {
                    loginSystem(getPhoneNo(), getPassword());
                }
            }
        }.show();
    }

    /**
     * Off the main thread it re-posts itself. Each state sets the visibility of every managed
     * view, so the final layout does not depend on the previous state.
     */
    private void setUiState(final int state) {
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setUiState(state);
                }
            });
        } else {
            switch (state) {
                case UI_STATE_TIP:
                    mLayoutAddress.setVisibility(INVISIBLE);
                    mBtnTitleGoBack.setVisibility(INVISIBLE);
                    mLayoutLogin.setVisibility(INVISIBLE);
                    mLayoutLoading.setVisibility(VISIBLE);
                    mBtnForgetPasd.setVisibility(INVISIBLE);
                    mBtnRegister.setVisibility(INVISIBLE);
                    mBtnGuideLogin.setVisibility(INVISIBLE);
                    mTxvCopyRight.setVisibility(VISIBLE);

                    mActivity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
                case UI_STATE_INPUT_ACCOUNT:
                    mLayoutAddress.setVisibility(INVISIBLE);
                    mBtnTitleGoBack.setVisibility(VISIBLE);
                    mLayoutLogin.setVisibility(VISIBLE);
                    mLayoutLoading.setVisibility(INVISIBLE);
                    mBtnForgetPasd.setVisibility(VISIBLE);
                    mBtnRegister.setVisibility(INVISIBLE);
                    mBtnGuideLogin.setVisibility(INVISIBLE);
                    mTxvCopyRight.setVisibility(VISIBLE);


                    // The password is cleared each time the form opens, so after a failed attempt
                    // the user types it again.
                    mEdtPassword.setText(null);

                    // Password focus is requested only when a phone number is present; with an
                    // empty phone field, focus is left as it is.
                    if(!TextUtils.isEmpty(mEdtPhoneNo.getText())) {
                        mEdtPassword.setFocusable(true);
                        mEdtPassword.requestFocus();
                        mEdtPassword.setFocusableInTouchMode(true);
                    }

                    mActivity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    break;
                default:

                    // The server address row shows only in debug builds, matching
                    // checkServerAddress, which reads it only then.
                    if (VersionHelper.isDebugVersion()) {
                        mLayoutAddress.setVisibility(VISIBLE);
                    } else {
                        mLayoutAddress.setVisibility(INVISIBLE);
                    }

                    mBtnTitleGoBack.setVisibility(INVISIBLE);
                    mLayoutLogin.setVisibility(INVISIBLE);
                    mLayoutLoading.setVisibility(INVISIBLE);
                    mBtnForgetPasd.setVisibility(INVISIBLE);
                    mBtnRegister.setVisibility(VISIBLE);
                    mBtnGuideLogin.setVisibility(VISIBLE);
                    mTxvCopyRight.setVisibility(INVISIBLE);

                    mActivity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    break;
            }
        }
    }

    /**
     * Asks the server for an SMS code before unbinding. On error it shows a toast and returns to
     * the form; on success it opens the unbind dialog. The progress dialog is closed in both
     * cases.
     */
    private void sendSmsSecurityCodeAndShowUnbind(final String phoneNo,
                                                  final String password) {

        updateText("正在发送验证码...");
        ConnectHelper.sendMessage(new MAMsg0x00000006(phoneNo, 1, 1) {

            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {

                if (backBag.isError()) {
                    mActivity.showToastDialog("发送验证码失败，%s！", backBag.getResultDescribe());
                    setUiState(UI_STATE_INPUT_ACCOUNT);
                } else {
                    showUnbind(phoneNo, password);
                }
                mActivity.closeProgressDialog();
                return true;
            }
        });
    }

    /**
     * Called from a message callback, so it moves to the main thread first. RESULT_OK retries
     * login with the same credentials; any other result returns to the form.
     */
    private void showUnbind(final String phoneNo, final String password) {
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showUnbind(phoneNo, password);
                }
            });
        } else {
            new SmsUnbindDialog(mActivity, phoneNo, password) {

                @Override
                protected void onDismissed(int code, IntentData data) {
                    super.onDismissed(code, data);

                    if (Activity.RESULT_OK == code) {
                        loginSystem(phoneNo, password);
                    } else {
                        setUiState(UI_STATE_INPUT_ACCOUNT);
                    }
                }
            }.show();
        }
    }

    /**
     * The advert refresh runs on its own thread and does not delay the 500 ms dismissal that
     * follows.
     */
    private void loginSystemSuccess() {

        getAdvertInfo();

        updateText(R.string.welcome_init_main_ui);
        delayedDismissOk();
    }

    /**
     * Chooses the standard resolution whose pixel count bounds the screen: 153600, 384000 and
     * 921600 are 320×480, 480×800 and 720×1280. For a 600×1024 screen, 614400 pixels gives the
     * "720_1280" image key. display_time defaults to 3 when absent. Any failure, including a
     * missing image object, ends in the catch and leaves the stored advert as it was.
     */
    private void getAdvertInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Rect outSize = new Rect();
                    mActivity.getRectSize(outSize);

                    int width, height;
                    long totalPixel = outSize.width() * outSize.height();
                    if (totalPixel <= 153600) {
                        width = 320;
                        height = 480;
                    } else if (totalPixel <= 384000) {
                        width = 480;
                        height = 800;
                    } else if (totalPixel <= 921600) {
                        width = 720;
                        height = 1280;
                    } else {
                        width = 1080;
                        height = 1920;
                    }

                    URL url = new URL("http://config.example/app%2Fandroid%2Fadvert_config.xml");
                    byte[] datas = HttpHelper.getData(url);

                    String jsonStr = new String(datas, "UTF-8");
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String gotoUrl = jsonObj.optString("goto_url");
                    int displayTime = jsonObj.optInt("display_time", 3);

                    JSONObject image = jsonObj.optJSONObject("image");
                    String source = image.optString(String.format("%d_%d", width, height));

                    downloadAdvert(source, displayTime, gotoUrl);
                } catch (Exception e) {
                    L.e("getAdvertInfo", e);
                }
            }
        }).start();
    }

    /**
     * An empty source is ignored. The image is downloaded again only when the source changed or
     * the local file is gone. The metadata is saved afterwards, so if the download throws, the old
     * metadata stays.
     */
    private void downloadAdvert(String source, int displayTime, String gotoUrl) {
        if (!TextUtils.isEmpty(source)) {
            try {
                ShareDataHelper.AdvertInfo curAdvertInfo = ShareDataHelper.getAdvertInfo(mActivity);

                String localPath = SDCardUtils.formatFilePath(mActivity,"data","advert.jpg");
                File advertFile = new File(localPath);
                if (!source.equals(curAdvertInfo.getSource()) || !advertFile.exists()) {
                    URL url = new URL(source);
                    HttpHelper.download(url, localPath);
                }

                curAdvertInfo.setSource(source);
                curAdvertInfo.setDisplayTime(displayTime);
                curAdvertInfo.setGotoUrl(gotoUrl);
                ShareDataHelper.setAdvertInfo(mActivity, curAdvertInfo);
            } catch (Exception e) {
                L.e("downloadAdvert", e);
            }
        }
    }

    /**
     * Posts with a 500 ms delay. The result code is set before dismiss() so the dismissal reports
     * success.
     */
    private void delayedDismissOk() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    setResultCode(Activity.RESULT_OK);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    // Downloads the new APK in the background and asks the dialog to install it unless cancelled.
    private static class LoadSwitchTipRunnable implements Runnable {

        /**
         * The no-argument Handler binds to the looper of the thread that builds the runnable, and
         * installMaxRenter runs on that thread.
         */
        private MyHandler _handler;
        private LoginDialog _dialog;
        private String _url;
        /**
         * volatile so that a cancel() on another thread is seen by the download thread once the
         * download has finished.
         */
        private volatile boolean _isCanceled;

        public LoadSwitchTipRunnable(LoginDialog dialog, String url) {
            _dialog = dialog;
            _handler = new MyHandler(_dialog);
            _url = url;
        }

        /**
         * Cancelling does not stop a download already in progress; it only stops the install
         * message afterwards.
         */
        public void cancel() {
            _isCanceled = true;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(_url);
                // The class-level lock makes downloads from all instances run one after another,
                // so a cancelled and a new download never write NEW_APK_PATH at the same time.
                synchronized (LoadSwitchTipRunnable.class) {
                    HttpHelper.download(url, _dialog.NEW_APK_PATH);
                    if (!_isCanceled) {
                        _handler.sendMessage(Message.obtain(_handler, WHAT_INSTALL_MAX_RENTER));
                    }
                }
            } catch (Exception e) {
                // Failures end in a toast with the exception message and no install message is
                // sent; the toast is shown from this worker thread.
                L.e(_dialog.getLogTag("downloadApk"), e);
                _dialog.mActivity.showToastDialog("下载安装包失败，%s", e.getMessage());
            }
        }

        /**
         * Only WHAT_INSTALL_MAX_RENTER has an action; any other message, or a null message, is
         * ignored.
         */
        private static class MyHandler extends Handler {

            private LoginDialog _dialog;

            public MyHandler(LoginDialog dialog) {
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
