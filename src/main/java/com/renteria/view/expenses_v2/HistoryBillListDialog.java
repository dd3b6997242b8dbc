/*
 * Lists the saved revisions of one bill and opens any revision in a detail dialog. The constructor
 * copies the bill's identity fields and month, and each show reloads the list. loadHistoryBill
 * clears the adapter, posts the bill number to the server on a background thread and rebuilds a
 * HouseBillInfo from each returned entry's content. It hands the results to the adapter on the UI
 * thread and switches between the list and the no-data view. Errors end up as a toast, and the
 * progress dialog is closed on success, failure or cancel.
 */
package com.renteria.view.expenses_v2;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.NumberFormat;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryBillListDialog extends BaseTitleDialog {
    private HistoryBillAdapter mAdapter;
    private ListView mLsvResult;
    private View mLayoutNoData;

    /**
     * Copies of the bill's fields, reused for each rebuilt revision.
     */
    private String mServerId;
    private int mBuildId = 0;
    private int mHouseId = 0;
    private String mBuildName;
    private String mHouseName;
    private String mBillNo;
    private int mYear;
    private int mMonth;
    
    private String mDeviceAddress;
    
    public HistoryBillListDialog(BaseActivity activity, HouseBillInfo billInfo, String deviceAddress) {
        super(activity, R.layout.v2_dialog_history_bill_list);

        mServerId = billInfo.ServerId;
        mBuildId = billInfo.BuildId;
        mHouseId = billInfo.HouseId;
        mBuildName = billInfo.BuildName;
        mHouseName = billInfo.HouseName;
        mBillNo = billInfo.BillNo;
        mYear = billInfo.getYear();
        mMonth = billInfo.getMonth();

        mDeviceAddress = deviceAddress;
        
        setTitle(String.format("%s%s月历史记录", mHouseName, NumberFormat.toChineseCharI(String.valueOf(mMonth))));

        mAdapter = new HistoryBillAdapter(mActivity);

        mLayoutNoData = findViewById(R.id.layoutNoData);
        mLsvResult = (ListView) findViewById(R.id.lsvResult);
        mLsvResult.setVerticalScrollBarEnabled(false);
        mLsvResult.setHorizontalScrollBarEnabled(false);
        mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                if (mAdapter != null) {
                    HistoryBillAdapter.HistoryBillItem item = mAdapter.getItem(i);
                    // Logs the click with the revision's timestamp.
                    saveUseLog("Click", item.getModifyDate().toString());

                    HouseBillInfo billInfo = item.getBillInfo();
                    if (billInfo != null) {
                       // The detail dialog gets the same device address that was passed to this
                       // list.
                       HouseBillDetailViewDialog detailsDialog = new HouseBillDetailViewDialog(mActivity, billInfo, mDeviceAddress);
                       detailsDialog.setTitleSubmitVisibily(View.GONE);
                       detailsDialog.setTitle("查看历史账单");
                       detailsDialog.show();
                    }
                } else {
                    saveUseLog("Click", view);
                }
            }
        });
        mLsvResult.setAdapter(mAdapter);
    }

    @Override
    public void show() {
        super.show();

        // Every show fetches the history again.
        loadHistoryBill();
    }

    // 加载当前账单的历史记录
    private void loadHistoryBill() {
        mActivity.showProgressDialog("正在加载历史记录...");
        // Cleared before the request, so entries from an earlier show are not visible while
        // loading.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        new AsyncTask<String, Void, String>() {
            // Filled only on the background thread; the adapter is touched only in onPostExecute
            // on the UI thread.
            private final List<HistoryBillAdapter.HistoryBillItem> mLoadedItems = new ArrayList<HistoryBillAdapter.HistoryBillItem>();

            @Override
            protected String doInBackground(String... params) {
                String errorMsg = null;
                try {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // params[0] is the bill number passed to execute.
                        jsonObj.put("billId", params[0]);
                    } catch (Exception e) {
                        L.e("createJson", e);
                    }

                    String result = PrintServerHelper.getResponseResult(HistoryBillListDialog.this, "bill/GetHistoryBill/", jsonObj.toString());
                    // An empty response leaves the list empty and reports no error.
                    if (!TextUtils.isEmpty(result)) {
                        // A timestamp that fails to parse throws, which ends the loop; items
                        // parsed before it are still shown, along with the error toast.
                        SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                        JSONArray jsonAry = new JSONArray(result);
                        JSONObject jsonSub;
                        for (int i = 0; i < jsonAry.length(); ++i) {
                            jsonSub = jsonAry.optJSONObject(i);

                            // Array entries that are not objects are skipped.
                            if (jsonSub != null) {
                                String timeStr = jsonSub.optString("modifyTime");
                                String content = jsonSub.optString("content");

                                // Each revision gets a fresh bill with the copied identity and
                                // month; its fees come from the entry's content.
                                HouseBillInfo billInfo = new HouseBillInfo(mServerId, mBuildId, mHouseId);
                                billInfo.HouseName = mHouseName;
                                billInfo.BillNo = mBillNo;
                                billInfo.BuildName = mBuildName;
                                billInfo.setBillMonth(mYear, mMonth);
                                billInfo.fillFeeFromJson(content);
                                // Items are collected here in the background; the adapter gets
                                // them in onPostExecute.
                                mLoadedItems.add(new HistoryBillAdapter.HistoryBillItem(dtFmt.parse(timeStr), billInfo));
                            }
                        }
                    }
                } catch (Exception e) {
                    L.e("GetHistoryBill", e);
                    errorMsg = String.format("获取历史记录失败，%s", e.getMessage());
                }

                // Null means success; any other text is shown as a toast in onPostExecute.
                return errorMsg;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // On cancel only the progress dialog is closed, and the list stays empty.
                mActivity.closeProgressDialog();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                for (HistoryBillAdapter.HistoryBillItem item : mLoadedItems) {
                    mAdapter.addItem(item);
                }
                mAdapter.notifyDataSetChanged();
                updateNoDataVisibility();

                mActivity.closeProgressDialog();
                if (!TextUtils.isEmpty(result)) {
                    mActivity.showToastDialog(result);
                }
            }
        }.execute(mBillNo);
    }

    /**
     * Shows the list when it has rows and the no-data view otherwise.
     */
    private void updateNoDataVisibility() {
        try {
            if (mAdapter != null && mAdapter.getCount() > 0) {
                mLayoutNoData.setVisibility(View.GONE);
                mLsvResult.setVisibility(View.VISIBLE);
            } else {
                mLayoutNoData.setVisibility(View.VISIBLE);
                mLsvResult.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            L.e("updateNoDataVisibility", e);
        }
    }
}
