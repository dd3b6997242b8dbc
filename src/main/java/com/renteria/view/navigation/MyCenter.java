/*
 * The navigation page for the user's own account. Its header item shows the login state, name and
 * phone number, and its buttons open settings, password change, profile edit and, for
 * non-engineers, a QR-code scan. The scan flow is a chain: scan dialog, URL parsing on a worker
 * thread, a profile-completeness check, an account-sync message, then an authorisation message
 * whose success opens the card-reading dialog. Dialogs that must open from worker threads or
 * message callbacks are posted to mMsgHandler and built in onHandleMessage. The connection
 * listener is added in show and removed on dismiss, and each connection action refreshes the
 * header.
 */
package com.renteria.view.navigation;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.phone.MAMsg0x00000009;
import com.renteria.communication.phone.MAMsg0x0000000D;
import com.renteria.customview.IconItem;
import com.renteria.unit.L;
import com.renteria.unit.MaxRunnable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.card.ReadCardDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.qrcode.ErcodeScanDialog;
import com.renteria.view.qrcode.QrBuildInfo;
import com.renteria.view.qrcode.WebService;
import com.renteria.view.user.EditUserInfoDialog;
import com.renteria.view.user.UserRegisterDialog;

import java.util.Map;

public class MyCenter extends NavigationPageView {
    private static final String TAG = MyCenter.class.getSimpleName();

    /**
     * These are the what codes for mMsgHandler, and each is dispatched in onHandleMessage, so
     * their values must stay distinct.
     */
    private static final int WHAT_SHOW_RESCAN_QRCODE = 1;
    private static final int WHAT_SHOW_READ_CARD = 3;
    private static final int WHAT_EDIT_USER_INFO = 4;


