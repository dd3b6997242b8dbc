/*
 * Lists a building's agent payment records and opens a record's detail dialog when it is tapped.
 * show() first resolves the building: if mData is not yet valid, BuildHouseHelper reloads it from
 * the id passed in and fills mData, and only then does syncAndLoadRecord request the records.
 * Replies reach onHandleMessage through mMsgHandler, which either refreshes the list or, when the
 * dialog was opened after a successful recharge, also opens the detail for mOrderNo. Tapping the
 * building label lets the user pick another building, which reloads the list.
 */
package com.renteria.view.expenses_v3;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.google.gson.Gson;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.MAXAccount;
import com.renteria.communication.message.Msg5008B.BillCustomizeData;
import com.renteria.communication.message.Msg5008B.BillRecord;
import com.renteria.communication.phone.PAY_GetBill_Simple_RQ;
import com.renteria.customview.TipListView;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

public class AgentRecordDialog extends BaseTitleDialog {
    /**
     * Message codes for mMsgHandler: the first only pushes records into the adapter, while the
     * second also opens the detail of the record matching mOrderNo.
     */
    private static final int WHAT_REFRESH = 1;
    private static final int WHAT_FOR_DETAIL_RECORD = 2;

    private DismissView.MessageHandler mMsgHandler;
    private BuildHouseHelper mBuildHelper;

    private TextView mTxvBuild;// 楼盘
    private TipListView mLsvResult;// 代缴费列表

    /**
     * Starts as the adapter's empty list and is replaced, not mutated, when a load finishes, so
     * the adapter must be given the new list through setData.
     */
    private List<BillRecord> mBillRecords = new ArrayList<>();
    private AgentRecordAdapter mRecordAdapter;

    private BuildData mData;
    private int mBuildID;
    /**
     * Chooses which message a finished load sends; true means the detail for mOrderNo is opened
     * automatically.
     */
    private boolean mIsFromRechargeSuccess;
    private String mOrderNo;

