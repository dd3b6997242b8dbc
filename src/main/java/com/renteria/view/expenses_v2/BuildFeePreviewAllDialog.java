/*
 * Shows every building's fee totals for one month in a list, with the sum of all of them in a
 * header row. The constructor copies the statistics it is given into a flat map and a per-server
 * list of building ids, then shows those copies for the current month without any request. Each
 * month change, from the previous and next buttons or the month picker, sends one background
 * request for all buildings. The results are written into the copies on the UI thread and the list
 * and total are redrawn. Both maps are written only in the constructor; the background task reads
 * them and the UI thread changes the statistics inside.
 */
package com.renteria.view.expenses_v2;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildFeePreviewAllDialog extends BaseTitleDialog implements View.OnClickListener {

    /**
     * Copies of the passed statistics, keyed "serverId_buildId". Server "s1" with building 7 gives
     * "s1_7". The response is matched to buildings through this same key.
     */
    private Map<String, BuildFeeStatistics> buildFeeMap = new HashMap<>();
    /**
     * The distinct building ids under each server id, in first-seen order; this map becomes the
     * "services" array of the request.
     */
    private Map<String, List<Integer>> buildIdMap = new HashMap<>();
    private TextView txvDate;// 日期
    private Date curIncomeMonth; // 日期
    private BuildFeePreviewAdapter _adapter;// 列表的适配器
    private TextView txvTotalIncome; // 总收入

    /**
     * Flattens the nested map. Its outer keys and the inner Integer keys are not used; only the
     * server and building ids stored in each statistic count.
     */
    public BuildFeePreviewAllDialog(BaseActivity activity, Map<String, Map<Integer, BuildFeeStatistics>> buildFeeMap) {
        super(activity, R.layout.dialog_build_fee_preview_all);
        setTitle("房租总收入");
        setTitleSubmitVisibily(View.VISIBLE);
        _adapter = new BuildFeePreviewAdapter(mActivity);
        for (Map<Integer, BuildFeeStatistics> buildFeeStatisticsMap : buildFeeMap.values()) {
            for (BuildFeeStatistics buildFeeStatistics : buildFeeStatisticsMap.values()) {
                String serverId = buildFeeStatistics.getServerId();
                int buildId = buildFeeStatistics.getBuildId();
                if (buildIdMap.containsKey(serverId)) {
                    if (!buildIdMap.get(serverId).contains(buildId)) {
                        buildIdMap.get(serverId).add(buildId);
                    }
                } else {
                    List<Integer> buildIds = new ArrayList<>();
                    buildIds.add(buildId);
                    buildIdMap.put(serverId, buildIds);
                }
                // Stores a clone, so filling fee info here never changes the caller's objects. If
                // two entries share a server and building, the later one replaces the earlier.
                this.buildFeeMap.put(serverId + "_" + buildId, buildFeeStatistics.clone());
            }
        }

        // The total row is a list header with its own layout, so txvTotalIncome is looked up in
        // head, while the date label lives in the dialog body.
        View head = View.inflate(activity, R.layout.view_build_fee_preview_all_head, null);
        txvDate = (TextView) findViewById(R.id.txvDate);
        txvTotalIncome = (TextView) head.findViewById(R.id.txvTotalIncome);
        ListView lsvItems = (ListView) findViewById(R.id.lsvItems);
        // The header is added before setAdapter, which older Android versions require.
        lsvItems.addHeaderView(head);
        lsvItems.setAdapter(_adapter);
        int[] idArray = new int[]{
                R.id.btnDate,
                R.id.txvPrev,
                R.id.txvNext,
        };
        for (int id : idArray) {
            findViewById(id).setOnClickListener(this);
        }
        // Opens on the current month and shows the statistics as passed in; no request is made
        // until the month changes.
        curIncomeMonth = new Date();
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy年MM月");
        txvDate.setText(dateFmt.format(curIncomeMonth));
        showBuildFeeData();
    }

    @Override
    public void onClick(View v) {
        saveUseLog("Click", v);
        hideSoftInput();
        switch (v.getId()) {
            case R.id.txvPrev:
                moveMonth(-1);
                break;
            case R.id.btnDate:
                showSelectDate();
                break;
            case R.id.txvNext:
                moveMonth(1);
                break;
        }
    }

    /**
     * Calendar clamps the day, so stepping +1 from January 31 gives the last day of February. Only
     * the year and month matter for the request.
     */
    private void moveMonth(int step) {
        if (curIncomeMonth == null) {
            curIncomeMonth = new Date();
            loadAllBuildBillList();
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(curIncomeMonth);
            cal.add(Calendar.MONTH, step);
            curIncomeMonth = cal.getTime();
            loadAllBuildBillList();
        }
    }

    /**
     * Opens a year-month picker (day hidden) at the shown month, titled like this dialog. Only a
     * RESULT_OK dismissal changes the month and reloads.
     */
    private void showSelectDate() {
        Date expireTime = curIncomeMonth;
        new DateMonthDialog(mActivity) {
            @Override
            public CharSequence getTitle() {
                return BuildFeePreviewAllDialog.this.getTitle();
            }

            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                if (resultCode == Activity.RESULT_OK) {
                    curIncomeMonth = this.getDateTime();
                    loadAllBuildBillList();
                }
            }
        }.setShowDay(false).show(expireTime);
    }

    /**
     * Rebuilds the list from buildFeeMap, whose order follows HashMap iteration. It also sums
     * every building's total to one decimal. Totals 1200.5 and 300.25 give "1500.8".
     */
    private void showBuildFeeData() {
        double totalFee = 0;
        _adapter.clear();
        for (BuildFeeStatistics buildFeeStatistics : buildFeeMap.values()) {
            _adapter.addItem(buildFeeStatistics);
            totalFee += buildFeeStatistics.getTotal();
        }
        _adapter.saveFeeStatistics();
        _adapter.notifyDataSetChanged();
        txvTotalIncome.setText(String.format("%.1f", totalFee));
    }

    /**
     * Updates the date label before the request starts. The progress dialog is closed in
     * onPostExecute on both success and failure.
     */
    private void loadAllBuildBillList() {
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy年MM月");
        txvDate.setText(dateFmt.format(curIncomeMonth));
        mActivity.showProgressDialog("正在加载费用信息...");
        // The statistics the list shows are filled on the UI thread, in onPostExecute.
        final List<BuildFeeStatistics> fillTargets = new ArrayList<>();
        final List<JSONObject> fillValues = new ArrayList<>();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        JSONArray serviceArray = new JSONArray();
                        for (Map.Entry<String, List<Integer>> entry : buildIdMap.entrySet()) {
                            JSONArray idArray = new JSONArray();
                            for (int buildId : entry.getValue()) {
                                // Building ids go to the server as strings: building 7 is sent as
                                // "7".
                                idArray.put(String.valueOf(buildId));
                            }
                            JSONObject serviceObj = new JSONObject();
                            serviceObj.put("serviceId", entry.getKey());
                            serviceObj.put("buildingIds", idArray);
                            serviceArray.put(serviceObj);
                        }
                        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMM");
                        jsonObj.put("services", serviceArray);
                        // The month is sent as six digits, the year and then the two-digit month.
                        jsonObj.put("duration", dateFmt.format(curIncomeMonth));
                    } catch (Exception e) {
                        L.e("createJson", e);
                    }
                    // A failing request or unparsable reply throws here and is caught below,
                    // turning into an error message.
                    String result = PrintServerHelper.getResponseResult(BuildFeePreviewAllDialog.this, "bill/GetBuildingFeeInfo/", jsonObj.toString());
                    // An empty response fills nothing and counts as success, so every building
                    // shows no fees for the month.
                    if (!TextUtils.isEmpty(result)) {
                        JSONArray allFeeInfo = new JSONArray(result);
                        for (int i = 0; i < allFeeInfo.length(); i++) {
                            JSONObject serviceObj = allFeeInfo.getJSONObject(i);
                            String serverId = serviceObj.optString("serviceId");
                            JSONArray statisticals = serviceObj.optJSONArray("statistical");
                            // Skips entries with an empty serviceId or no "statistical" array, and
                            // buildings not already in buildFeeMap. A missing buildingId reads as
                            // 0. Buildings absent from the response have no fees for the month.
                            if (!TextUtils.isEmpty(serverId) && statisticals != null) {
                                for (int j = 0; j < statisticals.length(); j++) {
                                    JSONObject statistical = statisticals.optJSONObject(j);
                                    if (statistical != null) {
                                        int buildId = statistical.optInt("buildingId");
                                        String key = serverId + "_" + buildId;
                                        if (buildFeeMap.containsKey(key)) {
                                            fillTargets.add(buildFeeMap.get(key));
                                            fillValues.add(statistical);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    L.e("GetBuildingFeeInfo", e);
                    // A non-null return means failure; the message carries the exception text and
                    // is shown to the user.
                    return String.format("获取账单信息失败，%s", e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // On success every building is first reset with an empty object: its fees are
                // cleared and its billed-house count becomes 0. Then only the matched buildings
                // get their response data.
                if (TextUtils.isEmpty(result))
                    for (BuildFeeStatistics buildFeeStatistics : buildFeeMap.values())
                        buildFeeStatistics.fillFeeInfo(new JSONObject());
                // fillTargets and fillValues are parallel lists; the statistic and the JSON at the
                // same index belong together.
                for (int i = 0; i < fillTargets.size(); i++)
                    fillTargets.get(i).fillFeeInfo(fillValues.get(i));
                mActivity.closeProgressDialog();
                // On failure only the error is shown and the list is not redrawn, so it keeps what
                // it showed before.
                if (!TextUtils.isEmpty(result)) {
                    mActivity.showToastDialog(result);
                } else {
                    showBuildFeeData();
                }
            }
        }.execute();
    }
}
