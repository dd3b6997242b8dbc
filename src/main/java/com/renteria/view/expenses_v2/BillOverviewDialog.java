/*
 * Shows this month's rent income per building and in total, refreshing it through a chain of
 * asynchronous steps each time the dialog is shown. show() first paints the cached list from
 * BuildFeeAdapter, then fetches the managed buildings into _feeData, keyed by server id and then
 * building id. It syncs room data one building at a time, then counts rooms per building with one
 * SQL query, and finally posts all building ids to the bill service. Each step starts the next
 * from its own callback, so the order cannot be changed. The fee results are written into the
 * shared BuildFeeStatistics objects, and then the adapter, the cache and the summary header are
 * rebuilt.
 */
package com.renteria.view.expenses_v2;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.customview.RoundProgressBar;
import com.renteria.unit.DataTable;
import com.renteria.unit.DoorKey;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账单总览对话框
 */
public class BillOverviewDialog extends BaseTitleDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private RoundProgressBar mProTotal;
    private View mLayoutProgress;
    private TextView mTxvFeeTotal, mTxvFeeTotalTip, mTxvRentCount, mTxvNotRentCount;
    private ListView mLsvResult;
    private BuildFeeAdapter _adapter;
    /**
     * Server id → building id → statistics. It is rebuilt on every show() and read by the later
     * load steps, so it must not be cleared while a load chain is running.
     */
    private Map<String, Map<Integer, BuildFeeStatistics>> _feeData;

    public BillOverviewDialog(BaseActivity activity) {
        super(activity, R.layout.v2_dialog_build_bill_list);
        setTitle("房租收入");
        setTitleSubmitVisibily(View.VISIBLE);
        _feeData = new HashMap<>();
        _adapter = new BuildFeeAdapter(mActivity);

        mProTotal = (RoundProgressBar) findViewById(R.id.proTotal);
        mLayoutProgress = findViewById(R.id.layoutProgress);
        mTxvFeeTotal = (TextView) findViewById(R.id.txvFeeTotal);
        mTxvFeeTotalTip = (TextView) findViewById(R.id.txvFeeTotalTip);
        mTxvRentCount = (TextView) findViewById(R.id.txvRentCount);
        mTxvNotRentCount = (TextView) findViewById(R.id.txvNotRentCount);
        mLsvResult = (ListView) findViewById(R.id.lsvResult);

        mTxvFeeTotalTip.setOnClickListener(this);

        mBtnTitleSubmit.addView(createFeeSettingView());
        mBtnTitleSubmit.setOnClickListener(this);

        mLsvResult.setAdapter(_adapter);
        mLsvResult.setOnItemClickListener(this);
        // Sets up the header from the still-empty adapter, so it starts with zero totals and
        // counts.
        showTotalFeeValue();
    }

    @Override
    public void show() {
        super.show();
        // Shows the cached statistics straight away, so the list is not blank while the server
        // chain runs.
        _adapter.loadFeeStatistics();
        _adapter.notifyDataSetChanged();
        showTotalFeeValue();

        // Cleared before the fetch, so that buildings no longer managed drop out. The callback
        // refills it.
        _feeData.clear();
        mActivity.showProgressDialog("正在加载楼栋列表...");
        BuildHouseHelper.getManageBuilds(false, new BuildHouseHelper.IGetBuildInfos() {
            @Override
            public void onCallback(List<AreaInfo> buildInfos, String error) {
                if (TextUtils.isEmpty(error)) {
                    List<DoorKey> buildKeys = new ArrayList<>();
                    Map<Integer, BuildFeeStatistics> buildFeeInfos;
                    for (AreaInfo buildInfo : buildInfos) {
                        String serverId = buildInfo.getServerId();
                        int buildId = buildInfo.getId();
                        BuildFeeStatistics buildFeeStatistics = new BuildFeeStatistics(serverId, buildId, buildInfo.getName());
                        // Buildings from several servers share the outer map, so each server's
                        // inner map is created only on first sight of that server.
                        if (_feeData.containsKey(serverId))
                            buildFeeInfos = _feeData.get(serverId);
                        else {
                            buildFeeInfos = new HashMap<>();
                            _feeData.put(serverId, buildFeeInfos);
                        }
                        buildFeeInfos.put(buildId, buildFeeStatistics);
                        buildKeys.add(new DoorKey(serverId, buildId));
                    }

                    // Starts the sequential chain. The house count and bill loads run only after
                    // every building has been synced.
                    syncAllBuildInfo(buildKeys);
                } else {
                    // The loading dialog is closed here because the chain that would close it will
                    // not run.
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog(error);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The log call and hiding the keyboard run for every click, before dispatching on the view
        // id.
        saveUseLog("Click", v);
        hideSoftInput();
        switch (v.getId()) {
            // The title submit button holds the "费用设置" text view added in the constructor.
            case R.id.btnTitleSubmit: {
                new BuildFeeConfigDialog(mActivity).show();
            }
            break;
            case R.id.txvFeeTotalTip: {
                // The detail dialog gets the live _feeData map, so it sees whatever the latest
                // load has filled in.
                new BuildFeePreviewAllDialog(mActivity, _feeData).show();
            }
            break;
        }
    }

    /**
     * Builds the label shown inside the title submit button. It is white 14sp text, centred.
     */
    private TextView createFeeSettingView() {
        TextView txvRefresh = new TextView(mActivity);
        txvRefresh.setText("费用设置");
        txvRefresh.setTextSize(14);
        txvRefresh.setTextColor(getResources().getColor(R.color.white));
        txvRefresh.setGravity(Gravity.CENTER);
        return txvRefresh;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BuildFeeStatistics record = _adapter.getItem(position);
        new BillOverviewByBuildDialog(mActivity, record.getServerId(), record.getBuildId(), record.getBuildName()) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                // After the per-building dialog closes, only the bill step is rerun. The house
                // counts from the last full load are kept.
                loadAllBuildBillList();
            }
        }.show();
        saveUseLog("Click", record.getBuildName());
    }

    /**
     * Works through the list recursively and consumes it, removing one key per round trip. For
     * example, three keys give three messages in sequence, then the house count load. The reply is
     * not inspected, so a failed sync still moves on to the next building.
     */
    private void syncAllBuildInfo(final List<DoorKey> buildKeys) {
        if (buildKeys.size() <= 0) {
            loadAllBuildHouseCount();
            return;
        }

        DoorKey doorKey = buildKeys.remove(0);
        mActivity.showProgressDialog("正在同步房间信息...");
        ConnectHelper.sendMessage(new MAMsg0x00000023(doorKey.getServerId(), doorKey.getId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                syncAllBuildInfo(buildKeys);
                return true;
            }
        });
    }

    /**
     * Builds one query as a UNION of per-server SELECTs, joining each server's room table to its
     * building-room link table. For example, server S with buildings 4 and 9 adds "WHERE
     * B.ContainerID IN (4,9)". Servers with no buildings add nothing. If no SQL results, the
     * method goes straight to the bill load.
     */
    private void loadAllBuildHouseCount() {
        FormatBuilder sql = new FormatBuilder();
        for (Map.Entry<String, Map<Integer, BuildFeeStatistics>> entry : _feeData.entrySet()) {
            List<Integer> buildIds = new ArrayList<>();
            buildIds.addAll(entry.getValue().keySet());
            String serverGuid = DataTable.guid2TableName(entry.getKey());
            StringBuilder ids = new StringBuilder();
            for (int buildId : buildIds) {
                if (ids.length() > 0)
                    ids.append(",");
                ids.append(buildId);
            }
            if (ids.length() > 0) {
                String rTable = String.format("RoomInfo@%s", serverGuid);
                String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
                if (sql.length() > 0)
                    sql.append(" UNION ");
                sql.append("SELECT R.strServerId ServerId,B.ContainerID BuildId,R.nID HouseId ");
                sql.append("FROM %s R JOIN %s B ON B.ChildID = R.nid ", rTable, bTable);
                sql.append("WHERE B.ContainerID IN (%s)", ids.toString());
            }
        }
        if (sql.length() > 0) {
            mActivity.showProgressDialog("正在加载房间数量...");
            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    if (!backBag.isError()) {
                        DataTable dt = (DataTable) backBag.getValue(1);
                        if (dt != null && dt.count() > 0) {
                            for (int i = 0; i < dt.count(); i++) {
                                DataTable.DataRow row = dt.getRow(i);
                                // The row's server id is upper-cased before lookup, so only rows
                                // whose upper-cased id equals a _feeData key are counted.
                                String serverId = row.get("ServerId").toUpperCase();
                                int buildId = row.getInteger("BuildId", 0);
                                int houseId = row.getInteger("HouseId", 0);
                                if (_feeData.containsKey(serverId)) {
                                    Map<Integer, BuildFeeStatistics> feeInfoMap = _feeData.get(serverId);
                                    if (feeInfoMap.containsKey(buildId)) {
                                        BuildFeeStatistics feeInfo = feeInfoMap.get(buildId);
                                        // Each returned row is one room, so addHouse builds up
                                        // that building's total room count.
                                        feeInfo.addHouse(houseId);
                                    }
                                }
                            }
                        }
                    }
                    // The callback can arrive more than once. Only the final bag moves the chain
                    // on, and earlier bags keep the progress dialog up.
                    if (backBag.isEnd())
                        loadAllBuildBillList();
                    else
                        mActivity.showProgressDialog("正在加载房间数量...");
                    return true;
                }
            });
            return;
        }
        loadAllBuildBillList();
    }

    private void loadAllBuildBillList() {
        mActivity.showProgressDialog("正在加载费用信息...");
        // A shallow copy for the background thread: the maps are new, but the BuildFeeStatistics
        // objects are the same ones held in _feeData.
        final Map<String, Map<Integer, BuildFeeStatistics>> feeData = new HashMap<>();
        for (Map.Entry<String, Map<Integer, BuildFeeStatistics>> entry : _feeData.entrySet())
            feeData.put(entry.getKey(), new HashMap<Integer, BuildFeeStatistics>(entry.getValue()));
        // Matches are only collected in the background. They are applied on the UI thread in
        // onPostExecute, pairing targets and values by index.
        final List<BuildFeeStatistics> fillTargets = new ArrayList<>();
        final List<JSONObject> fillValues = new ArrayList<>();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        JSONArray serviceArray = new JSONArray();
                        // Reads a copy of _feeData from the background thread. Build ids are sent as
                        // strings, but the reply's buildingId is read as an int.
                        for (Map.Entry<String, Map<Integer, BuildFeeStatistics>> entry : feeData.entrySet()) {
                            JSONArray idArray = new JSONArray();
                            for (int buildId : entry.getValue().keySet())
                                idArray.put(String.valueOf(buildId));
                            JSONObject serviceObj = new JSONObject();
                            serviceObj.put("serviceId", entry.getKey());
                            serviceObj.put("buildingIds", idArray);
                            serviceArray.put(serviceObj);
                        }
                        Date date = new Date();
                        jsonObj.put("services", serviceArray);
                        // getYear counts from 1900 and getMonth starts at zero. %02d pads the
                        // month, so month index 2 becomes "03" after the four-digit year.
                        jsonObj.put("duration", String.format("%d%02d", date.getYear() + 1900, date.getMonth() + 1));
                    } catch (Exception e) {
                        L.e("createJson", e);
                    }

                    String result = PrintServerHelper.getResponseResult(BillOverviewDialog.this, "bill/GetBuildingFeeInfo/", jsonObj.toString());
                    // An empty response is treated as success with no data, so the list is rebuilt
                    // from _feeData without new fee info.
                    if (TextUtils.isEmpty(result))
                        return null;
                    JSONArray allFeeInfo = new JSONArray(result);
                    for (int i = 0; i < allFeeInfo.length(); i++) {
                        JSONObject serviceObj = allFeeInfo.getJSONObject(i);
                        String serverId = serviceObj.optString("serviceId");
                        JSONArray statisticals = serviceObj.optJSONArray("statistical");
                        // Entries for unknown servers, or entries with no statistical array, are
                        // skipped instead of failing the whole load.
                        if (TextUtils.isEmpty(serverId) || !feeData.containsKey(serverId) || statisticals == null)
                            continue;
                        for (int j = 0; j < statisticals.length(); j++) {
                            JSONObject statistical = statisticals.optJSONObject(j);
                            if (statistical != null) {
                                int buildId = statistical.optInt("buildingId", 0);
                                Map<Integer, BuildFeeStatistics> buildFeeInfoMap = feeData.get(serverId);
                                if (buildFeeInfoMap.containsKey(buildId)) {
                                    fillTargets.add(buildFeeInfoMap.get(buildId));
                                    fillValues.add(statistical);
                                }
                            }
                        }
                    }
                    return null;
                } catch (Exception e) {
                    L.e("GetBuildingFeeInfo", e);
                    // A non-null return marks failure. onPostExecute uses it as the message shown
                    // to the user.
                    return String.format("获取账单信息失败，%s", e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(String result) {
                mActivity.closeProgressDialog();
                if (TextUtils.isEmpty(result)) {
                    try {
                        for (int i = 0; i < fillTargets.size(); i++)
                            fillTargets.get(i).fillFeeInfo(fillValues.get(i));
                    } catch (Exception e) {
                        L.e("GetBuildingFeeInfo", e);
                        result = String.format("获取账单信息失败，%s", e.getMessage());
                    }
                }
                if (!TextUtils.isEmpty(result)) {
                    mActivity.showToastDialog(result);
                } else {
                    // The list is replaced from _feeData, so buildings without fee data still
                    // appear. The result is then saved as the cache that the next show() loads
                    // first.
                    _adapter.clear();
                    for (Map<Integer, BuildFeeStatistics> feeInfoMap : _feeData.values()) {
                        for (BuildFeeStatistics feeInfo : feeInfoMap.values()) {
                            _adapter.addItem(feeInfo);
                        }
                    }
                    _adapter.saveFeeStatistics();
                    _adapter.notifyDataSetChanged();
                }
                // Runs on both success and failure, so the header always matches the adapter's
                // current contents.
                showTotalFeeValue();
            }
        }.execute();
    }

    /**
     * The total sums every fee item of every listed building. Rooms with a bill count as rented,
     * and the rest of each building's rooms count as not rented.
     */
    private void showTotalFeeValue() {
        double feeTotal = 0;
        int rentCount = 0, notRentCount = 0;
        for (int i = 0; i < _adapter.getCount(); i++) {
            BuildFeeStatistics feeStatistics = _adapter.getItem(i);
            rentCount += feeStatistics.getBillHouseCount();
            notRentCount += (feeStatistics.getTotalCount() - feeStatistics.getBillHouseCount());
            List<BuildFeeStatistics.FeeStatisticsItem> items = feeStatistics.getFeeMap();
            if (items != null && items.size() > 0) {
                for (BuildFeeStatistics.FeeStatisticsItem item : items)
                    feeTotal += item.getValue();
            }
        }
        mTxvFeeTotal.setText(String.format("￥%.1f", feeTotal));
        mTxvFeeTotalTip.setText(String.format("%d月总收入", (new Date()).getMonth() + 1));
        mTxvRentCount.setText(String.valueOf(rentCount));
        mTxvNotRentCount.setText(String.valueOf(notRentCount));
        int progress = 0;
        if (rentCount + notRentCount > 0)
            progress = (int) ((double) rentCount / (rentCount + notRentCount) * 100);
        mProTotal.setProgress(progress);
        // The rotation follows the progress: 75 gives 270 degrees. Integer division truncates.
        mLayoutProgress.setRotation((progress * 360) / 100);
    }


}