    public AgentRecordDialog(BaseActivity activity, int buildId, boolean isFromRechargeSuccess, String orderNo) {
        super(activity, R.layout.dialog_agent_record);
        setTitle(R.string.agent_record_title);
        mMsgHandler = new DismissView.MessageHandler(this);
        this.mIsFromRechargeSuccess = isFromRechargeSuccess;
        this.mOrderNo = orderNo;
        this.mBuildID = buildId;

        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mLsvResult = (TipListView) findViewById(R.id.lsvResult);

        mTxvBuild.setOnClickListener(mOnClick);
        // The clicked record is read from the list's adapter and shown in a new detail dialog for
        // the current server id.
        mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                BillRecord billRecord = (BillRecord) parent.getAdapter().getItem(position);
                new AgentRecordDetailDialog(mActivity, billRecord, mData.getServerId()).show();
            }
        });

        // mData starts with a null server id and build id 0, which isValid rejects, so show()
        // first reloads the building unless one has already been chosen.
        mData = new BuildData();
        mBuildHelper = new BuildHouseHelper(mActivity, false);

        // 代缴费记录
        mRecordAdapter = new AgentRecordAdapter(mActivity, mBillRecords);
        mLsvResult.setAdapter(mRecordAdapter);
    }

    @Override
    public void show() {
        super.show();
        if (mData.isValid()) {
            syncAndLoadRecord();
        } else {
            // The helper loads the building for mBuildID. Its callback copies the server id, id
            // and name into mData and sets the label on the UI thread. It then loads the records,
            // or closes the progress dialog if the building is still invalid.
            mBuildHelper.reloadBuildByOnlyDisplayDefaultOne(false, mBuildID, new Runnable() {
                @Override
                public void run() {
                    mData.setServerId(mBuildHelper.getServerId());
                    mData.setBuildId(mBuildHelper.getBuildId());
                    mData.setBuildName(mBuildHelper.getBuildName());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTxvBuild.setText(mData.getBuildName());
                        }
                    });
                    if (mData.isValid()) {
                        syncAndLoadRecord();
                    } else {
                        mActivity.closeProgressDialog();
                    }
                }
            });
        }
    }

    //-------------------------------获取代缴费记录----------------------
    private void syncAndLoadRecord() {
        // The query covers the span from 100 years before the server time up to the server time.
        // It uses this phone number, account id 0, an empty list argument and the helper's current
        // building id.
        mActivity.showProgressDialog("正在获取代缴费列表...");
        MAXAccount maxAccount = new MAXAccount();
        maxAccount.setAccountID(0);
        ConnectHelper.sendMessage(new PAY_GetBill_Simple_RQ(DateUtilty.addYearsToDate(LoginHelper.getServerTime(), -100), LoginHelper.getServerTime(), mData.getServerId(), LoginHelper.getPhoneNo(), maxAccount, new ArrayList(), mBuildHelper.getBuildId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("获取代缴费列表失败，%s！", backBag.getResultDescribe(mData.getServerId()));
                } else {
                    // Replies can arrive in parts: until isEnd the progress dialog is shown again,
                    // and only the final part's value index 1 is taken as the full record list.
                    if (backBag.isEnd()) {
                        mActivity.closeProgressDialog();
                        mBillRecords = (List<BillRecord>) backBag.getValue(1);
                        // The list update is posted through mMsgHandler instead of touching the
                        // adapter inside the network callback.
                        if (mIsFromRechargeSuccess) {
                            mMsgHandler.sendMessage(WHAT_FOR_DETAIL_RECORD);
                        } else {
                            mMsgHandler.sendMessage(WHAT_REFRESH);
                        }
                    } else {
                        mActivity.showProgressDialog("正在获取代缴费列表...");
                    }
                }
                return true;
            }
        });
    }

    /**
     * 过滤数据，获取当前楼栋的充值记录
     *
     * @return 返回当前楼栋的充值记录
     */
    private List<BillRecord> filterData(List<BillRecord> billRecordList) {
        // Keeps only records whose customize-data JSON holds a building id equal to the helper's
        // current one. For example, records tagged 12 and 15 with building 12 selected leave only
        // the first. Any parse failure, such as null JSON or a non-numeric id, returns the whole
        // input list unfiltered.
        List<BillRecord> mDataList = new ArrayList<>();
        try {
            for (BillRecord billRecord : billRecordList) {
                String cus = billRecord.getCustomizeData();
                Gson gson = new Gson();
                BillCustomizeData billCustomizeData = gson.fromJson(cus, BillCustomizeData.class);
                int buildID = Integer.parseInt(billCustomizeData.getBuildingID());
                if (buildID == mBuildHelper.getBuildId()) {
                    mDataList.add(billRecord);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e("filterData", e);
            return billRecordList;
        }
        return mDataList;
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            switch (v.getId()) {
                case R.id.txvBuild:
                    // Picking a building updates mData and the label, then reloads the list if the
                    // building is valid; a null choice changes nothing. The callback returns true
                    // in both cases.
                    mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                        @Override
                        public boolean onChanged(AreaInfo newBuild) {
                            if (newBuild != null) {
                                mData.setServerId(newBuild.getServerId());
                                mData.setBuildId(newBuild.getId());
                                mData.setBuildName(newBuild.getName());
                                mTxvBuild.setText(mData.getBuildName());
                                if (mData.isValid()) {
                                    syncAndLoadRecord();
                                }
                            }
                            return true;
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case WHAT_REFRESH:
                mRecordAdapter.setData(mBillRecords);
                break;
            case WHAT_FOR_DETAIL_RECORD:
                // Opens the first record whose order number equals mOrderNo, and dismissing that
                // detail also dismisses this list. The adapter is also given the new records on
                // this path.
                mRecordAdapter.setData(mBillRecords);
                // If no record matches mOrderNo, only the refreshed list is shown.
                for (BillRecord billRecord : mBillRecords) {
                    if (billRecord.getOrderNO().equals(mOrderNo)) {
                        new AgentRecordDetailDialog(mActivity, billRecord, mData.getServerId()){
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                AgentRecordDialog.this.dismiss();
                            }
                        }.show();
                        break;
                    }
                }

        }
    }

    private class BuildData {
        public String ServerId;
        public int BuildId;
        public String BuildName;

        /**
         * Valid only with a non-empty server id and a positive building id; an id of 0 or an empty
         * server id sends show() through the building reload.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId) && BuildId > 0;
        }

        public String getServerId() {
            return ServerId;
        }

        public void setServerId(String serverId) {
            ServerId = serverId;
        }

        public int getBuildId() {
            return BuildId;
        }

        public void setBuildId(int buildId) {
            BuildId = buildId;
        }

        public String getBuildName() {
            return BuildName;
        }

        public void setBuildName(String buildName) {
            BuildName = buildName;
        }

        @Override
        public String toString() {
            return "BuildData{" +
                    "ServerId='" + ServerId + '\'' +
                    ", BuildId=" + BuildId +
                    ", BuildName='" + BuildName + '\'' +
                    '}';
        }
    }
}
