/*
 * Runs the check-out flow as a titled dialog with two buttons, one to return cards and one to log
 * renters off. Each opens a QueryResultDialog for its own action, and show also opens one for
 * check-out at once. Every query dialog shares mOnAction, which decides which items each action
 * filters and marks invalid, opens a RenterCardActionDialog for a single item, and for batch
 * logoff asks for confirmation and then sends one MAMsg0x00000024 per item in sequence.
 * mQueryDialog always points to the query dialog opened last, and it is the one refreshed after an
 * action succeeds.
 */
package com.renteria.view.navigation_v2;

import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000024;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.card_v2.RenterCardActionDialog;
import com.renteria.view.common_v2.ActionAdapter;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.QueryResultDialog;

import java.util.List;

public class DelRenterDialog extends BaseTitleDialog {

    private static final String TAG = DelRenterDialog.class.getSimpleName();
    /**
     * Replaced each time a query dialog opens, so refreshes reach only the most recent one.
     */
    private QueryResultDialog mQueryDialog;

    public DelRenterDialog(BaseActivity activity) {
        super(activity, R.layout.v2_dialog_del_renter);
        setTitle(R.string.card_action_check_out);
        View btnBackCard = findViewById(R.id.btnBackCard);
        View btnLogOff = findViewById(R.id.btnLogOff);
        btnBackCard.setOnClickListener(mOnClick);
        btnLogOff.setOnClickListener(mOnClick);
    }

    @Override
    public void show() {
        super.show();
        mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_check_out);
        mQueryDialog.show();
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            // The click is logged before acting; ids other than the two buttons fall through the
            // switch and do nothing.
            saveUseLog("Click", v);
            try {
                switch (v.getId()) {
                    case R.id.btnBackCard:
                        mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_back);
                        mQueryDialog.show();
                        break;
                    case R.id.btnLogOff:
                        mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_off);
                        mQueryDialog.show();
                        break;
                }
            }
            catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener() {

        // True when bit 8 or bit 2 of the user type is set: type 10 gives true, type 4 gives
        // false.
        private boolean typeIsManage(int type) {
            return (type & 8) == 8
                    || (type & 2) == 2;
        }

        @Override
        public boolean onFilter(int actionResId, ActionItem actionItem) {
            switch (actionResId) {
                case R.string.card_action_back:
                    return actionItem.getCardCount() <= 0;
                case R.string.card_action_off:
                    return actionItem.isLoginAccount();
            }
            return false;
        }

        @Override
        public boolean onInvalid(int actionResId, ActionItem actionItem) {
            switch (actionResId) {
                case R.string.card_action_off:
                    return typeIsManage(actionItem.getUserType());
            }
            return false;
        }

        @Override
        public void onAction(int actionResId, ActionItem actionItem) {
            try {
                new RenterCardActionDialog(mActivity, actionItem, actionResId) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        // Only a result code of -1 refreshes the current query dialog.
                        if (resultCode == -1) {
                            try {
                                if (mQueryDialog != null) {
                                    mQueryDialog.refresh();
                                }
                            }
                            catch (Exception e) {
                                L.e("CardAction.onDismiss", e);
                            }
                        }
                    }
                }.show();
            }
            catch (Exception e) {
                L.e(TAG, e);
            }
        }

        @Override
        public void onBatchAction(int actionResId, final List<ActionItem> actionItems, final int invalidCount) {
            switch (actionResId) {
                case R.string.card_action_off:
                    // With 3 valid items and 2 invalid ones, allCount is 5 and the prompt asks
                    // about 3 of 5 with 2 excluded.
                    int allCount = actionItems.size() + invalidCount;
                    if (actionItems.size() <= 0) {
                        mActivity.showToastDialog("没有可注销的人员（共[%d]个，其中[%d]个不能注销）！", allCount, invalidCount);
                    }
                    else {
                        String describe;

                        if (invalidCount > 0) {
                            describe = String.format("您确定要注销这[%d]个租客吗（共[%d]个，其中[%d]个不能注销）？",
                                    allCount - invalidCount, allCount, invalidCount);
                        }
                        else {
                            // With no invalid items, allCount equals the list size, so it is the
                            // number being logged off.
                            describe = String.format("您确定要注销这[%d]个租客吗？", allCount);
                        }
                        new QuestionDialog(mActivity, "批量注销", describe, new QuestionDialog.ButtonStyle("我要注销", "我再想想")) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                if (resultCode == -1) {
                                    // logoff removes entries from this same list as it works
                                    // through it.
                                    logoff(actionItems);
                                }
                            }
                        }.show();
                    }
                    break;
            }
        }

        // Works through the list one item at a time, taking the first entry and sending the next
        // request only after the previous reply arrives. Null entries are skipped. An empty list
        // shows the completion message and refreshes the query dialog.
        private void logoff(final List<ActionItem> actionItems) {
            if (actionItems.size() <= 0) {
                mActivity.showToastDialog("注销完成！");
                mQueryDialog.refresh();
            }
            else {
                final ActionItem item = actionItems.get(0);
                actionItems.remove(0);
                if (item == null) {
                    logoff(actionItems);
                }
                else {
                    mActivity.showProgressDialog("正在注销...");
                    ConnectHelper.sendMessage(new MAMsg0x00000024(item.getServerId(),
                            item.getLowPeopleId(), item.getPhoneNo()) {
                        @Override
                        public boolean onCallbackByMsg(MessageBag backBag) {
                            // Only this one result code stops the sequence, shows the failure text
                            // for the item's server and refreshes, leaving the remaining items
                            // unsent; any other code moves on to the next item.
                            if (backBag.getResultCode() == -2147483632) {
                                mActivity.showToastDialog("注销失败，%s！", backBag.getResultDescribe(item.getServerId()));
                                mQueryDialog.refresh();
                            }
                            else {
                                logoff(actionItems);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    };
}
