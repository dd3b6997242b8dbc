/*
 * Lets the user approve one card-opening application by choosing a floor, a room and an expiry
 * date, then sends two requests in sequence. Pressing OK checks that the expiry is not in the
 * past. addAccountToPhone then authorises the applicant's phone for the application's building,
 * and only when the first door result is 0 does addCardToAccount open the card with the chosen
 * expiry and house. On success the dialog sets RESULT_OK and dismisses, which OpenCardApplies uses
 * to delete the application. The expiry is held only as text in mTxvValidity and is parsed again
 * each time it is needed.
 */
package com.renteria.view.card_v2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.OpenCardApplyInfo;
import com.renteria.communication.phone.MAMsg0x00000009;
import com.renteria.communication.phone.MAMsg0x0000000B;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common.HouseSelectHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class OpenCardFromApply extends BaseTitleDialog {
    private static final String TAG = OpenCardFromApply.class.getSimpleName();

    protected int mApplyId;
    /**
     * Protected so that subclasses created by callers, such as the one in OpenCardApplies, can
     * read the application when handling the result.
     */
    protected OpenCardApplyInfo mApplyInfo;

    /**
     * The only store of the chosen expiry, kept as formatted text and parsed back with formatDate
     * when needed.
     */
    private TextView mTxvValidity;
    /**
     * Supplies the floor and room choices; its selected house id is sent with the card request.
     */
    private HouseSelectHelper mHouseHelper;

    public OpenCardFromApply(BaseActivity activity, OpenCardApplyInfo applyInfo) {
        super(activity, R.layout.v2_dialog_apply_info);
        setTitle(getString(R.string.open_card_applies_title));

        mApplyId = applyInfo.getId();
        mApplyInfo = applyInfo;

        View btnSet = findViewById(R.id.btnSet);
        View btnOk = findViewById(R.id.btnOk);
        TextView mEdtFloor = (TextView)findViewById(R.id.edtFloor);
        TextView mEdtHouse = (TextView)findViewById(R.id.edtRoom);
        mTxvValidity = (TextView)findViewById(R.id.txvValidity);

        btnSet.setOnClickListener(mOnClick);
        btnOk.setOnClickListener(mOnClick);

        // 设置默认有效期
        String strValue = getString(R.string.default_add_months);
        // The default expiry is now plus the months in default_add_months. For example, "3" gives
        // three months ahead, while text that does not parse as an integer leaves this fallback of
        // 1 month.
        int defMonths = 1;
        try {
            defMonths = Integer.valueOf(strValue);
        } catch (Exception ex) {
        }
        mTxvValidity.setText(formatDate(DateUtilty.addMonthsToDate(defMonths)));

        mHouseHelper = new HouseSelectHelper(mActivity, mEdtFloor, mEdtHouse, false);
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);

            try {
                // Both buttons share this listener and the expiry text is parsed before the
                // switch. If formatDate cannot parse the text, either button ends in the catch and
                // shows the error as a toast.
                Date expireTime = formatDate(mTxvValidity.getText().toString());
                switch (v.getId()) {
                    case R.id.btnSet:
                        // show(expireTime) opens the picker at the expiry currently displayed.
                        new DateTimeDialog(mActivity) {
                            @Override
                            public CharSequence getTitle() {
                                return OpenCardFromApply.this.getTitle();
                            }

                            @Override
                            protected boolean onDismissing(int resultCode, IntentData resultData) {
                                if (resultCode == Activity.RESULT_OK) {
                                    Date curDate = Calendar.getInstance().getTime();
                                    Date newExpireTime = getDateTime();
                                    // A date earlier than now shows a toast and leaves the text
                                    // unchanged. This path returns true, while the accepted and
                                    // cancelled paths return false.
                                    if (newExpireTime.before(curDate)) {
                                        mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
                                        return true;
                                    } else {
                                        mTxvValidity.setText(formatDate(newExpireTime));
                                    }
                                }

                                return false;
                            }
                        }.show(expireTime);
                        break;
                    case R.id.btnOk:
                        if (checkPersonInfo(expireTime)) {
                            addAccountToPhone();
                        }
                        break;
                }
            } catch (Exception ex) {
                L.e(TAG, ex);
                mActivity.showToastDialog(L.getMessage(ex));
            }
        }
    };

    private boolean checkPersonInfo(Date expireTime) {
        boolean result = false;
        // Returns true only for a non-null date not earlier than now. Date.before is strict, so a
        // date exactly equal to now passes.
        if (expireTime == null) {
            mActivity.showToastDialog("效期不能为空！");
        } else {
            Date curDate = Calendar.getInstance().getTime();
            if (expireTime.before(curDate)) {
                mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
            } else {
                result = true;
            }
        }

        return result;
    }

    private void addAccountToPhone() {
        mActivity.showProgressDialog("正在添加授权...");

        // Authorises the applicant's phone on the application's server for a single building,
        // passed as a one-element array.
        ConnectHelper.sendMessage(new MAMsg0x00000009(mApplyInfo.getPhoneNumber(), mApplyInfo.getServerId(),
                new int[]{mApplyInfo.getBuildId()}) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.closeProgressDialog();

                if (backBag.isError()) {
                    mActivity.showToastDialog("授权失败，%s！", backBag.getResultDescribe(mApplyInfo.getServerId()));
                } else {
                    // Slot 1 maps doors to result codes, and only the first value in the map's
                    // iteration order decides. If that value is 0, the flow continues with
                    // addCardToAccount; any other code is turned into text through getDescribe.
                    Map<String, Integer> doorMap = (Map<String, Integer>) backBag.getValue(1);
                    if (doorMap.size() > 0) {
                        int doorResultCode = (Integer) doorMap.values().toArray()[0];
                        if (doorResultCode == 0) {
                            addCardToAccount();
                        } else {
                            mActivity.showToastDialog("授权失败，%s！", backBag.getDescribe(doorResultCode, mApplyInfo.getServerId()));
                        }
                    } else {
                        mActivity.showToastDialog("授权失败，未取得门状态！");
                    }
                }

                return true;
            }
        });
    }

    private void addCardToAccount() {
        try {
            // The expiry is parsed again from mTxvValidity rather than passed in from the OK
            // handler. A ParseException here is only printed, and no request is sent.
            Date expireTime = formatDate(mTxvValidity.getText().toString());

            mActivity.showProgressDialog("正在开卡...");

            ConnectHelper.sendMessage(new MAMsg0x0000000B(mApplyInfo.getPhoneNumber(), mApplyInfo.getServerId(),
                    mApplyInfo.getCardNo(), expireTime, mApplyInfo.getBuildId(), mHouseHelper.getHouseId()) {
                @Override
                public boolean onCallbackByMsg(final MessageBag backBag) {
                    // The reply is handled on the UI thread. On success, RESULT_OK is set before
                    // dismiss, so the result is in place when the dialog closes and
                    // OpenCardApplies deletes the application.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.closeProgressDialog();

                            if (backBag.isError()) {
                                mActivity.showToastDialog("开卡失败，%s！", backBag.getResultDescribe(mApplyInfo.getServerId()));
                            } else {
                                mActivity.showToastDialog("开卡成功！");
                                setResultCode(Activity.RESULT_OK);
                                dismiss();
                            }
                        }
                    });
                    return true;
                }
            });
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void show() {
        super.show();

        // The house choices are loaded on a new thread from the application's server, building and
        // floor count; failures are only logged.
        if (mApplyInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHouseHelper.reload(mApplyInfo.getServerId(), mApplyInfo.getBuildId(), mApplyInfo.getFloorCount());
                    } catch (Exception e) {
                        L.e("OpenCardFromApply.show", e);
                    }
                }
            }).start();
        }
    }
}
