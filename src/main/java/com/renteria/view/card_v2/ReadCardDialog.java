/*
 * Abstract countdown dialog that waits for a card swipe. A handler message ticks once a second
 * from construction; when the count reaches zero the dialog closes with result 0. While shown it
 * listens on ConnectHelper for MAMsg0x0000F003 replies, builds a CardInfo from their values and
 * JSON extra data, and asks the subclass through isValidCard; a valid card closes the dialog with
 * -1 and the card as extras. Subclasses supply the tip view and the validity rule. Dismissal
 * removes the listener and the pending tick, and pausing dismisses.
 */
package com.renteria.view.card_v2;

import android.content.Context;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.phone.MAMsg0x0000F003;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseDialog;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

import org.json.JSONObject;

/**
 * 等待读卡后续功能对话框
 */
public abstract class ReadCardDialog extends BaseMaskDialog {
    private final static String TAG = ReadCardDialog.class.getSimpleName();

    private final static int WHAT_COUNT_DOWN = 1;

    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    /**
     * Vibrator patterns alternate off and on times in milliseconds: the error one waits 200 then
     * buzzes 1000, the success one buzzes twice for 200 each.
     */
    private long[] mErrPattern = {200,1000};
    private long[] mWinPattern = {100, 200, 100, 200};
    private Vibrator mVibrator;

    private TextView mTxvTitle;
    private TextView mTxvText;
    private FrameLayout mLayoutTip;
    /**
     * Seconds left; also the first number shown.
     */
    private int mRemainderTime = 100;

    public ReadCardDialog(BaseActivity activity) {
        super(activity,R.layout.v2_dialog_count_down_auto);

        mTxvTitle = (TextView)findViewById(R.id.txvTitle);
        mTxvText = (TextView)findViewById(R.id.txvText);
        mLayoutTip = (FrameLayout)findViewById(R.id.layoutTip);

        mTxvText.setText(String.valueOf(mRemainderTime));

        setTitle(getString(R.string.count_down_card_title));//读卡
        // The countdown starts here in the constructor, not in show(), so time spent before
        // showing counts against it.
        mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN,1000);

        //震动
        mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * 是否为有效卡
     * @param card 读取的新卡
     */
    protected abstract boolean isValidCard(CardInfo card);

    /**
     * 获取默认tip视图对象，提示在倒计时结束前到指定位置刷卡
     */
    protected View getDefTipView(CharSequence buildName) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView txvTip = new TextView(mActivity,null,R.style.note_item_style);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        txvTip.setGravity(Gravity.CENTER);
        txvTip.setLayoutParams(params);
        // The building name is emphasised through HtmlHelper between line breaks.
        txvTip.setText(Html.fromHtml("请在倒计时结束前到<br>" + HtmlHelper.getStressTip(buildName) + "<br>处刷卡"));
        return txvTip;
    }

    /**
     * 获取tip视图对象
     */
    protected abstract View getTipView();

    @Override
    public BaseDialog setTitle(CharSequence title) {
        super.setTitle(title);
        // Guards calls made before mTxvTitle is looked up in the constructor.
        if(mTxvTitle != null){
            mTxvTitle.setText(title);
        }
        return this;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch(msg.what){
            case WHAT_COUNT_DOWN:
                // Starting at 100, the first tick shows 99, and the hundredth tick reaches 0 and
                // closes with result 0, about 100 seconds after construction.
                mRemainderTime --;
                if(mRemainderTime > 0){
                    mTxvText.setText(String.valueOf(mRemainderTime));
                    mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN,1000);
                }else{//超时关闭
                    setResultCode(0);
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void show() {
        ConnectHelper.addListener(mConnectListener);
        mVibrator.cancel();//防止一直震动
        // The tip view is added to the container on each show.
        mLayoutTip.addView(getTipView());
        super.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing also unregisters the listener and stops the countdown through onDismissed.
        dismiss();
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        ConnectHelper.removeListener(mConnectListener);
        // Removing the pending tick stops a later countdown message from calling dismiss again.
        mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
        super.onDismissed(resultCode, resultData);
    }

    private final ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {
        @Override
        public void onAction(final int action, String failedInfo) {
        }

        @Override
        public void onReceive(MessageBag sendBag, MessageBag receiveBag) {
            try {
                if (!receiveBag.isError() && receiveBag.isAnyFrom(MAMsg0x0000F003.class)) {
                    // Card number, type, low people id and JSON extra data are read from value
                    // slots 4, 6, 7 and 8 of the reply.
                    final long cardNo = (long) receiveBag.getValue(4);
                    int cardType = (int) receiveBag.getValue(6);
                    int lowPeopleId = (int) receiveBag.getValue(7);
                    final String expData = (String) receiveBag.getValue(8);
                    String phoneNo = null;
                    boolean isTemporary = false;
                    String idCardNo = null;
                    // Every JSON key is optional, so a missing key leaves phone and ID null and
                    // temporary false. Malformed JSON throws, is logged below, and the swipe is
                    // ignored without vibration.
                    if(!TextUtils.isEmpty(expData)) {
                        JSONObject json = new JSONObject(expData);
                        if (json.has("phoneNO")) {
                            phoneNo = json.getString("phoneNO");
                        }
                        if (json.has("isTemporaryPersonnel")) {
                            isTemporary = json.getBoolean("isTemporaryPersonnel");
                        }
                        if (json.has("idCard")) {
                            idCardNo = json.getString("idCard");
                        }
                    }
                    final CardInfo cardInfo = new CardInfo();
                    cardInfo.setCardNo(cardNo);
                    cardInfo.setCardType(cardType);
                    cardInfo.setPhoneNo(phoneNo);
                    cardInfo.setTemporary(isTemporary);
                    cardInfo.setLowPeopleId(lowPeopleId);
                    cardInfo.setIdCardNo(idCardNo);

                    // isValidCard runs on the listener's thread, while closing is posted to the UI
                    // thread; the vibration starts straight away.
                    if (isValidCard(cardInfo)) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResultCode(-1);
                                setResultExtras(cardInfo);
                                dismiss();
                            }
                        });
                        mVibrator.vibrate(mWinPattern,-1);
                    }else{
                        // A rejected card leaves the dialog open so another card can be swiped
                        // before the countdown ends.
                        mVibrator.vibrate(mErrPattern,-1);
                    }
                }
            } catch (Exception ex) {
                L.e(TAG, ex);
            }
        }
    };
}
