/*
 * A masked menu dialog with two actions over a list of area records and a selected index. One
 * action opens the card-application view for the whole list. The other queries the renters of the
 * selected area and starts a chat with one of them. Both menu items share one click listener,
 * which writes a usage log, opens the chosen view and then closes the menu. The renter query gets
 * the shared action listener, which screens rows by phone number and opens a chat for a picked
 * row.
 */
package com.renteria.view.navigation;

import android.text.TextUtils;
import android.view.View;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AreaInfo;
import com.renteria.notify.push.ChatDialog;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.card.OpenCardApplies;
import com.renteria.view.common.ActionAdapter;
import com.renteria.view.common.ActionItem;
import com.renteria.view.common.QueryResultDialog;

import java.util.List;

public class MessageMenu extends BaseMaskDialog {
    private static final String TAG = MessageMenu.class.getSimpleName();

    /**
     * The full list goes to the card-application view, while mBuildIndex picks the one entry used
     * for the renter query.
     */
    private List<AreaInfo> mBuildInfos;
    private int mBuildIndex;
    private ActionAdapter mResultAdapter;

    public MessageMenu(BaseActivity activity, List<AreaInfo> buildInfos, int buildIndex) {
        super(activity, R.layout.dialog_menu_message);
        mBuildInfos = buildInfos;
        mBuildIndex = buildIndex;
        View mniOpenCardApplies = findViewById(R.id.mniOpenCardApplies);
        View mniContactRenter = findViewById(R.id.mniContactRenter);
        mniOpenCardApplies.setOnClickListener(mOnClick);
        mniContactRenter.setOnClickListener(mOnClick);
        mResultAdapter = new ActionAdapter(mActivity, R.string.message_contact);
        mResultAdapter.setOnActionListener(mOnAction);
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            switch (v.getId()) {
                case R.id.mniOpenCardApplies:
                    new OpenCardApplies(mActivity, mBuildInfos).show();
                    break;
                case R.id.mniContactRenter:
                    showQueryRenter();
                    break;
            }
            // The menu is dismissed after either branch has shown its dialog, and also for any
            // other view id that reaches this listener.
            MessageMenu.this.dismiss();
        }
    };

    private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener() {
        @Override
        public boolean onFilter(int actionResId, ActionItem actionItem) {
            String phoneNo = actionItem.getPhoneNo();
            return TextUtils.isEmpty(phoneNo) || phoneNo.equals(ConnectHelper.getPhoneNo());
        }

        @Override
        public void onAction(int actionResId, ActionItem actionItem) {
            // Any exception from reading the row or building the chat dialog is caught here, so it
            // does not propagate out of the adapter's callback.
            try {
                String renterPhoneNo = actionItem.getPhoneNo();
                String renterName = actionItem.getUserName();
                new ChatDialog(mActivity, renterPhoneNo, renterName, 0).show();
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    };

    private void showQueryRenter() {
        // An empty list shows nothing, and so does a null entry at the index. When the list is
        // non-empty, mBuildIndex must lie within its range for get to succeed.
        if (mBuildInfos.size() > 0) {
            AreaInfo curBuildInfo = mBuildInfos.get(mBuildIndex);
            if (curBuildInfo != null) {
                new QueryResultDialog(mActivity, curBuildInfo, mOnAction, R.string.message_contact_renter).show();
            }
        }
    }
}
