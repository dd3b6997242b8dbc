/*
 * Shows a building picker and a short list of monthly bills, and opens a month's house bills for
 * the chosen building. show() fills the list locally with three months plus a "more" row. It then
 * asks BuildHouseHelper to reload its building and fetches that building's default fee totals from
 * the bill server in an AsyncTask. The building in UiData and the defaults map are updated
 * together only when that fetch succeeds, so a month tap passes a building and defaults that were
 * committed as a pair. Tapping "more" widens the list to eight months.
 */
package com.renteria.view.expenses;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.renteria.R;
import com.renteria.communication.message.AreaInfo;
import com.renteria.customview.TipListView;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 楼栋账单列表
 */
public class BuildBillListDialog extends BaseTitleDialog {
    private TextView mTxvBuild;
    private TipListView mLsvResult;

    private BuildBillListAdapter mAdapter;

    private BuildHouseHelper mBuildHelper;
    private UiData mUiData;

    /**
     * Maps each fee key to its default total, filled from the bill server. Its contents are
     * replaced after each successful fetch and it is passed by reference to HouseBillListDialog.
     */
    private Map<Integer, Double> mOtherFeeDefault;

    public BuildBillListDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_build_bill_list);

        setTitle("账单列表");

        mOtherFeeDefault = new HashMap<Integer, Double>();

        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mLsvResult = (TipListView) findViewById(R.id.lsvResult);

        mUiData = new UiData();
        mAdapter = new BuildBillListAdapter(mActivity);
        mBuildHelper = new BuildHouseHelper(mActivity, false);

        mTxvBuild.setOnClickListener(mOnClick);

        mLsvResult.setAdapter(mAdapter);

        mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row needs a committed building, "more" included, because this check runs
                // before the row type is looked at.
                if (TextUtils.isEmpty(mUiData.ServerId) || mUiData.BuildId == 0) {
                    mActivity.showToastDialog("请选择楼栋！");
                } else {
                    BuildBillListAdapter.BuildBillItem billItem = mAdapter.getItem(position);
                    saveUseLog("Click", billItem.BillName);
                    // Only the "more" row has Month 0, so it reloads the list with the wider range
                    // instead of opening a dialog.
                    if (billItem.Month > 0) {
                        new HouseBillListDialog(mActivity, mUiData.ServerId, mUiData.BuildId, mUiData.BuildName,
                                billItem.Year, billItem.Month, mOtherFeeDefault).show();
                    } else {
                        loadBillList(true);
                    }
                }
            }
        });
    }

    /**
     * Builds the month rows locally without any request, so the progress dialog opens and closes
     * within the same call. isMore true gives offsets -2 to 5 from now (eight rows); false gives
     * offsets 0 to 2 plus the "more" row (four rows).
     */
    private void loadBillList(boolean isMore) {
        mActivity.showProgressDialog("正在加载账单列表...");
        mAdapter.clear();
        if (isMore) {
            for (int i = -2; i <= 5; i++) {
                Date date = DateUtilty.addMonthsToDate(new Date(), i);
                // The deprecated Date getters count years from 1900 and months from 0, hence the
                // +1900 and +1; getMonth() 0 becomes month 1.
                mAdapter.addItem(new BuildBillListAdapter.BuildBillItem(date.getYear() + 1900, date.getMonth() + 1));
            }
        } else {
            for (int i = 0; i <= 2; i++) {
                Date date = DateUtilty.addMonthsToDate(new Date(), i);
                mAdapter.addItem(new BuildBillListAdapter.BuildBillItem(date.getYear() + 1900, date.getMonth() + 1));
            }
            mAdapter.addItem(new BuildBillListAdapter.BuildBillItem("更多账单"));
        }

        mAdapter.notifyDataSetChanged();
        mActivity.closeProgressDialog();
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);

            hideSoftInput();

            switch (v.getId()) {
                case R.id.txvBuild:
                    mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                        @Override
                        public boolean onChanged(AreaInfo newBuild) {
                            // A newly picked building is committed only after its fee defaults
                            // load. A null result commits whatever the helper now holds without
                            // fetching and leaves the defaults map as it was.
                            if (newBuild != null) {
                                loadOtherFeeList(mBuildHelper.getBuildId());
                            } else {
                                mUiData.ServerId = mBuildHelper.getServerId();
                                mUiData.BuildId = mBuildHelper.getBuildId();
                                mUiData.BuildName = mBuildHelper.getBuildName();
                                mTxvBuild.setText(mUiData.BuildName);
                            }
                            return true;
                        }
                    });
                    break;
            }
        }
    };

    private void loadOtherFeeList(int buildId) {
        // Defaults are replaced only on success, so a failed fetch keeps the committed building's.
        mActivity.showProgressDialog("正在查询费用信息...");
        new AsyncTask<String, Void, String>() {
            // Results are collected into a private map so that mOtherFeeDefault is not written
            // from the background thread; they are copied over in onPostExecute.
            private final Map<Integer, Double> mFetched = new HashMap<Integer, Double>();

            @Override
            protected String doInBackground(String... params) {
                // A null return means success; any non-null string is an error message that is
                // shown as a toast.
                String ret = null;
                try {
                    HttpClient httpclient = new DefaultHttpClient();

                    HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
                            MetaDataHelper.getTimeout());
                    HttpConnectionParams.setSoTimeout(httpclient.getParams(),
                            MetaDataHelper.getTimeout());

                    HttpPost httppost = new HttpPost(MetaDataHelper.getBillServerAddress());

                    // Server time in milliseconds is multiplied by 1000 and a random 0 to 999 is
                    // added, so the last three digits vary per request; 1000 ms and a draw of 42
                    // give 1000042.
                    long stamp = (LoginHelper.getServerTime().getTime() * 1000L) + (new Random().nextInt(1000));
                    String jsonData = "{\"stamp\":\"" + stamp + "\", \"type\":\"2\", \"building_id\":\"" + params[0] + "\"}";
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("json", jsonData));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    saveUseLog("HttpPost", String.format("%s:%s", MetaDataHelper.getBillServerAddress(), jsonData));

                    HttpResponse response = httpclient.execute(httppost);
                    int responseCode = response.getStatusLine().getStatusCode();
                    saveUseLog("HttpPost", String.format("ResponseCode:%d", responseCode));
                    if (responseCode == HttpStatus.SC_OK) {
                        String result = EntityUtils.toString(response.getEntity());
                        result = result.trim();
                        try {
                            // An empty body leaves mFetched empty and ret null. That counts as
                            // success and clears the defaults.
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject otherFeeInfo = new JSONObject(result);
                                JSONArray names = otherFeeInfo.names();
                                int key;
                                double defTotal;
                                mFetched.clear();
                                // Each top-level name becomes an int key and its value a double,
                                // so a body of {"3":150.5} puts 3 → 150.5 into mFetched.
                                for (int i = 0; names != null && i < names.length(); i++) {
                                    key = names.optInt(i);
                                    defTotal = otherFeeInfo.optDouble(String.valueOf(key));
                                    mFetched.put(key, defTotal);
                                }
                            }
                        } catch (Exception e) {
                            L.e(getLogTag("loadOtherFeeList"), e);
                            ret = "获取费用信息失败，请稍后再试或联系客服";
                        }
                    } else {
                        ret = String.format("加载费用信息失败，错误码（%d）", responseCode);
                        L.e(getLogTag("loadOtherFeeList"), ret);
                    }
                } catch (SocketTimeoutException te) {
                    L.e(getLogTag("loadOtherFeeList"), te);
                    ret = "获取费用信息失败（错误码：408），请稍后再试或联系客服";
                } catch (Exception e) {
                    L.e(getLogTag("loadOtherFeeList"), e);
                    ret = "获取费用信息失败（错误码：601），请稍后再试或联系客服";
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                mActivity.closeProgressDialog();

                // This runs on the UI thread, so the defaults, the building and its label are
                // swapped in together. On failure only the toast is shown and the old selection
                // remains.
                if (TextUtils.isEmpty(result)) {
                    mOtherFeeDefault.clear();
                    mOtherFeeDefault.putAll(mFetched);
                    mUiData.ServerId = mBuildHelper.getServerId();
                    mUiData.BuildId = mBuildHelper.getBuildId();
                    mUiData.BuildName = mBuildHelper.getBuildName();
                    mTxvBuild.setText(mUiData.BuildName);
                } else {
                    mActivity.showToastDialog(result);
                }
            }
        }.execute(String.valueOf(buildId));
    }

    @Override
    public void show() {
        super.show();

        // Month rows are ready right away, before any building is known; clicks are refused until
        // a building is committed.
        loadBillList(false);

        mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
            @Override
            public void run() {
                // The hop to the UI thread is needed because loadOtherFeeList shows a progress
                // dialog and starts an AsyncTask, and both must happen there whichever thread runs
                // this callback.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadOtherFeeList(mBuildHelper.getBuildId());
                    }
                });
            }
        });
    }

    /**
     * Holds the building committed by a successful fee fetch or by a null picker result; month
     * clicks read it.
     */
    private static class UiData {
        public String ServerId;
        public int BuildId;
        public String BuildName;
    }
}
