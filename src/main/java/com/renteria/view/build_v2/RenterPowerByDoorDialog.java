/*
 * Shows one renter's phone door-opening permission for each door of a building as a list of
 * checkbox rows, and lets the user switch a door on or off. Each call to show clears mPowerInfos
 * and sends a query. Each reply bag appends its doors to mPowerInfos. Only the last bag, or an
 * error, sorts the list and rebuilds the rows on the UI thread. Clicking a row's checkbox sends a
 * set request with bit 0 of that door's attribute flipped, and the result either stores the new
 * attribute or puts the checkbox back. Dismissing detaches row listeners and tags and removes
 * every row.
 */
package com.renteria.view.build_v2;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.DoorInfo;
import com.renteria.communication.phone.MAX_QueryRenterPowerByDoor_RQ;
import com.renteria.communication.phone.MAX_SetRenterPowerByDoor_RQ;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.ActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RenterPowerByDoorDialog extends BaseTitleDialog {
    /**
     * Logs the click and hides the soft keyboard; an exception raised while handling the view is
     * logged rather than thrown to the caller.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            try {
                v.getId();
            } catch (Exception ex) {
                L.e("OpenDoorRecord.onClick", ex);
            }
        }
    };

    /**
     * Supplies the phone number, server id and build id sent with every request, and the user name
     * shown in the tip.
     */
    protected ActionItem mItem;

    private LinearLayout mLayoutItems;
    /**
     * Collects doors across all reply bags of one query and is sorted in place before the rows are
     * drawn.
     */
    private List<DoorPowerInfo> mPowerInfos;

    public RenterPowerByDoorDialog(BaseActivity activity, ActionItem actionItem) {
        super(activity, R.layout.dialog_renter_power_by_door);
        setTitle(getString(R.string.build_renter_power));
        mItem = actionItem;

        TextView txvTip = (TextView) findViewById(R.id.txvTip);
        mLayoutItems = (LinearLayout) findViewById(R.id.layoutItems);
        mPowerInfos = new ArrayList<DoorPowerInfo>();

        // The user name is wrapped by HtmlHelper's stress markup, so the text goes through
        // Html.fromHtml rather than being set as plain text.
        String tip = String.format("● 管理“%s”的手机开门权限。", HtmlHelper.getStressTip(mItem.getUserName()));
        txvTip.setText(Html.fromHtml(tip));
    }

    @Override
    public void show() {
        super.show();
        // The door list is fetched again every time the dialog is shown, so it is never reused
        // from an earlier showing.
        reloadRenterPower();
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // Rows are cleared before the base dismissal so each checkbox drops its DoorPowerInfo tag.
        clearPowerItemToUi();
        super.onDismissed(resultCode, resultData);
    }

    /**
     * The door id and new attribute come from the callback. The progress dialog closes before the
     * result is checked, and onCallBack runs through runOnUiThread with true or false. On error
     * the server's result description is also shown as a toast.
     */
    private void setRenterPower(final RenterPowerCallBack callback) {
        mActivity.showProgressDialog("正在设置权限...");
        ConnectHelper.sendMessage(new MAX_SetRenterPowerByDoor_RQ(mItem.getPhoneNo(), mItem.getServerId(),
                callback.getDoorId(), callback.getNewAttribute()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.closeProgressDialog();

                if (backBag.isError()) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callback.onCallBack(false);
                        }
                    });

                    mActivity.showToastDialog("设置权限失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
                } else {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callback.onCallBack(true);
                        }
                    });
                }
                return true;
            }
        });
    }

    private void reloadRenterPower() {
        mActivity.showProgressDialog("正在获取租客权限...");
        // Without this clear, showing the dialog again would append every door a second time.
        mPowerInfos.clear();

        ConnectHelper.sendMessage(new MAX_QueryRenterPowerByDoor_RQ(mItem.getPhoneNo(), mItem.getServerId(),
                mItem.getBuildId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On error the rows are still rebuilt from what mPowerInfos holds:
                            // nothing after the clear, or the doors from bags that arrived before
                            // the failing one.
                            showPowerItemToUi();
                            mActivity.closeProgressDialog();
                        }
                    });

                    mActivity.showToastDialog("获取租客权限失败，%s！", backBag.getResultDescribe(mItem.getServerId()));
                } else {
                    // value 1 holds the door list of this reply
                    List<DoorInfo> doorList = (List<DoorInfo>) backBag.getValue(1);
                    // Doors are appended here, outside runOnUiThread, while the rows are only
                    // rebuilt inside it.
                    for (DoorInfo doorInfo : doorList) {
                        mPowerInfos.add(new DoorPowerInfo(doorInfo));
                    }

                    // A reply can span several bags. Until the bag marked as the end arrives, only
                    // the progress text changes and no rows are drawn.
                    if (backBag.isEnd()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPowerItemToUi();
                                mActivity.closeProgressDialog();
                            }
                        });
                    } else {
                        mActivity.showProgressDialog("正在获取房间信息...");
                    }
                }
                return true;
            }
        });
    }

    private void clearPowerItemToUi() {
        // Each row's checkbox loses its listener and its DoorPowerInfo tag before all rows are
        // removed. Rows without a chkEnabled view are skipped.
        CheckBox chkEnabled = null;
        for (int i = 0; i < mLayoutItems.getChildCount(); i++) {
            chkEnabled = (CheckBox) mLayoutItems.getChildAt(i).findViewById(R.id.chkEnabled);
            if (chkEnabled != null) {
                chkEnabled.setOnCheckedChangeListener(null);
                chkEnabled.setTag(null);
            }
            chkEnabled = null;
        }

        mLayoutItems.removeAllViews();
    }

    private void showPowerItemToUi() {
        // Clearing first means a repeated call replaces the rows instead of adding to them.
        clearPowerItemToUi();

        // Names "B2", "", "A1" come out as "", "A1", "B2": empty names go first, and the rest are
        // ordered by String.compareTo.
        Collections.sort(mPowerInfos, new DoorPowerInfo.SortComparator());

        for (DoorPowerInfo powerInfo : mPowerInfos) {
            View itemView = View.inflate(mActivity, R.layout.item_renter_power_by_door, null);
            TextView txvDoorName = (TextView) itemView.findViewById(R.id.txvDoorName);
            final CheckBox chkEnabled = (CheckBox) itemView.findViewById(R.id.chkEnabled);

            txvDoorName.setText(powerInfo.getDoorName());
            chkEnabled.setChecked(powerInfo.isEnabled());
            if (powerInfo.isEnabled()) {
                chkEnabled.setText("启用");
            } else {
                chkEnabled.setText("停用");
            }
            chkEnabled.setTag(powerInfo);

            // Only doors with the ever-opened flag get a working checkbox. Other doors are listed
            // with their state but cannot be toggled.
            if (powerInfo.isEverOpend()) {
                chkEnabled.setEnabled(true);
                chkEnabled.setOnClickListener(new DismissView.OnOneClick() {
                    @Override
                    protected void onOneClick(View v) {
                        saveUseLog("Click", v);
                        CheckBox chkView = (CheckBox) v;
                        // By the time this click handler runs, the checkbox has already toggled,
                        // so isChecked is the state the user is asking for.
                        boolean isChecked = chkView.isChecked();
                        DoorPowerInfo powerInfo = (DoorPowerInfo) chkView.getTag();

                        final CheckBox mChkView = chkView;
                        final DoorPowerInfo mPowerInfo = powerInfo;
                        int attribute = mPowerInfo.getAttribute();
                        // bit 0 set means the phone door power is disabled
                        if (isChecked) {
                            // For example, an attribute of 5 (binary 101) that is checked becomes
                            // 4, which enables the door; an attribute of 4 that is unchecked
                            // becomes 5.
                            attribute &= ~1;
                        } else {
                            attribute |= 1;
                        }

                        // The stored attribute stays unchanged until the server confirms. On
                        // success the new value is stored, and the label and toast follow
                        // isEnabled of that stored value.
                        setRenterPower(new RenterPowerCallBack(mChkView, mPowerInfo, attribute) {
                            @Override
                            public void onCallBack(boolean isSucceed) {
                                if (isSucceed) {
                                    mPowerInfo.setAttribute(mNewAttribute);
                                    if (mPowerInfo.isEnabled()) {
                                        mCheckBox.setText("启用");
                                        mActivity.showToastDialog("已启用手机开门权限");
                                    } else {
                                        mCheckBox.setText("停用");
                                        mActivity.showToastDialog("已停用手机开门权限");
                                    }
                                } else {
                                    // On failure the checkbox is set back to the stored state,
                                    // which undoes the user's toggle.
                                    mCheckBox.setChecked(mPowerInfo.isEnabled());
                                }
                            }
                        });
                    }
                });
            } else {
                chkEnabled.setEnabled(false);
            }

            mLayoutItems.addView(itemView);
        }

    }

    /**
     * Carries the clicked checkbox, its door and the requested attribute from the click to the set
     * request, and back to the result handler.
     */
    private static abstract class RenterPowerCallBack {
        protected CheckBox mCheckBox;
        protected DoorPowerInfo mPowerInfo;
        protected int mNewAttribute;

        public int getDoorId() {
            return mPowerInfo.getDoorId();
        }

        public int getNewAttribute() {
            return mNewAttribute;
        }

        public RenterPowerCallBack(CheckBox checkBox, DoorPowerInfo powerInfo, int newAttribute) {
            mCheckBox = checkBox;
            mPowerInfo = powerInfo;
            mNewAttribute = newAttribute;
        }

        public abstract void onCallBack(boolean isSucceed);
    }

    /**
     * Holds one door's id, trimmed name, attribute bits and ever-opened flag. Only the attribute
     * changes after construction, once a set request succeeds.
     */
    private static class DoorPowerInfo {

        private int mDoorId;
        private String mDoorName;
        private int mAttribute;

        private boolean mIsEverOpend;

        public int getAttribute() {
            return mAttribute;
        }

        public void setAttribute(int attribute) {
            mAttribute = attribute;
        }

        public int getDoorId() {
            return mDoorId;
        }

        public String getDoorName() {
            return mDoorName;
        }

        public boolean isEnabled() {
            // Bit 0 clear means enabled. For example, attribute 4 is enabled and attribute 5 is
            // disabled.
            return (mAttribute & 1) == 0;
        }

        public boolean isEverOpend() {
            return mIsEverOpend;
        }

        public DoorPowerInfo(int doorId, CharSequence doorName) {
            mDoorId = doorId;
            // A null or empty name is stored as "" and any other name is trimmed, so the sort and
            // the row labels see the trimmed text.
            if (TextUtils.isEmpty(doorName)) {
                mDoorName = "";
            } else {
                mDoorName = doorName.toString().trim();
            }
        }

        public DoorPowerInfo(DoorInfo doorInfo) {
            this(doorInfo.getDoorId(), doorInfo.getDoorName());

            mAttribute = doorInfo.getAttribute();
            // The ever-opened flag is read from bit 0 of getAttributeState, which is a separate
            // field from the attribute whose bit 0 controls enabling.
            mIsEverOpend = ((doorInfo.getAttributeState() & 1) == 1);
        }

        public static class SortComparator implements Comparator<DoorPowerInfo> {
            @Override
            public int compare(DoorPowerInfo lhs, DoorPowerInfo rhs) {
                String lName = lhs.getDoorName();
                String rName = rhs.getDoorName();
                // Two empty names compare as equal. An empty name sorts before any non-empty one.
                // Otherwise the comparison is the case-sensitive String.compareTo.
                if (TextUtils.isEmpty(lName)) {
                    if (TextUtils.isEmpty(rName)) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (TextUtils.isEmpty(rName)) {
                        return 1;
                    } else {
                        return lName.compareTo(rName);
                    }
                }
            }

        }
    }
}