    /**
     * The flag is passed on to the Setting dialog and hides the scan button when true.
     */
    private boolean mIsEngineer;
    private IconItem mBtnMyInfo;
    /**
     * Scan-flow steps run on a worker thread or inside message callbacks. They post here, and the
     * dialog is then created in onHandleMessage.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            switch (v.getId()) {
                case R.id.btnSetting:
                    new Setting(mActivity, mIsEngineer, false).show();
                    break;
                case R.id.btnChgPassword:
                    new UserRegisterDialog(mActivity, 2, ConnectHelper.getPhoneNo()).show();
                    break;
                case R.id.btnChgInfo:
                    // After the profile editor closes, whatever its result, the header is
                    // refreshed so that a changed name appears.
                    new EditUserInfoDialog(mActivity, null) {
                        @Override
                        protected void onDismissed(int resultCode, IntentData resultData) {
                            super.onDismissed(resultCode, resultData);
                            showMyInfo();
                        }
                    }.setOkText("提交").setTitle(R.string.my_change_info).show();
                    break;
                case R.id.btnScanQrCode:
                    showScanQrCode();
                    break;
            }
        }
    };

    private ConnectHelper.OnListener mConnListener = new ConnectHelper.OnListener() {
        @Override
        public void onReceive(MessageBag sendBag, MessageBag receiveBag) {

        }

        @Override
        public void onAction(int action, String failedInfo) {
            // The action code and failure text are ignored. The new thread only calls showMyInfo,
            // which detects that it is off the main looper and re-posts itself to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showMyInfo();
                    } catch (Exception e) {
                        L.e("MyCenter.onAction", e);
                    }
                }
            }).start();
        }
    };

    public MyCenter(BaseActivity activity, boolean isEngineer) {
        super(activity, R.layout.page_my_center, R.layout.button_navigation_my_center);
        mIsEngineer = isEngineer;
        mBtnMyInfo = (IconItem) findViewById(R.id.btnMyInfo);
        View btnScanQrCode = findViewById(R.id.btnScanQrCode);
        View btnChgPassword = findViewById(R.id.btnChgPassword);
        View btnChgInfo = findViewById(R.id.btnChgInfo);
        View btnSetting = findViewById(R.id.btnSetting);
        btnScanQrCode.setOnClickListener(mOnClick);
        btnChgPassword.setOnClickListener(mOnClick);
        btnChgInfo.setOnClickListener(mOnClick);
        btnSetting.setOnClickListener(mOnClick);
        // Engineers never see the QR scan entry point; everyone else gets it.
        if (isEngineer) {
            btnScanQrCode.setVisibility(View.GONE);
        } else {
            btnScanQrCode.setVisibility(View.VISIBLE);
        }
        // The header is filled at construction and again in show, because the login state can
        // change while the page is hidden.
        showMyInfo();
    }

    @Override
    public void show() {
        super.show();
        // Registered while the page shows, so that login changes update the header.
        ConnectHelper.addListener(mConnListener);
        showMyInfo();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener is removed only when mIsDismiss is set after super.dismiss. Otherwise
        // connection events keep refreshing the header.
        if (mIsDismiss) {
            ConnectHelper.removeListener(mConnListener);
        }
    }

    @Override
    public CharSequence getTitle() {
        return mActivity.getString(R.string.main_my);
    }

    private void showMyInfo() {
        // Views may only be touched on the UI thread, so calls from other threads, such as
        // mConnListener's worker, are re-posted through runOnUiThread.
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMyInfo();
                }
            });
        } else {
            try {
                if (ConnectHelper.isLogin()) {
                    String userName = ConnectHelper.getUserName(false);
                    String describe = String.format("手机号：%s", ConnectHelper.getPhoneNo());
                    // With no name, the formatted phone line becomes the main text and the
                    // description is cleared. With a name, the name is the text and the phone line
                    // the description. For example, name "Li" and phone "13800000000" show "Li"
                    // with the phone line below it.
                    if (TextUtils.isEmpty(userName)) {
                        mBtnMyInfo.setText(describe);
                        mBtnMyInfo.setDescribe(null);
                    } else {
                        mBtnMyInfo.setText(userName);
                        mBtnMyInfo.setDescribe(describe);
                    }
                } else {
                    mBtnMyInfo.setText("未登录");
                    mBtnMyInfo.setDescribe(null);
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    private void showScanQrCode() {
        new ErcodeScanDialog(mActivity) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);

                // Only an OK result continues, and a cancelled scan does nothing. The result
                // extras are expected to hold the scanned URL as a String.
                if (resultCode == Activity.RESULT_OK) {
                    mActivity.showProgressDialog("正在读取门禁信息...");
                    try {
                        final String weiXinUrl = (String) resultData.getExtras();
                        // Parsing goes through WebService, so it runs on a new thread, with
                        // MaxRunnable carrying the URL as mArgument. Every failure branch closes
                        // the progress dialog opened above. On success, the chain from
                        // applyOpenCard onward closes it.
                        new Thread(new MaxRunnable(weiXinUrl) {
                            @Override
                            public void run() {
                                try {
                                    QrBuildInfo buildInfo = WebService.parseWeiXinUrl((String)mArgument);
                                    if (buildInfo.isValid()) {
                                        applyOpenCard(buildInfo);
                                    } else {
                                        mActivity.closeProgressDialog();
                                        mActivity.showToastDialog("未查询到楼栋信息，请重新扫描二维码或联系客服！");
                                    }
                                } catch (Exception e) {
                                    L.e("MyCenter.ErcodeScanDialog.onDismiss", e);
                                    mActivity.closeProgressDialog();
                                    mActivity.showToastDialog("读取门禁信息失败，请重新扫描二维码或联系客服！");
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        L.e(TAG, e);
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("读取门禁信息失败，请重新扫描二维码或联系客服！");
                    }
                }
            }
        }.show();
    }

    private void addAccountToPhone(final QrBuildInfo buildInfo) {
        mActivity.showProgressDialog("正在添加授权...");
        // The request covers a single building, so its id is wrapped in a one-element array.
        ConnectHelper.sendMessage(new MAMsg0x00000009(ConnectHelper.getPhoneNo(), buildInfo.getServerId(), new int[]{buildInfo.getBuildId()}) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.closeProgressDialog();
                // An error bag reports its result description. Otherwise value 1 is read as a map
                // of door results, and only the first value in its iteration order is checked.
                // Code 0 posts WHAT_SHOW_READ_CARD with the building, any other code is described
                // for the user, and an empty map reports that no door state came back.
                if (backBag.isError()) {
                    mActivity.showToastDialog("授权失败，%s！", backBag.getResultDescribe(buildInfo.getServerId()));
                } else {
                    Map<String, Integer> doorMap = (Map<String, Integer>) backBag.getValue(1);
                    if (doorMap.size() > 0) {
                        int doorResultCode = (int) doorMap.values().toArray()[0];
                        if (doorResultCode == 0) {
                            mMsgHandler.sendMessage(WHAT_SHOW_READ_CARD, buildInfo);
                        } else {
                            mActivity.showToastDialog("授权失败，%s！", backBag.getDescribe(doorResultCode, buildInfo.getServerId()));
                        }
                    } else {
                        mActivity.showToastDialog("授权失败，未取得门状态！");
                    }
                }
                return true;
            }
        });
    }

    /**
     * The account detail is sent to the building's server. On success the progress dialog is left
     * open for addAccountToPhone, which shows its own progress text and closes it in its callback.
     * On error it is closed here.
     */
    private void syncAccountDetailInfo(final QrBuildInfo buildInfo) {
        mActivity.showProgressDialog("正在同步帐号信息...");
        AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
        ConnectHelper.sendMessage(new MAMsg0x0000000D(buildInfo.getServerId(), detailInfo) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("同步帐号信息失败，%s！", backBag.getResultDescribe(buildInfo.getServerId()));
                } else {
                    addAccountToPhone(buildInfo);
                }
                return true;
            }
        });
    }

    private void applyOpenCard(final QrBuildInfo buildInfo) {
        AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
        // This runs on the scan worker thread, so the profile editor is not built here but posted
        // through mMsgHandler. The progress dialog is closed first, because the chain stops until
        // the profile is completed.
        if (detailInfo.isEmpty()) {
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("亲，您的资料还不完善，请先完善资料！");
            mMsgHandler.sendMessage(WHAT_EDIT_USER_INFO, buildInfo);
        } else {
            syncAccountDetailInfo(buildInfo);
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_SHOW_RESCAN_QRCODE:
                new QuestionDialog(mActivity, "重新识别", "该二维码不是有效的二维码，是否重新识别？", new QuestionDialog.ButtonStyle("重新识别", "取消")) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == Activity.RESULT_OK) {
                            showScanQrCode();
                        }
                    }
                }.show();
                break;
            // The building comes from msg.obj, as posted by addAccountToPhone after a door result
            // of 0.
            case WHAT_SHOW_READ_CARD:
                new ReadCardDialog(mActivity, (QrBuildInfo)msg.obj).show();
                break;
            case WHAT_EDIT_USER_INFO:
                final QrBuildInfo buildInfo = (QrBuildInfo)msg.obj;
                // The editor gets the building's server id and the building itself as input. On
                // OK, the building returned in the result extras resumes the chain at
                // syncAccountDetailInfo, skipping the completeness check in applyOpenCard.
                new EditUserInfoDialog(mActivity, buildInfo.getServerId()) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == Activity.RESULT_OK) {
                            QrBuildInfo buildInfo = (QrBuildInfo)resultData.getExtras();
                            syncAccountDetailInfo(buildInfo);
                        }
                    }
                }.setTitle("完善资料").show(new IntentData(buildInfo));
                break;
        }
        // The base handler still receives every message, including the ones handled above.
        super.onHandleMessage(msg);
    }
}
