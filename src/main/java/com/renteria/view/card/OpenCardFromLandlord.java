/*
 * Collects a tenant's name, ID number and address, optionally filled by recognising an ID card
 * photo, together with a card number read from the device and an expiry date, for a house picked
 * in one building, and then issues the card. The card number is read by sending MAMsg0x0000000A.
 * The dialog then waits for up to 100 one-second ticks for an MAMsg0x0000F003 message carrying a
 * card that is not yet bound. OK runs three requests in a chain: MAMsg0x0000000F, then
 * MAMsg0x0000000B, then MAMsg0x00000009. Each one is sent only from the success callback of the
 * one before. show() registers the connection listener and onDismissed removes it, so card
 * messages are only seen while the dialog is open.
 */
package com.renteria.view.card;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.LowPersonInfo;
import com.renteria.communication.phone.MAMsg0x00000009;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000000B;
import com.renteria.communication.phone.MAMsg0x0000000F;
import com.renteria.communication.phone.MAMsg0x0000F003;
import com.renteria.customview.IdCardNoWatcher;
import com.renteria.unit.IdCardNoHelper;
import com.renteria.unit.L;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common.HouseSelectHelper;
import com.renteria.view.common.PhotoSelectMenu;
import com.renteria.view.ocr.OpenLocalPhotoDialog;
import com.renteria.view.ocr.TakePhotoDialog;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;

public class OpenCardFromLandlord extends BaseTitleDialog {

