/*
 * Shows the details of one agent payment record in a dialog. The constructor sends a single-bill
 * request keyed by the record's bill type and order number. The reply's bill object is stored in
 * mBillDetail, and refreshUi is then posted to the UI thread, where it fills the summary fields
 * and builds one DetailList row per buyer for AgentRecordDetailAdapter. A progress dialog is shown
 * before the request and closed on every reply.
 */
package com.renteria.view.expenses_v3;

import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.Msg5008B.BillRecord;
import com.renteria.communication.message.Msg5008C.AuthorExtensionBill;
import com.renteria.communication.message.Msg5008C.BuyerInfo;
import com.renteria.communication.message.Msg5008C.MaintenanceFee;
import com.renteria.communication.message.Msg5008C.PayerInfo;
import com.renteria.communication.phone.PAY_GetBill_One_RQ;
import com.renteria.customview.NoScrollListView;
import com.renteria.unit.DateHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AgentRecordDetailDialog extends BaseTitleDialog {
    private TextView tvSum, tvNum, tvMonth, tvBuild, tvTime, tvListNo;
    private NoScrollListView mLsvPeople;

    private AgentRecordDetailAdapter mDetailAdapter;
    /**
     * Set from the request callback; refreshUi reads it and shows a failure toast if it is still
     * null.
     */
    private AuthorExtensionBill mBillDetail;

    private TextView tvRoom, tvName, tvDate;

    public AgentRecordDetailDialog(BaseActivity activity, BillRecord billRecord, String serverId) {
        super(activity, R.layout.dialog_agent_record_detail);
        setTitle(R.string.agent_record_title);

        mLsvPeople = (NoScrollListView) findViewById(R.id.lsvPeople);
        tvSum = (TextView) findViewById(R.id.tvSum);
        tvNum = (TextView) findViewById(R.id.tvNum);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        tvBuild = (TextView) findViewById(R.id.tvBuild);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvListNo = (TextView) findViewById(R.id.tvListNo);

        tvRoom = (TextView) findViewById(R.id.tvRoom);
        tvName = (TextView) findViewById(R.id.tvName);
        tvDate = (TextView) findViewById(R.id.tvDate);

        mActivity.showProgressDialog("正在获取代缴费详情...");
        // The request goes out as soon as the dialog is constructed, so the details may arrive
        // before or after show() is called.
        ConnectHelper.sendMessage(new PAY_GetBill_One_RQ(billRecord.getBillType(), billRecord.getOrderNO(), serverId) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.closeProgressDialog();
                if (backBag.isError()) {
                    mActivity.showToastDialog("获取代缴费列表详情，%s！", backBag.getResultDescribe(serverId));
                } else {
                    // Value index 1 of the reply is taken as the bill detail, and views are
                    // updated via runOnUiThread rather than directly inside the callback.
                    mBillDetail = (AuthorExtensionBill) backBag.getValue(1);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUi();
                        }
                    });
                }
                return true;
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Expects at least one buyer and, for every buyer, a non-empty fee list in the map, because
     * get(0) throws on an empty list. Only the first fee of each buyer feeds that buyer's row.
     */
    private void refreshUi() {
        if (mBillDetail != null) {
            PayerInfo payerInfo = mBillDetail.getPayerInfo();
            List<BuyerInfo> buyerInfos = mBillDetail.getBuyerInfoList();
            HashMap<BuyerInfo, List<MaintenanceFee>> buyerInfoListHashMap = mBillDetail.getBuyerInfoListHashMap();
            BuyerInfo firstBuyer = buyerInfos.get(0);

            // Detail list generate
            List<DetailList> detailLists = new ArrayList<>();
            for (BuyerInfo buyerInfo : buyerInfos) {
                List<MaintenanceFee> maintenanceFeeList = buyerInfoListHashMap.get(buyerInfo);
                MaintenanceFee firstMainFee = maintenanceFeeList.get(0);

                DetailList detailList = new DetailList();
                detailList.setRoomNo(firstMainFee.getRoomName());
                detailList.setName(buyerInfo.getBuyerName());

                // The shown finish date is the authorisation begin time plus the real extension
                // amount in months. For example, a begin on the 31st plus 1 month lands on the
                // last day of the next month, since Calendar clamps the day.
                Date authorBeginTime = firstMainFee.getAuthorBeginTime();
                int addMonth = firstMainFee.getRealExtensionAmount();
                Calendar cal = Calendar.getInstance();
                cal.setTime(authorBeginTime);
                cal.add(Calendar.MONTH, addMonth);
                Date newFinishTime = cal.getTime();
                detailList.setFinishTime(DateHelper.formatDate("yyyy-MM-dd", newFinishTime));
                detailLists.add(detailList);
            }

            // The header's month count and building name come from the first buyer's first fee,
            // not from all buyers. tvSum shows the payer's real amount divided by 100 with two
            // decimals, so 30000 gives 300.00.
            List<MaintenanceFee> maintenanceFeeList = buyerInfoListHashMap.get(firstBuyer);
            MaintenanceFee firstMainFee = maintenanceFeeList.get(0);

            // Set the text
            tvSum.setText(new DecimalFormat("##0.00").format(payerInfo.getRealAmount() / 100.0));
            // The count is the number of buyers, which equals the number of rows. tvMonth shows
            // the nominal extension amount, while each row's date uses the real extension amount.
            tvNum.setText(String.format(Locale.getDefault(), "%d", buyerInfos.size()));
            tvMonth.setText(String.format(Locale.getDefault(), "%s", firstMainFee.getExtensionAmount()));
            tvBuild.setText(firstMainFee.getBuildingName());
            tvTime.setText(DateHelper.formatDate("yyyy-MM-dd HH:mm:ss", payerInfo.getFinishTime()));
            tvListNo.setText(payerInfo.getOrderNO());

            // A new adapter is created on each refresh and replaces any earlier one.
            mDetailAdapter = new AgentRecordDetailAdapter(mActivity, detailLists);
            mLsvPeople.setAdapter(mDetailAdapter);
        } else {
            mActivity.showToastDialog("查询代缴费记录失败，请稍后再试");
        }
    }

    /**
     * Holds one preformatted row for AgentRecordDetailAdapter. All three values are display
     * strings, with the finish time already formatted as yyyy-MM-dd.
     */
    public class DetailList {
        private String roomNo;
        private String name;
        private String finishTime;

        public String getRoomNo() {
            return roomNo;
        }

        public void setRoomNo(String roomNo) {
            this.roomNo = roomNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(String finishTime) {
            this.finishTime = finishTime;
        }

        @Override
        public String toString() {
            return "DetailList{" +
                    "roomNo='" + roomNo + '\'' +
                    ", name='" + name + '\'' +
                    ", finishTime='" + finishTime + '\'' +
                    '}';
        }
    }
}
