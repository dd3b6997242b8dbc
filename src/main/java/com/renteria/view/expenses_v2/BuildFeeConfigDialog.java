/*
 * Shows and edits one building's monthly fee settings in a dialog with two tabs: custom fees such
 * as water and electricity, and per-house rent. The chosen building is kept in mData, which
 * BuildHouseHelper fills on first show or when the user picks another building; every load checks
 * it first. Custom fees come from the "bill/GetBuildingFee/" request. Rent takes three steps in
 * order: "bill/GetBuildingRent/" fills _rentFeeConfig, then a room query runs through
 * ConnectHelper, then postHouses joins each room with its rent on the UI thread. Edits happen in
 * separate edit dialogs, and the matching list reloads when one returns RESULT_OK.
 */
package com.renteria.view.expenses_v2;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selected building plus the adapters and views of both tabs; the whole state lives only
 * as long as this dialog instance.
 */
public class BuildFeeConfigDialog extends BaseTitleDialog implements View.OnClickListener {
    private BuildHouseHelper mBuildHelper;
    private BuildData mData;

    private TextView _txvBuild;
    private Button _btnOther, _btnRent;
    private View _layoutRoot, _layoutOther, _layoutRent;
    private CustomFeeConfigAdapter _otherAdapter;
    private ListView _lsvOther, _lsvRent;
    private RentFeeConfigAdapter _rentAdapter;
    /**
     * Maps house id to monthly rent, filled by the rent request before the room list is built;
     * houses with no entry show 0.
     */
    private SparseArray<Double> _rentFeeConfig;

    /**
     * Creates both adapters empty and sends every clickable view to onClick; no data is loaded
     * until show() is called.
     */
    public BuildFeeConfigDialog(BaseActivity activity) {
        super(activity, R.layout.v2_dialog_build_fee_config);
        setTitle("每月费用设置");

        mData = new BuildData();
        mBuildHelper = new BuildHouseHelper(mActivity, false);

        _otherAdapter = new CustomFeeConfigAdapter(mActivity);
        _rentAdapter = new RentFeeConfigAdapter(mActivity, null);
        _rentFeeConfig = new SparseArray<Double>();

        View layoutBuild = findViewById(R.id.layoutBuild);
        _layoutRoot = findViewById(R.id.layoutRoot);
        _txvBuild = findViewById(R.id.txvBuild);
        _btnOther = findViewById(R.id.btnOther);
        _btnRent = findViewById(R.id.btnRent);
        _layoutOther = findViewById(R.id.layoutOther);
        _layoutRent = findViewById(R.id.layoutRent);
        _lsvOther = findViewById(R.id.lsvOther);
        _lsvRent = findViewById(R.id.lsvRent);

        View btnChgConfig = findViewById(R.id.btnChgConfig);
        View btnChgRent = findViewById(R.id.btnChgRent);

        layoutBuild.setOnClickListener(this);
        _btnOther.setOnClickListener(this);
        _btnRent.setOnClickListener(this);
        btnChgConfig.setOnClickListener(this);
        btnChgRent.setOnClickListener(this);

        _lsvOther.setAdapter(_otherAdapter);
        _lsvRent.setAdapter(_rentAdapter);
    }

