/*
 * Requests a card remotely for a building described by a QR code. The button sends a check
 * message; on success a 100-second countdown runs on the button, and card reports are accepted
 * during that time. A ConnectHelper listener, registered in the constructor and removed on
 * dismiss, takes in card reports. A report whose card is not yet bound stores the card number and
 * posts a message. The handler then stops the countdown and asks the user to confirm; on
 * confirmation it sends the application with the building data and the card number, and closes on
 * success.
 */
package com.renteria.view.card;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000000C;
import com.renteria.communication.phone.MAMsg0x0000F003;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.qrcode.QrBuildInfo;

/** 远程开卡对话框 */
public class ReadCardDialog extends BaseTitleDialog {
    private static final String TAG = ReadCardDialog.class.getSimpleName();
    /**
     * Message codes handled by onHandleMessage: a countdown tick and a received card.
     */
    private static final int WHAT_COUNT_DOWN = 1;
    private static final int WHAT_RECEIVE_CARD = 2;

    private QrBuildInfo mBuildInfo;
    private Button mBtnReadCard;
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    /**
     * Seconds left in the reading window; set back to 100 each time reading starts.
     */
    private int mRemainderTime = 100;
    /**
     * Gate for the listener, set when reading starts and cleared by cancelListenerCardNo on
     * timeout or when a card arrives.
     */
    private boolean mListenerCardNo = false;
    /**
     * Written by the connection listener and read later when the user confirms, so it holds the
     * last accepted card.
     */
    private long mCardNo;

    public ReadCardDialog(BaseActivity activity, QrBuildInfo qrBuildInfo) {
        super(activity, R.layout.dialog_read_card);
        setTitle(getString(R.string.readcard_title));

        mBuildInfo = qrBuildInfo;
        mBtnReadCard = (Button) findViewById(R.id.btnReadCard);

        TextView txvDoorName = (TextView) findViewById(R.id.txvDoorName);
        mBtnReadCard.setOnClickListener(mOnClick);

        txvDoorName.setText(mBuildInfo.getBuildName());

        ConnectHelper.addListener(mConnectListener);
    }

    /**
     * Puts the button back to idle: pending ticks removed, card reports ignored, start text, size
     * 18, not activated.
     */
    private void cancelListenerCardNo() {
        mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
        mListenerCardNo = false;
        mBtnReadCard.setText(getString(R.string.readcard_start_read_card));
        mBtnReadCard.setTextSize(18);
        mBtnReadCard.setActivated(false);
    }
    // ------------------------------------- 内部方法 --------------------------------------------

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            // Each tick decrements before displaying, so from 100 the first tick shows 99. Ticks
            // are one second apart, and after the tick that shows 0 the reading is cancelled.
            case WHAT_COUNT_DOWN: {
                mRemainderTime --;
                mBtnReadCard.setActivated(true);
                mBtnReadCard.setText(String.valueOf(mRemainderTime));
                mBtnReadCard.setTextSize(36);
                if (mRemainderTime > 0)
                    mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000);
                else
                    cancelListenerCardNo();
            }
            break;
            case WHAT_RECEIVE_CARD: {
                // Cancelled first so further card reports are ignored while the confirmation is
                // open.
                cancelListenerCardNo();
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    new QuestionDialog(mActivity, "确认开卡","请确认是否开卡？",
                            new QuestionDialog.ButtonStyle("确认开卡", "取消")) {
                        @Override
                        protected void onDismissed(int resultCode, IntentData resultData) {
                            super.onDismissed(resultCode, resultData);
                            // Only a confirm sends the application; cancelling leaves the dialog
                            // idle so reading can be started again.
                            if (resultCode == Activity.RESULT_OK) {
                                mActivity.showProgressDialog("正在向房东发送开卡申请...");
                                ConnectHelper.sendMessage(new MAMsg0x0000000C(
                                        mBuildInfo.getLanlordAccount(), mBuildInfo.getServerId(),
                                        mBuildInfo.getBuildId(), mBuildInfo.getHouseId(),
                                        mBuildInfo.getExpiredTime(), mCardNo, "") {
                                    @Override
                                    public boolean onCallbackByMsg(final MessageBag backBag) {
                                        // The reply is handled on the UI thread. An error shows
                                        // the server's description; success dismisses, which also
                                        // removes the connection listener.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mActivity.closeProgressDialog();
                                                if (backBag.isError())
                                                    mActivity.showToastDialog("申请开卡失败，%s！",
                                                            backBag.getResultDescribe(mBuildInfo.getServerId()));
                                                else
                                                    ReadCardDialog.this.dismiss();
                                            }
                                        });
                                        return true;
                                    }
                                });
                            }
                        }
                    }.show();
                } else {
                    return;
                }
            }
            break;
        }
        super.onHandleMessage(msg);
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // The listener is removed before the base handling, so no more card reports reach a closed
        // dialog.
        ConnectHelper.removeListener(mConnectListener);
        super.onDismissed(resultCode, resultData);
    }

    // -------------------------------------- On Listener ------------------------------------------------
    private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {
        @Override
        public void onAction(int action, String failedInfo) {

        }

        @Override
        public void onReceive(MessageBag sendBag, MessageBag receiveBag) {
            try {
                // A report is used only if it exists, reading is active, it is not an error, and
                // it comes from MAMsg0x0000F003.
                if (receiveBag != null && mListenerCardNo && !receiveBag.isError() && receiveBag.isAnyFrom(MAMsg0x0000F003.class)) {
                    // 解析卡号并保存
                    mCardNo = receiveBag.getValue(4);
                    // 卡已绑定的人员
                    int lowPeopleId = receiveBag.getValue(7);
                    // A positive value 7 means the card is already bound to a person. Only a toast
                    // is shown and the countdown keeps running, so another card can be presented.
                    if (lowPeopleId > 0) {
                        mActivity.showToastDialog("该卡已绑定，请更换一张卡！");
                    } else {
                        // Posted to the handler instead of acting here, so the countdown and the
                        // dialog work run in onHandleMessage.
                        mMsgHandler.sendMessage(WHAT_RECEIVE_CARD);
                    }
                }
            }
            catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    // ------------------------------------------ On Click -------------------------------------

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            try {
                switch (v.getId()) {
                    case R.id.btnReadCard: { // 申请开卡
                        hideSoftInput();
                        ConnectHelper.sendMessage(new MAMsg0x0000000A(mBuildInfo.getServerId(), mBuildInfo.getBuildId(), true) {
                            @Override
                            public boolean onCallbackByMsg(MessageBag backBag) {
                                mActivity.closeProgressDialog();
                                if (backBag.isError())
                                    mActivity.showToastDialog("申请开卡失败，%s！",
                                            backBag.getResultDescribe(mBuildInfo.getServerId()));
                                else {
                                    // On success reading is enabled, the time is reset to 100, and
                                    // the first tick is sent at once.
                                    mListenerCardNo = true;
                                    mRemainderTime = 100;
                                    mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
                                }
                                return true;
                            }
                        });
                    }
                    break;
                }
            }
            catch (Exception e) {
                // Exceptions are logged and also shown to the user as a toast.
                L.e("ReadCardDialog.onClick", e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };

}
