/*
 * Runs a full-screen countdown for opening a card against the building held in a QrBuildInfo, and
 * returns the card the user accepts. The read-card button sends MAMsg0x0000000A with the server
 * id, the building id and true. Only a non-error reply starts the one-second tick, which hides the
 * button, shows the tip layout and counts mRemainderTime down. While the dialog is shown,
 * mConnectListener turns each non-error MAMsg0x0000F003 frame for an unbound card into a CardInfo,
 * and the handler then asks the user to confirm. The result is 0 on timeout or decline, or -1 with
 * the confirmation's extras.
 */
package com.renteria.view.card_v2;

import android.content.DialogInterface;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000F003;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.qrcode.QrBuildInfo;

/**
 * 通过二维码开卡
 */
public class ReadCardFromQrCodeDialog extends BaseMaskDialog {
    private static final String TAG = ReadCardFromQrCodeDialog.class.getSimpleName();
    /**
     * Message codes read in onHandleMessage: one countdown tick, and a request to confirm a
     * received card whose CardInfo travels in msg.obj.
     */
    private static final int WHAT_COUNT_DOWN = 1;
    private static final int WHAT_CONFIRM_OPEN_CARD = 2;

    /**
     * Carries both message kinds; queued ticks are cleared on the close path and in onDismissed,
     * so no tick runs after the dialog ends.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    private QrBuildInfo mBuildInfo;
    private TextView mTxvText;
    private View mBtnReadCard;
    private View mLayoutTip;
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            try {
                switch (v.getId()) {
                    case R.id.btnClose:
                        // Closing asks first; only the positive answer stops the ticks and
                        // dismisses with result 0, while choosing to reconsider leaves a running
                        // countdown untouched.
                        new QuestionDialog(mActivity, "是否不需要开卡", "您真的不需要开卡吗？",
                                new QuestionDialog.ButtonStyle("我不需要", "我再想想", false)) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                                    mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
                                    ReadCardFromQrCodeDialog dialog = ReadCardFromQrCodeDialog.this;
                                    dialog.setResultCode(0);
                                    dialog.dismiss();
                                }
                            }
                        }.show();
                        break;

                    case R.id.btnReadCard:
                        mActivity.showProgressDialog("正在设置开卡状态...");
                        // Asks the server to put this building into card-opening state; the
                        // countdown starts only from a non-error reply, so after a failure the
                        // read button stays visible for another try.
                        ConnectHelper.sendMessage(new MAMsg0x0000000A(mBuildInfo.getServerId(),
                                mBuildInfo.getBuildId(), true) {
                            @Override
                            public boolean onCallbackByMsg(MessageBag backBag) {
                                mActivity.closeProgressDialog();
                                if (backBag.isError()) {
                                    mActivity.showToastDialog("开卡状态设置失败，%s！",
                                            new Object[]{backBag.getResultDescribe(mBuildInfo.getServerId())});
                                } else {
                                    mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000L);
                                }
                                return true;
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                // Errors from building or sending the request are passed to L.e and shown as a
                // toast with the text L.getMessage gives for them.
                L.e(TAG, e);
                mActivity.showToastDialog(L.getMessage(e));
            }
        }
    };
    /**
     * Added in show and removed in onDismissed, so card frames are only handled while the dialog
     * is up; onAction is left empty.
     */
    private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {

        @Override
        public void onAction(int action, String failedInfo) {

        }

        @Override
        public void onReceive(MessageBag sendBag, MessageBag rBag) {
            try {
                // Values 4, 6 and 7 of the frame are cast to card number, card type and
                // lowPeopleId; a value of another type throws ClassCastException, the catch below
                // takes it, and that frame is dropped.
                if (!rBag.isError() && rBag.isAnyFrom(MAMsg0x0000F003.class)) {
                    long cardNo = (Long) rBag.getValue(4);
                    int cardType = (Integer) rBag.getValue(6);
                    int lowPeopleId = (Integer) rBag.getValue(7);
                    // A positive lowPeopleId means the card is already bound, so the user is told
                    // to swap cards and the countdown keeps running.
                    if (lowPeopleId > 0)
                        mActivity.showToastDialog("该卡已绑定，请更换一张卡！");
                    else {
                        CardInfo cardInfo = new CardInfo();
                        cardInfo.setCardNo(cardNo);
                        cardInfo.setCardType(cardType);
                        mMsgHandler.sendMessage(WHAT_CONFIRM_OPEN_CARD, cardInfo);
                    }
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };
    /**
     * Seconds left. Field initializers run before the constructor body, so 100 is already set when
     * the constructor shows it.
     */
    private int mRemainderTime = 100;

    public ReadCardFromQrCodeDialog(BaseActivity activity, QrBuildInfo buildInfo) {
        super(activity, R.layout.v2_dialog_count_down, Gravity.FILL);
        mBuildInfo = buildInfo;
        mBtnReadCard = findViewById(R.id.btnReadCard);
        mTxvText = (TextView) findViewById(R.id.txvText);
        mLayoutTip = findViewById(R.id.layoutTip);

        TextView txvBuildName = (TextView) findViewById(R.id.txvBuildName);
        View btnReadCard = findViewById(R.id.btnReadCard);
        View btnClose = findViewById(R.id.btnClose);
        txvBuildName.setText(mBuildInfo.getBuildName());
        mTxvText.setText(String.valueOf(mRemainderTime));
        btnReadCard.setOnClickListener(mOnClick);
        btnClose.setOnClickListener(mOnClick);
    }

    public QrBuildInfo getBuildInfo() {
        return mBuildInfo;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_COUNT_DOWN:
                mBtnReadCard.setVisibility(View.GONE);
                mLayoutTip.setVisibility(View.VISIBLE);
                mRemainderTime--;//倒计时一秒后没有读到卡
                // Example: the first tick turns 100 into 99 and shows it; the hundredth tick
                // reaches 0 and closes with result 0, about 100 seconds after the read request
                // succeeded.
                if (mRemainderTime > 0) {
                    mTxvText.setText(String.valueOf(mRemainderTime));
                    mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000L);
                } else {
                    setResultCode(0);
                    dismiss();
                }
                break;

            case WHAT_CONFIRM_OPEN_CARD:
                final CardInfo cardInfo = (CardInfo) msg.obj;
                // The card goes in wrapped in IntentData; only the positive button ends this
                // dialog, with -1 and the confirmation's extras, while "not my card" returns to
                // waiting with the countdown still running.
                new QuestionDialog(mActivity, "确认开卡", "请确认是否开卡？",
                        new QuestionDialog.ButtonStyle("确认开卡", "不是我的卡")) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                            ReadCardFromQrCodeDialog dialog = ReadCardFromQrCodeDialog.this;
                            dialog.setResultCode(-1);
                            dialog.setResultExtras(resultData.getExtras());
                            dialog.dismiss();
                        }
                    }
                }.show(new IntentData(cardInfo));
                break;
        }
    }

    @Override
    public void show() {
        ConnectHelper.addListener(mConnectListener);
        super.show();
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // Unregisters the card listener and clears pending ticks, so no frame or tick reaches a
        // dismissed dialog.
        ConnectHelper.removeListener(mConnectListener);
        mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
        super.onDismissed(resultCode, resultData);
    }
}