    @Override
    public void show() {
        super.show();

        showTabPage(true);

        // With a building already set, the fee list loads at once; otherwise the helper first
        // picks the building to display.
        if (mData.isValid()) {
            loadOtherFeeItem();
        } else {
            // The callback may run off the UI thread, so only the plain fields are copied here and
            // all view work is posted to the UI thread below.
            mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
                @Override
                public void run() {
                    mData.ServerId = mBuildHelper.getServerId();
                    mData.BuildId = mBuildHelper.getBuildId();
                    mData.BuildName = mBuildHelper.getBuildName();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _txvBuild.setText(mData.BuildName);
                            if (mData.isValid()) {
                                loadOtherFeeItem();
                            } else {
                                mActivity.closeProgressDialog();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Logs the click before any handling.
        saveUseLog("Click", v);
        try {
            switch (v.getId()) {
                case R.id.layoutBuild:
                    mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                        @Override
                        public boolean onChanged(AreaInfo newBuild) {
                            // A null selection leaves the current building and lists unchanged.
                            if (newBuild != null) {
                                mData.ServerId = newBuild.getServerId();
                                mData.BuildId = newBuild.getId();
                                mData.BuildName = newBuild.getName();

                                _txvBuild.setText(mData.BuildName);
                                // The selected state set by showTabPage tells which tab is open,
                                // so only that tab's list is reloaded for the new building.
                                if (_btnOther.isSelected()) { // 切换水电费配置
                                    loadOtherFeeItem();
                                } else { // 切换房租配置
                                    loadRentFeeItem();
                                }
                            }
                            return true;
                        }
                    });
                    break;
                case R.id.btnOther:
                    // Switching happens only when the target page is hidden, so tapping the tab
                    // that is already open does not trigger a reload.
                    if (_layoutOther.getVisibility() != View.VISIBLE) {
                        showTabPage(true);
                    }
                    break;
                case R.id.btnRent:
                    if (_layoutRent.getVisibility() != View.VISIBLE) {
                        showTabPage(false);
                    }
                    break;
                case R.id.btnChgConfig:
                    // Without a server id and a positive building id there is nothing to edit, so
                    // the user is asked to pick a building first.
                    if (!mData.isValid()) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("请先选择楼栋");
                    } else {
                        // The edit dialog gets the same server and building ids; only a RESULT_OK
                        // dismissal refreshes the list, and a cancel keeps the current rows.
                        new BuildFeeConfigEditDialog(mActivity, mData.ServerId, mData.BuildId) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                if (resultCode == Activity.RESULT_OK) {
                                    loadOtherFeeItem();
                                }
                            }
                        }.show();
                    }
                    break;
                case R.id.btnChgRent:
                    if (!mData.isValid()) {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("请先选择楼栋");
                    } else {
                        new RentFeeConfigEditDialog(mActivity, mData.ServerId, mData.BuildId) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                if (resultCode == Activity.RESULT_OK) {
                                    loadRentFeeItem();
                                }
                            }
                        }.show();
                    }
                    break;
            }
        } catch (Exception ex) {
            L.e("OpenDoorRecord.onClick", ex);
        }
    }

    private void loadOtherFeeItem() {
        if (mData.isValid()) {
            // The old rows are cleared right away, so another building's fees never show while the
            // request is running.
            _otherAdapter.clear();
            _otherAdapter.notifyDataSetChanged();
            mActivity.showProgressDialog("正在获取水电杂费配置...");

            new AsyncTask<Void, Void, String>() {
                // Each task has its own list, filled on the worker thread and copied to the
                // adapter only after the task ends.
                private final List<CustomFeeInfo> mItems = new ArrayList<CustomFeeInfo>();

                private void showItems() {
                    _otherAdapter.clear();
                    synchronized (mItems) {
                        for (CustomFeeInfo item : mItems) {
                            _otherAdapter.addItem(item);
                        }
                    }
                    _otherAdapter.notifyDataSetChanged();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The root layout may start hidden; the first load makes it visible.
                    if (_layoutRoot.getVisibility() != View.VISIBLE) {
                        _layoutRoot.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            // If building the JSON fails, the error is only logged and the request
                            // still goes out with whatever fields were set.
                            jsonObj.put("serviceId", mData.ServerId);
                            jsonObj.put("buildingId", String.valueOf(mData.BuildId));
                        } catch (Exception ex) {
                            L.e("createJson", ex);
                        }
                        // The reply is expected to be JSON array text with one object per fee
                        // item; an empty reply leaves the list empty with no error message.
                        String result = PrintServerHelper.getResponseResult(BuildFeeConfigDialog.this, "bill/GetBuildingFee/", jsonObj.toString());
                        if (!TextUtils.isEmpty(result)) {
                            JSONArray jsonArr = new JSONArray(result);
                            for (int index = 0; index < jsonArr.length(); index++) {
                                JSONObject jsonObject = jsonArr.optJSONObject(index);
                                if (jsonObject != null) {
                                    // Items are collected on the worker thread. They reach the
                                    // adapter only in onPostExecute or onCancelled, both of
                                    // which run on the UI thread.
                                    synchronized (mItems) {
                                        mItems.add(new CustomFeeInfo(jsonObject));
                                    }
                                }
                            }
                        }
                        // Null means success; any non-null string is an error text that
                        // onPostExecute shows to the user.
                        return null;
                    } catch (Exception ex) {
                        L.e("GetBuildingFee", ex);
                        // Example: a JSON parse error with message "X" returns "获取水电杂费配置失败，X", so
                        // the message reaches the user as a toast.
                        return String.format("获取水电杂费配置失败，%s", ex.getMessage());
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A cancelled task still shows the items gathered so far and closes the
                    // progress dialog.
                    showItems();
                    mActivity.closeProgressDialog();
                }

                @Override
                protected void onPostExecute(String result) {
                    // 更新显示列表
                    showItems();
                    mActivity.closeProgressDialog();
                    // Items are shown even on failure, so a reply that breaks partway still lists
                    // the objects parsed before the error.
                    if (!TextUtils.isEmpty(result)) {
                        mActivity.showToastDialog(result);
                    }
                }
            }.execute();
        }
    }

    private void loadRentFeeItem() {
        if (mData.isValid()) {
            // The old building's rents are dropped before the fetch, so they cannot be given to
            // rooms of the new building.
            _rentFeeConfig.clear();
            mActivity.showProgressDialog("正在获取房租配置...");

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("serviceId", mData.ServerId);
                            jsonObj.put("buildingId", String.valueOf(mData.BuildId));
                        } catch (Exception ex) {
                            L.e("createJson", ex);
                        }
                        String result = PrintServerHelper.getResponseResult(BuildFeeConfigDialog.this, "bill/GetBuildingRent/", jsonObj.toString());
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject jsonObject = new JSONObject(result);
                            // The reply is one JSON object keyed by house id; for example
                            // {"12":1500.5} stores rent 1500.5 for house 12.
                            JSONArray names = jsonObject.names();
                            if (names != null) {
                                for (int index = 0; index < names.length(); index++) {
                                    // Keys are strings; optInt turns "12" into 12, and a key that
                                    // is not a number becomes 0.
                                    int houseId = names.optInt(index);
                                    // A missing or non-numeric rent value is stored as 0.
                                    _rentFeeConfig.put(houseId, jsonObject.optDouble(String.valueOf(houseId), 0));
                                }
                            }
                        }
                        return null;
                    } catch (Exception ex) {
                        L.e("GetBuildingRent", ex);
                        return String.format("获取房租配置失败，%s", ex.getMessage());
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A cancel only closes the progress dialog, and no room query is sent.
                    mActivity.closeProgressDialog();
                }

                @Override
                protected void onPostExecute(String result) {
                    // On success the progress dialog stays open and the chain moves on to the room
                    // query, which must run after _rentFeeConfig is filled.
                    if (TextUtils.isEmpty(result)) {
                        loadAllHouse();
                    } else {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog(result);
                    }
                }
            }.execute();
        }
    }

    /**
     * Each row must be {floor Integer, house id Integer, name String}, matching the casts below;
     * the rows are appended to an adapter already cleared by loadAllHouse.
     */
    private void postHouses(final List<Object[]> rows) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Object[] r : rows) {
                    int houseId = (Integer) r[1];
                    // Houses with no configured rent get 0.
                    _rentAdapter.addItem((Integer) r[0], houseId, (String) r[2], _rentFeeConfig.get(houseId, 0d));
                }
                _rentAdapter.notifyDataSetChanged();
                // The progress dialog closes only here, after the whole room list is shown.
                mActivity.closeProgressDialog();
            }
        });
    }

    private void loadAllHouse() {
        _rentAdapter.clear();
        _rentAdapter.notifyDataSetChanged();
        mActivity.showProgressDialog("正在查询房间信息...");
        String sql;
        try {
            // Table names carry a suffix derived from the server id, so each server's rooms sit in
            // their own tables.
            String serverGuid = DataTable.guid2TableName(mData.ServerId);
            String rTable = String.format("RoomInfo@%s", serverGuid);
            String bTable = String.format("BuildingRoomInfo@%s", serverGuid);

            // The builder starts from the text makeExistsTableSql returns for the two tables, and
            // the BEGIN ... END query is appended to it.
            sql = MAMsg0x00000011.makeExistsTableSql(bTable, rTable);

            FormatBuilder builder = new FormatBuilder(sql);
            builder.append("BEGIN ");
            builder.append("  SELECT R.Floor, R.nID HouseId,R.strFullName HouseName");
            // Rooms are joined to the building link table by room id, and the WHERE clause keeps
            // only rooms whose container is the selected building.
            builder.append("  FROM %s R JOIN %s B ON B.ChildID = R.nid", rTable, bTable);
            builder.append("  WHERE B.ContainerID = %d ", mData.BuildId);
            builder.append("END");

            sql = builder.toString();
            // The query goes out as a message; the reply may come in several parts, each delivered
            // through onCallbackByMsg.
            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql) {
                // The rooms of every part; they reach the adapter on the UI thread.
                private final List<Object[]> mRows = new ArrayList<Object[]>();

                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    try {
                        if (backBag.isError()) {
                            mActivity.closeProgressDialog();
                            // A server-side error closes the progress dialog and shows the
                            // server's description of the result.
                            mActivity.showToastDialog("查询房间信息失败，%s！", backBag.getResultDescribe(mData.ServerId));
                        } else {
                            DataTable dt = (DataTable) backBag.getValue(1);
                            for (int index = 0; index < dt.count(); index++) {
                                DataTable.DataRow row = dt.getRow(index);
                                int floorNo = row.getInteger("Floor", 0);
                                int houseId = row.getInteger("HouseId", 0);
                                String houseName = row.get("HouseName");
                                // Rows with no house id read as 0 and are skipped, so they never
                                // reach the rent list.
                                if (houseId != 0) {
                                    mRows.add(new Object[]{floorNo, houseId, houseName});
                                }
                            }
                            // Rows pile up in mRows over all parts; only the last part posts them,
                            // and earlier parts show the progress dialog again.
                            if (backBag.isEnd()) {
                                // The message callback is not on the UI thread, so the rooms are
                                // added there.
                                postHouses(mRows);
                            } else {
                                mActivity.showProgressDialog("正在查询房间信息...");
                            }
                        }
                    } catch (Exception ex) {
                        L.e(BuildFeeConfigDialog.this.getLogTag("loadHouse"), ex);
                        // On a parsing failure the rows gathered so far are still posted, which
                        // also closes the progress dialog.
                        postHouses(mRows);
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
            L.e("loadAllHouse", ex);
            mActivity.closeProgressDialog();
            // The send failed before any reply, so the dialog is closed here and the exception
            // message is shown.
            mActivity.showToastDialog("查询查询房间信息失败，%s！", L.getMessage(ex));
        }
    }

    /**
     * Keeps the two tabs exclusive: one button selected, one page visible, and each switch reloads
     * the data of the page it opens.
     */
    private void showTabPage(boolean showOther) {
        if (showOther) { // show other
            _btnRent.setSelected(false);
            _layoutRent.setVisibility(View.GONE);
            _btnOther.setSelected(true);
            _layoutOther.setVisibility(View.VISIBLE);
            loadOtherFeeItem();
        } else { // show rent
            _btnOther.setSelected(false);
            _layoutOther.setVisibility(View.GONE);
            _btnRent.setSelected(true);
            _layoutRent.setVisibility(View.VISIBLE);
            loadRentFeeItem();
        }
    }

    /*************************************************************
     * 私有小类
     *************************************************************/
    private static class BuildData {
        /**
         * A usable building needs a non-empty server id and a BuildId above 0, as checked by
         * isValid; clear() resets the fields to that unusable state.
         */
        public String ServerId;
        public int BuildId;
        public String BuildName;

        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId) && BuildId > 0;
        }

        public void clear() {
            ServerId = null;
            BuildId = 0;
            BuildName = null;
        }
    }
}
