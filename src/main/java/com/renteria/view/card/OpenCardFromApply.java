/*
 * Lets the user open a card for an application by picking a floor, a room and an expiry date, then
 * sends the request to the server. The expiry is kept only as text in mTxvValidity. It starts a
 * resource-set number of months ahead, the date picker rewrites it, and each click parses it back
 * into a Date. On a confirmed success the dialog sets RESULT_OK and dismisses, which is what
 * callers such as OpenCardApplies wait for before deleting the application.
 */
package com.renteria.view.card;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.OpenCardApplyInfo;
import com.renteria.communication.phone.MAMsg0x0000000B;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common.HouseSelectHelper;

import java.util.Calendar;
import java.util.Date;

public class OpenCardFromApply extends BaseTitleDialog {
    private static final String TAG = OpenCardFromApply.class.getSimpleName();

    private HouseSelectHelper mHouseHelper;
    /**
     * Protected so that a subclass overriding onDismissed can act on the application shown.
     */
    protected OpenCardApplyInfo mApplyInfo;
    private TextView mTxvValidity;
    /**
     * Passed to HouseSelectHelper.reload in show.
     */
    private int mFloorCount;

    public OpenCardFromApply(BaseActivity activity, final OpenCardApplyInfo applyInfo, int floorCount) {
        super(activity, R.layout.dialog_open_card_from_apply);
        setTitle(getString(R.string.open_card_applies_title));

        mApplyInfo = applyInfo;
        mFloorCount = floorCount;
        View btnSet = findViewById(R.id.btnSet);
        View btnOk = findViewById(R.id.btnOk);
        TextView mEdtFloor = (TextView) findViewById(R.id.edtFloor);
        TextView mEdtHouse = (TextView) findViewById(R.id.edtRoom);
        mTxvValidity = (TextView) findViewById(R.id.txvValidity);

        btnSet.setOnClickListener(mOnClick);
        btnOk.setOnClickListener(mOnClick);

        String strValue = getString(R.string.default_add_months);
        // One month is the fallback used when the resource value is not a valid integer; the parse
        // error is swallowed.
        int defMonths = 1;
        try {
            defMonths = Integer.valueOf(strValue);
        } catch (Exception ex) {
        }
        mTxvValidity.setText(formatDate(DateUtilty.addMonthsToDate(defMonths)));

        // The helper drives the floor and room views, and its choice is read back through
        // getHouseId when the card is opened.
        mHouseHelper = new HouseSelectHelper(mActivity, mEdtFloor, mEdtHouse, false);
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View view) {
            saveUseLog("Click", view);
            try {
                // Parsed before the switch because both buttons need the current expiry; if
                // parsing throws, the catch below logs the error and shows it as a toast.
                Date expireTime = formatDate(mTxvValidity.getText().toString());

                switch (view.getId()) {
                    case R.id.btnSet:
                        new DateTimeDialog(mActivity) {
                            @Override
                            public CharSequence getTitle() {
                                return OpenCardFromApply.this.getTitle();
                            }

                            @Override
                            protected boolean onDismissing(int resultCode, IntentData resultData) {
                                if (resultCode == Activity.RESULT_OK)
                                    try {
                                        // Example: picking yesterday shows a toast, leaves the
                                        // field unchanged and returns true; picking any moment
                                        // after now updates the field and returns false.
                                        Date curDate = Calendar.getInstance().getTime();
                                        Date newExpireTime = getDateTime();
                                        if (newExpireTime.before(curDate)) {
                                            mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
                                            return true;
                                        }

                                        mTxvValidity.setText(formatDate(newExpireTime));
                                    } catch (Exception ex) {
                                        L.e("DateTimeDialog.onDismiss", ex);
                                    }
                                return false;
                            }
                        }.show(expireTime);
                        break;
                    case R.id.btnOk:
                        // Checked again at send time, since an expiry accepted earlier can fall
                        // behind the current time while the dialog stays open.
                        if (checkPersonInfo(expireTime)) {
                            mActivity.showProgressDialog("正在开卡...");
                            // The house id comes from the floor and room chosen through the
                            // helper; the other fields come from the application.
                            ConnectHelper.sendMessage(new MAMsg0x0000000B(mApplyInfo.getPhoneNumber(), mApplyInfo.getServerId(),
                                    mApplyInfo.getCardNo(), expireTime, mApplyInfo.getBuildId(),
                                    mHouseHelper.getHouseId()) {
                                @Override
                                public boolean onCallbackByMsg(final MessageBag backBag) {
                                    // All reply handling runs through runOnUiThread, because it
                                    // closes dialogs and sets the result.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.closeProgressDialog();
                                            if (backBag.isError())
                                                mActivity.showToastDialog("开卡失败，%s！", backBag.getResultDescribe(mApplyInfo.getServerId()));
                                            else {
                                                mActivity.showToastDialog("开卡成功！");
                                                // The result code is set before dismiss so that it
                                                // is in place when the dialog closes.
                                                setResultCode(Activity.RESULT_OK);
                                                dismiss();
                                            }
                                        }
                                    });
                                    return true;
                                }
                            });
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
     * Returns true only for a non-null date that is not before now; each rejection shows its own
     * toast and falls through to false.
     */
    private boolean checkPersonInfo(Date validDate) {
        if (validDate == null)
            mActivity.showToastDialog("效期不能为空！");
        else {
            Date curDate = Calendar.getInstance().getTime();
            if (validDate.before(curDate))
                mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
            else
                return true;
        }
        return false;
    }

    @Override
    public void show() {
        super.show();
        // Reloading runs on a new thread so that show returns at once; a failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHouseHelper.reload(mApplyInfo.getServerId(), mApplyInfo.getBuildId(), mFloorCount);
                } catch (Exception ex) {
                    L.e("OpenCardFromApply.show", ex);
                }
            }
        }).start();
    }
}
