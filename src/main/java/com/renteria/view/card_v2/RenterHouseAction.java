/*
 * Moves a renter, described by an ActionItem, to another room in the same building. show loads the
 * building's floors through BuildHouseHelper behind a progress dialog. The floor and room labels
 * open the helper's menus, and after each pick both labels are refreshed from its current
 * selection. OK checks the chosen room and sends MAMsg0x0000004E. A non-error reply copies the new
 * room into mItem and dismisses with BUTTON_POSITIVE; a failure keeps the dialog open and shows
 * the server's error text.
 */
package com.renteria.view.card_v2;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.phone.MAMsg0x0000004E;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.Date;

public class RenterHouseAction extends BaseTitleDialog {
    private static final String TAG = RenterHouseAction.class.getSimpleName();

    protected ActionItem mItem;
    private TextView mTxvFloor;
    private TextView mTxvHouse;
    private BuildHouseHelper mBuildHelper;
    /**
     * Exceptions from these handlers go only to L.e; no message is shown to the user from here.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            try {
                switch (v.getId()) {
                    case R.id.txvHouse:
                        // Both menus report a change through callbacks that re-read the floor and
                        // room names from the helper, keeping the two labels in step with its
                        // selection.
                        mBuildHelper.showSelectHouseMenu(new BuildHouseHelper.ICurHouseChanged() {
                            @Override
                            public void onChanged(int houseId, String houseName) {
                                refreshHousePathText();
                            }
                        });
                        break;

                    case R.id.txvFloor:
                        mBuildHelper.showSelectFloorMenu(new BuildHouseHelper.ICurFloorChanged() {
                            @Override
                            public boolean onChanged(int floor) {
                                refreshHousePathText();
                                return false;
                            }
                        });
                        break;

                    case R.id.btnOk: {
                        int oldHouseId = mItem.getHouseId();
                        int houseId = mBuildHelper.getHouseId();
                        // A room id of zero or less means nothing has been picked yet, and the
                        // current room is refused too, so the server is only asked for a real
                        // move.
                        if (houseId <= 0) {
                            mActivity.showToastDialog("请选择新的房间！");
                            break;
                        }
                        if (houseId == oldHouseId) {
                            mActivity.showToastDialog("新的房间不能和现住房间相同！");
                            break;
                        }
                        mActivity.showProgressDialog("正在更换房间...");
                        int builId = mItem.getBuildId();
                        // The old and new building are both the item's building, so only the room
                        // changes; the account is built from the literal 1 and the renter's
                        // lowPeopleId.
                        AccountKey account = new AccountKey(1, mItem.getLowPeopleId());
                        ConnectHelper.sendMessage(
                                new MAMsg0x0000004E(mItem.getServerId(), builId, oldHouseId, builId, houseId, account) {
                                    @Override
                                    public boolean onCallbackByMsg(final MessageBag backBag) {
                                        // The reply is handled through runOnUiThread, since it
                                        // closes dialogs and updates views whatever thread
                                        // delivers it.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mActivity.closeProgressDialog();
                                                if (backBag.isError())
                                                    mActivity.showToastDialog("更换房间失败，%s！", new Object[]{backBag.getResultDescribe(mItem.getServerId())});
                                                else {
                                                    // The new room id and name are read from the helper
                                                    // when the reply arrives, not when the request was
                                                    // sent.
                                                    mItem.setHouseId(mBuildHelper.getHouseId());
                                                    mItem.setHouseName(mBuildHelper.getHouseName());
                                                    // BUTTON_POSITIVE tells the caller that the move
                                                    // succeeded and that mItem now holds the new room.
                                                    setResultCode(DialogInterface.BUTTON_POSITIVE);
                                                    dismiss();
                                                    mActivity.showToastDialog("更换房间成功！");
                                                }
                                            }
                                        });
                                        return true;
                                    }
                                });
                    }
                    break;
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    public RenterHouseAction(BaseActivity activity, ActionItem item) {
        super(activity, R.layout.v2_dialog_renter_house_action);
        mItem = item;
        setTitle(getString(R.string.house_replace_house));

        TextView txvTip = (TextView) findViewById(R.id.txvTip);
        TextView txvHouseName = (TextView) findViewById(R.id.txvHouseName);
        TextView txvValidity = (TextView) findViewById(R.id.txvValidity);
        mTxvFloor = (TextView) findViewById(R.id.txvFloor);
        mTxvHouse = (TextView) findViewById(R.id.txvHouse);
        View btnOk = findViewById(R.id.btnOk);

        mTxvFloor.setOnClickListener(mOnClick);
        mTxvHouse.setOnClickListener(mOnClick);
        btnOk.setOnClickListener(mOnClick);

        txvTip.setText(Html.fromHtml("● 给“" + HtmlHelper.getStressTip(item.getUserName()) + "”换房"));
        txvHouseName.setText(item.getHouseName());

        // An expiry that is not after the Date(0, 0, 0) reference is treated as having no end and
        // shown as permanent; any later expiry is formatted.
        Date date0 = new Date(0, 0, 0);
        Date expireTime = item.getExpireTime();
        if (expireTime.after(date0))
            txvValidity.setText(formatDate(expireTime));
        else
            txvValidity.setText("永久有效");
        // Floors are loaded into the helper from show, not here.
        mBuildHelper = new BuildHouseHelper(mActivity, false);
    }

    @Override
    public void show() {
        super.show();
        // The progress dialog covers the floor load and is closed from onLoaded.
        mActivity.showProgressDialog("正在加载楼层信息...");
        mBuildHelper.loadBuildFloor(mItem.getServerId(), mItem.getBuildId(),
                mItem.getBuildName(), new BuildHouseHelper.FloorLoad() {
                    @Override
                    public void onLoaded() {
                        mActivity.closeProgressDialog();
                    }
                });
    }

    /**
     * Copies the helper's current floor and room names into the two labels.
     */
    private void refreshHousePathText() {
        mTxvFloor.setText(mBuildHelper.getFloorName());
        mTxvHouse.setText(mBuildHelper.getHouseName());
    }
}