    private static final String TAG = OpenCardFromLandlord.class.getSimpleName();
    private static final int WHAT_COUNT_DOWN = 1; //倒计时
    private static final int WHAT_SHOW_CARD_NO = 2; //显示卡号
    private static final int WHAT_SHOW_TAKE_PHOTO = 3; //显示拍照
    private static final int WHAT_SHOW_LOCAL_PHOTO = 4; //显示相册
    /**
     * Stays 0 until an MAMsg0x0000F003 reply brings an unbound card, and checkPersonInfo rejects
     * values of 0 or less, so OK cannot get past validation before a card has been read.
     */
    private long mCardNo; //卡号
    private AreaInfo mBuildInfo; //楼栋信息
    private HouseSelectHelper mHouseHelper;
    private EditText mEdtIdCardNo;
    private EditText mEdtName;
    private EditText mEdtAddress;
    private TextView mEdtCardNo;
    private Button mBtnGetCardNo;
    private TextView mTxvValidity;
    /**
     * Set only by a successful photo recognition; otherwise whatever value it holds is passed to
     * setPortrait as is.
     */
    private String mPortrait;
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
    /**
     * True only from a successful MAMsg0x0000000A reply until the countdown ends or a card number
     * is shown; onReceive ignores card messages while it is false.
     */
    private boolean mListenerCardNo = false;
    /**
     * Seconds left in the card-reading countdown; reset to 100 each time listening starts.
     */
    private int mRemainderTime = 100;
    //region 事件
    private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener() {

        @Override
        public void onAction(int state, String description) {
        }

        @Override
        public void onReceive(MessageBag sendBag, MessageBag backBag) {
            try {
                // Accepts only non-error MAMsg0x0000F003 messages, and only while listening for a
                // card.
                if (mListenerCardNo && !backBag.isError() && backBag.isAnyFrom(MAMsg0x0000F003.class)) {
                    long cardNo = (long) backBag.getValue(4);
                    int lowPeopleId = (int) backBag.getValue(7);
                    // A positive person id at index 7 means the card is already bound, so the card
                    // is refused and listening goes on, letting another card be presented before
                    // time runs out.
                    if (lowPeopleId > 0)
                        mActivity.showToastDialog("该卡已绑定，请更换一张卡！");
                    else {
                        mCardNo = cardNo;
                        // The view update goes through the handler, and WHAT_SHOW_CARD_NO also
                        // stops the countdown.
                        mMsgHandler.sendMessage(WHAT_SHOW_CARD_NO);
                    }
                }
            } catch (Exception ex) {
                L.e(TAG, ex);
            }
        }
    };
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View view) {
            saveUseLog("Click", view);
            try {
                // Parsed before the switch because both the OK validation and the date picker's
                // starting value use it; a parse failure falls to the outer catch, which shows its
                // message.
                final Date expireTime = formatDate(mTxvValidity.getText().toString());
                switch (view.getId()) {
                    case R.id.btnOk: //开卡
                        String idCardNo = IdCardNoHelper.parseIdCardNoToUpperCase(mEdtIdCardNo.getText());
                        String name = mEdtName.getText().toString();
                        String address = mEdtAddress.getText().toString();
                        // Besides returning false, checkPersonInfo throws
                        // InvalidParameterException for a malformed ID number; the outer catch
                        // turns that into a toast.
                        if (checkPersonInfo(idCardNo, name, mCardNo, expireTime)) {
                            final int sex = IdCardNoHelper.getSex(idCardNo);

                            mActivity.showProgressDialog("正在设置帐号信息...");
                            LowPersonInfo personInfo = new LowPersonInfo();
                            personInfo.setUserName(name).setSex(sex).setIdNo(idCardNo).setAddress(address)
                                    .setPortrait(mPortrait).setNativeplace(address);
                            //1. 发送设置帐号信息
                            ConnectHelper.sendMessage(new MAMsg0x0000000F(mBuildInfo.getServerId(), personInfo, mBuildInfo.getId(), mHouseHelper.getHouseId()) {
                                @Override
                                public boolean onCallbackByMsg(MessageBag backBag) {
                                    if (backBag.isError()) {
                                        mActivity.closeProgressDialog();
                                        mActivity.showToastDialog("开卡失败，%s！", backBag.getResultDescribe(mBuildInfo.getServerId()));
                                    } else {
                                        // Build and house ids are read again from the helper at
                                        // reply time, not captured when OK was pressed.
                                        msg00FCallback(this, backBag, expireTime, mHouseHelper.getBuildId(), mHouseHelper.getHouseId());
                                    }
                                    return true;
                                }
                            });
                        }
                        break;
                    case R.id.btnSet: //设置日期
                        new DateTimeDialog(mActivity) {
                            @Override
                            public CharSequence getTitle() {
                                return OpenCardFromLandlord.this.getTitle();
                            }

                            @Override
                            protected boolean onDismissing(int btnId, IntentData data) {
                                // A date earlier than now shows a toast and returns true instead
                                // of false, leaving the validity field unchanged.
                                if (btnId == Activity.RESULT_OK) {
                                    try {
                                        Date curDate = Calendar.getInstance().getTime();
                                        Date newExpireTime = getDateTime();
                                        if (newExpireTime.before(curDate)) {
                                            mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
                                            return true;
                                        } else {
                                            mTxvValidity.setText(formatDate(newExpireTime));
                                        }
                                    } catch (Exception ex) {
                                        L.e("DateTimeDialog.onDismiss", ex);
                                    }
                                }
                                return false;
                            }
                        }.show(expireTime);
                        break;
                    case R.id.btnGetCardNo: //读取卡号
                        readCardNo();
                        break;
                    case R.id.btnScanIdCard:
                        PhotoSelectMenu photoMenu = new PhotoSelectMenu(mActivity) {
                            @Override
                            public CharSequence getTitle() {
                                return OpenCardFromLandlord.this.getTitle();
                            }

                            @Override
                            protected void showTakePhoto() {
                                // The menu choices only post handler messages; the photo dialogs
                                // themselves are built in onHandleMessage.
                                mMsgHandler.sendMessage(WHAT_SHOW_TAKE_PHOTO);
                            }

                            @Override
                            protected void showLocalPhoto() {
                                mMsgHandler.sendMessage(WHAT_SHOW_LOCAL_PHOTO);
                            }
                        };
                        photoMenu.show();
                        break;
                }
            } catch (Exception ex) {
                L.e(TAG, ex);
                mActivity.showToastDialog(L.getMessage(ex));
            }
        }
    };
    //endregion

    public OpenCardFromLandlord(BaseActivity act, AreaInfo buildInfo) {
        super(act, R.layout.dialog_open_card_from_landlord);
        setTitle(getString(R.string.open_card_landlord));
        mBuildInfo = buildInfo;

        final View btnOk = findViewById(R.id.btnOk);
        final TextView txvTip = (TextView) findViewById(R.id.txvTip);
        mEdtIdCardNo = (EditText) findViewById(R.id.edtIdNo);
        mEdtName = (EditText) findViewById(R.id.edtName);
        mEdtAddress = (EditText) findViewById(R.id.edtAddress);
        mEdtCardNo = (TextView) findViewById(R.id.edtCardNo);
        mBtnGetCardNo = (Button) findViewById(R.id.btnGetCardNo);
        final TextView edtFloor = (TextView) findViewById(R.id.edtFloor);
        final TextView edtHouse = (TextView) findViewById(R.id.edtRoom);
        mTxvValidity = (TextView) findViewById(R.id.txvValidity);
        final View btnScanIdCard = findViewById(R.id.btnScanIdCard);
        final View btnSet = findViewById(R.id.btnSet);

        //region 事件
        mEdtIdCardNo.addTextChangedListener(new IdCardNoWatcher(mEdtIdCardNo));
        btnOk.setOnClickListener(mOnClick);
        mBtnGetCardNo.setOnClickListener(mOnClick);
        btnScanIdCard.setOnClickListener(mOnClick);
        btnSet.setOnClickListener(mOnClick);
        //endregion

        //region 显示当前信息
        txvTip.setText(String.format(getString(R.string.open_card_tip), mBuildInfo.getName()));
        // Default validity length in months comes from a string resource; if it does not parse as
        // an integer, 1 month is used. For example a resource value of 3 gives a validity of today
        // plus 3 months.
        String strValue = getString(R.string.default_add_months);
        int defMonths = 1;
        try {
            defMonths = Integer.valueOf(strValue);
        } catch (Exception e) {
        }
        mTxvValidity.setText(formatDate(DateUtilty.addMonthsToDate(defMonths)));
        //endregion

        mHouseHelper = new HouseSelectHelper(mActivity, edtFloor, edtHouse, false);
    }

    /**
     * Removing the pending tick stops the countdown; clearing the flag makes onReceive ignore
     * later card messages; the button text returns to its normal label.
     */
    private void cancelListenerCardNo() {
        mMsgHandler.removeMessages(WHAT_COUNT_DOWN);
        mListenerCardNo = false;
        mBtnGetCardNo.setText(getString(R.string.common_get));
    }

    /**
     * Does nothing while already listening, so pressing the button during the countdown does not
     * send MAMsg0x0000000A again.
     */
    private void readCardNo() {
        hideSoftInput();
        if (!mListenerCardNo) {//是否不监听
            // Only the shown text is cleared; mCardNo keeps its previous value.
            mEdtCardNo.setText("");
            mActivity.showProgressDialog("正在设置开卡状态...");
            //1. 发送设置开卡状态
            ConnectHelper.sendMessage(new MAMsg0x0000000A(mBuildInfo.getServerId(), mBuildInfo.getId(), true) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    mActivity.closeProgressDialog();
                    if (backBag.isError()) {
                        mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mBuildInfo.getServerId()));
                    } else {
                        mListenerCardNo = true;
                        // Each successful start restarts the countdown from 100, and the first
                        // tick is posted at once.
                        mRemainderTime = 100;
                        mMsgHandler.sendMessage(WHAT_COUNT_DOWN);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Second step: reads the LowPersonInfo placed at index 2 of the sent MAMsg0x0000000F message
     * and uses its account to bind mCardNo (its value at this moment), the expiry and the building
     * and house ids.
     */
    private void msg00FCallback(final MessageBag sendBag, final MessageBag backBag, final Date expireTime, final int buildId, final int houseId) {
        final LowPersonInfo personInfo = (LowPersonInfo) sendBag.getValue(2);
        mActivity.showProgressDialog("正在开卡...");
        ConnectHelper.sendMessage(new MAMsg0x0000000B(personInfo.getAccount(), mBuildInfo.getServerId(), mCardNo, expireTime,
                buildId, houseId) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("开卡失败，%s！", backBag.getResultDescribe(mBuildInfo.getServerId()));
                } else {
                    // Passes the sent MAMsg0x0000000B message so the last step can read a value
                    // from it.
                    msg00BCallback(this, backBag);
                }
                return true;
            }
        });
    }

    /**
     * Last step: takes the string at index -1 of the sent MAMsg0x0000000B message and grants
     * access to this single building; only its success closes the dialog.
     */
    private void msg00BCallback(final MessageBag sendBag, final MessageBag backBag0B) {
        String phoneNumber = (String) sendBag.getValue(-1);
        mActivity.showProgressDialog("正在授权...");
        ConnectHelper.sendMessage(new MAMsg0x00000009(phoneNumber, mBuildInfo.getServerId(), new int[]{mBuildInfo.getId()}) {
            @Override
            public boolean onCallbackByMsg(final MessageBag backBag) {
                // The reply handling is posted to the UI thread because it closes the progress
                // dialog and dismisses this dialog.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.closeProgressDialog();
                        if (backBag.isError()) {
                            mActivity.showToastDialog("开卡失败，%s！", backBag.getResultDescribe(mBuildInfo.getServerId()));
                        } else {
                            mActivity.showToastDialog("开卡成功！");
                            dismiss();
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Checks run in this order: name empty, ID empty, ID format (throws), card number not
     * positive, expiry null, expiry before now. The first failure shows one toast and the result
     * stays false. For example, a valid name and ID with cardNo 0 shows the card-number toast and
     * returns false.
     */
    private boolean checkPersonInfo(String idNo, String name, long cardNo, Date validDate) {
        boolean result = false;
        if (TextUtils.isEmpty(name)) {
            mActivity.showToastDialog("姓名不能为空！");
        } else if (TextUtils.isEmpty(idNo)) {
            mActivity.showToastDialog("身份证号码不能为空！");
        } else {
            // 身份证号格式错误时抛出，由点击处理统一提示
            if (!IdCardNoHelper.verify(idNo))
                throw new InvalidParameterException("身份证号格式不正确！");
            if (cardNo <= 0) {
                mActivity.showToastDialog("卡号不能为空！");
            } else if (validDate == null) {
                mActivity.showToastDialog("有效期不能为空！");
            } else {
                Date curDate = Calendar.getInstance().getTime();
                // before() is strict, so an expiry equal to the current instant passes.
                if (validDate.before(curDate))
                    mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
                else
                    result = true;
            }
        }

        return result;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_COUNT_DOWN:
                if (mListenerCardNo) {
                    // Shows the current value and then decrements it. Starting at 100, the button
                    // shows 100 down to 1; after 1 is shown the count reaches 0 and
                    // cancelListenerCardNo ends listening, about 100 seconds after it began.
                    mBtnGetCardNo.setText(String.valueOf(mRemainderTime));
                    mRemainderTime--;
                    if (mRemainderTime > 0)
                        mMsgHandler.sendMessageDelayed(WHAT_COUNT_DOWN, 1000L);
                    else
                        cancelListenerCardNo();
                } else
                    cancelListenerCardNo();
                break;
            case WHAT_SHOW_CARD_NO:
                // Stops listening first, so later card messages cannot overwrite the number being
                // shown.
                cancelListenerCardNo();
                mEdtCardNo.setText(String.valueOf(mCardNo));
                break;
            case WHAT_SHOW_TAKE_PHOTO:
                TakePhotoDialog photoDialog = new TakePhotoDialog(mActivity, R.string.ocr_id_card_tip) {
                    @Override
                    public CharSequence getTitle() {
                        return OpenCardFromLandlord.this.getTitle();
                    }

                    @Override
                    protected void onDismissed(int btnId, IntentData data) {
                        super.onDismissed(btnId, data);
                        if (btnId == Activity.RESULT_OK) {
                            // The dialog's extras are cast to a String, which is treated as the
                            // image path.
                            final String imgPath = (String) data.getExtras();
                            identifyPhoto(imgPath);
                        }
                    }
                };
                photoDialog.show();
                break;
            case WHAT_SHOW_LOCAL_PHOTO:
                OpenLocalPhotoDialog localPhotoDialog = new OpenLocalPhotoDialog(mActivity, false) {
                    @Override
                    public CharSequence getTitle() {
                        return OpenCardFromLandlord.this.getTitle();
                    }

                    @Override
                    protected void onDismissed(int btnId, IntentData data) {
                        super.onDismissed(btnId, data);
                        if (btnId == Activity.RESULT_OK) {
                            final String imgPath = (String) data.getExtras();
                            identifyPhoto(imgPath);
                        }
                    }
                };
                localPhotoDialog.show();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Registered here and removed in onDismissed; the two calls must stay paired.
        ConnectHelper.addListener(mConnectListener);
        // The house list is reloaded off the UI thread; failures are only logged, leaving the
        // house selection unfilled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHouseHelper.reload(mBuildInfo.getServerId(), mBuildInfo.getId(), mBuildInfo.getFloorCount());
                } catch (Exception e) {
                    L.e("OpenCardFromLandlord.show", e);
                }
            }
        }).start();
    }

    @Override
    protected void onDismissed(int btnId, IntentData data) {
        // The listener is removed before the base dismissal, so no card message is handled after
        // the dialog closes.
        ConnectHelper.removeListener(mConnectListener);
        super.onDismissed(btnId, data);
    }

    private void identifyPhoto(final String photoPath) {
        // The progress dialog gets twice the configured timeout, because recognition can take
        // longer than a normal request.
        mActivity.showProgressDialog(MetaDataHelper.getTimeout() * 2, "请稍候,正在识别中...");
        new AsyncTask<String, Void, IdCardInfo>() {
            @Override
            protected IdCardInfo doInBackground(String... strings) {
                // Recognition runs in the background; onPostExecute then fills the fields on the
                // UI thread.
                return IdCardHelper.templateRecog(mActivity, strings[0]);
            }

            @Override
            protected void onPostExecute(IdCardInfo idCardInfo) {
                // An empty result leaves every field and mPortrait unchanged; the progress dialog
                // is closed in both branches.
                if (idCardInfo.isEmpty())
                    mActivity.showToastDialog("识别失败，请换一张图片试试！");
                else {
                    // The recognised portrait is kept for the LowPersonInfo built when OK is
                    // pressed.
                    mPortrait = idCardInfo.getPortrait();
                    mEdtName.setText(idCardInfo.getName());
                    mEdtIdCardNo.setText(idCardInfo.getCardNum());
                    mEdtAddress.setText(idCardInfo.getAddress());
                }
                mActivity.closeProgressDialog();
            }
        }.execute(photoPath);
    }
}
