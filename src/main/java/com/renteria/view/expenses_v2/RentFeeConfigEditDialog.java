/*
 * A dialog for editing the rent of each house in one building. When shown, it first settles which
 * building to use, loading it through BuildHouseHelper if mData is not yet valid. It then runs two
 * steps in order. loadRentConfigItem fetches the saved house-to-price map over HTTP into
 * _rentFeeConfig, and only if that succeeds, loadAllHouse queries the building's rooms and merges
 * each room with its saved price into the floor-grouped adapter. Edits set mIsChanged through
 * onAmountChanged, which makes closing the dialog ask for confirmation. The OK button posts every
 * price back and dismisses with result code -1.
 */
package com.renteria.view.expenses_v2;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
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
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the IAmountChanged callback down through both adapter levels, so a price edit
 * in any nested row ends up in onAmountChanged.
 */
public class RentFeeConfigEditDialog extends BaseTitleDialog implements View.OnClickListener, IAmountChanged {
    /**
     * Set by any edit. Cleared when the dialog is shown, after a save, and when the user confirms
     * leaving. onDismissing reads it.
     */
    private boolean mIsChanged;
    private RentFeeConfigEditAdapter _adapter;
    /**
     * Maps house id to saved price. loadRentConfigItem fills it and postHouses reads it, using 0
     * for a house with no saved price.
     */
    private SparseArray<Double> _rentFeeConfig;
    private BuildHouseHelper mBuildHelper;
    /**
     * Starts with a null ServerId and BuildId 0, so the first show takes the reload path. The
     * constructor's serverId and buildId are only used to pick which loaded building matches.
     */
    private BuildData mData;
    private String _serverId;
    private int _buildId;
    private TextView _txvBuild;
    private ListView _lsvItems;

    public RentFeeConfigEditDialog(BaseActivity activity, String serverId, int buildId) {
        super(activity, R.layout.v2_dialog_build_rent_config_edit);

        this.setTitle("修改房租");

        _adapter = new RentFeeConfigEditAdapter(mActivity, this);
        _rentFeeConfig = new SparseArray<Double>();
        mData = new BuildData();
        mBuildHelper = new BuildHouseHelper(mActivity, false);
        _serverId = serverId;
        _buildId = buildId;

        View layoutBuild = this.findViewById(R.id.layoutBuild);
        _txvBuild = (TextView) this.findViewById(R.id.txvBuild);
        _lsvItems = (ListView) this.findViewById(R.id.lsvItems);
        View btnOk = this.findViewById(R.id.btnOk);

        _lsvItems.setAdapter(_adapter);
        _lsvItems.setItemsCanFocus(true);

        layoutBuild.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onAmountChanged() {
        mIsChanged = true;
    }

    @Override
    public void show() {
        super.show();
        // Cleared after super.show so each showing starts with no unsaved edits.
        mIsChanged = false;

        // When a building is already known, for example on a later show, it skips reloading
        // through the helper and fetches prices directly.
        if (mData.isValid()) {
            loadRentConfigItem();
        } else {
            mBuildHelper.reloadBuild(false, new BuildHouseHelper.BuildLoad() {
                @Override
                public boolean onLoading(AreaInfo build) {
                    // Reports whether each loaded area is the building passed to the constructor.
                    return build.isSame(_serverId, _buildId);
                }

                @Override
                public void onLoaded() {
                    super.onLoaded();
                    mData.ServerId = mBuildHelper.getServerId();
                    mData.BuildId = mBuildHelper.getBuildId();
                    mData.BuildName = mBuildHelper.getBuildName();

                    // The label change is posted through runOnUiThread, so the view is updated on
                    // the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _txvBuild.setText(mData.BuildName);
                        }
                    });

                    // If no valid building came out of the load, it closes the progress dialog and
                    // no list is loaded.
                    if (mData.isValid()) {
                        loadRentConfigItem();
                    } else {
                        mActivity.closeProgressDialog();
                    }
                }
            });
        }


    }

    @Override
    public void onClick(View v) {
        this.saveUseLog("Click", v);
        try {
            switch (v.getId()) {
            case R.id.layoutBuild:
                // Choosing another building replaces mData, updates the label and reloads the
                // prices. A null choice leaves everything as it was.
                mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                    @Override
                    public boolean onChanged(AreaInfo newBuild) {
                        if (newBuild != null) {
                            mData.ServerId = newBuild.getServerId();
                            mData.BuildId = newBuild.getId();
                            mData.BuildName = newBuild.getName();
                            _txvBuild.setText(mData.BuildName);

                            if (mData.isValid()) {
                                loadRentConfigItem();
                            }
                        }
                        return true;
                    }
                });
                break;
            case R.id.btnOk:
                saveConfig();
                break;

            }
        } catch (Exception e) {
            L.e("onClick", e);
        }
    }

    @Override
    protected boolean onDismissing(int code, IntentData data) {
        if (mIsChanged) {
            showDismissedTip();
            return true;
        } else {
            return super.onDismissing(code, data);
        }
    }

    private void showDismissedTip() {
        new QuestionDialog(mActivity, "确定退出", "您修改的数据未保存，要退出吗",
                new QuestionDialog.ButtonStyle("退出", "取消")) {
            @Override
            protected void onDismissed(int code, IntentData data) {
                super.onDismissed(code, data);
                // Code -1 is treated as choosing to leave. mIsChanged is cleared before dismiss;
                // otherwise onDismissing would see the flag and show this tip again.
                if (code == -1) {
                    RentFeeConfigEditDialog.this.mIsChanged = false;
                    RentFeeConfigEditDialog.this.dismiss();
                }
            }
        }.show();
    }

    /**
     * Step one. It sends serviceId and buildingId, with the id as a string, and expects back a
     * JSON object whose keys are house ids and whose values are prices. For example,
     * {"101":1500,"102":1200.5} stores 101 as 1500.0 and 102 as 1200.5. A null or empty result
     * leaves the map as it is and still counts as success.
     */
    private void loadRentConfigItem() {
        mActivity.showProgressDialog("正在获取房租配置...");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String err = null;
                try {
                    JSONObject objData = new JSONObject();
                    try {
                        objData.put("serviceId", mData.ServerId);
                        objData.put("buildingId", String.valueOf(mData.BuildId));
                    } catch (Exception e) {
                        L.e("createJson", e);
                    }
                    String result = PrintServerHelper.getResponseResult(RentFeeConfigEditDialog.this,
                            "bill/GetBuildingRent/", objData.toString());
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject data = new JSONObject(result);
                        JSONArray names = data.names();
                        if (names != null) {
                            for (int index = 0; index < names.length(); index++) {
                                // optInt turns a numeric key string into an int. A key that is not
                                // numeric becomes 0.
                                int houseId = names.optInt(index);
                                _rentFeeConfig.put(houseId, data.optDouble(String.valueOf(houseId), 0F));
                            }
                        }
                    }
                } catch (Exception e) {
                    L.e("GetBuildingRent", e);
                    // A non-null return makes onPostExecute show this message and not continue.
                    err = String.format("获取房租配置失败，%s", e.getMessage());
                }
                return err;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mActivity.closeProgressDialog();
            }

            @Override
            protected void onPostExecute(String err) {
                if (TextUtils.isEmpty(err)) {
                    loadAllHouse();
                } else {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog(err);
                }
            }
        }.execute();
    }

    /**
     * Step two. It clears the adapter first so houses from an earlier building do not mix in. The
     * query works on per-server tables, so if guid2TableName(ServerId) gives S, it reads
     * RoomInfo@S joined with BuildingRoomInfo@S. It keeps rooms whose ContainerID is the building
     * id, and the SQL runs after the table check from makeExistsTableSql.
     */
    private void loadAllHouse() {
        _adapter.clear();
        _adapter.notifyDataSetChanged();

        mActivity.showProgressDialog("正在查询房间信息...");
        try {
            String serverName = DataTable.guid2TableName(mData.ServerId);
            String roomTable = String.format("RoomInfo@%s", serverName);
            String buildRoomTable = String.format("BuildingRoomInfo@%s", serverName);

            String existsTable = MAMsg0x00000011.makeExistsTableSql(buildRoomTable, roomTable);
            FormatBuilder select = new FormatBuilder(existsTable);
            select.append("BEGIN ");
            select.append("  SELECT R.Floor, R.nID HouseId,R.strFullName HouseName");
            select.append("  FROM %s R JOIN %s B ON B.ChildID = R.nid",
                    roomTable, buildRoomTable);
            select.append("  WHERE B.ContainerID = %d ", mData.BuildId);
            select.append("END");

            ConnectHelper.sendMessage(new MAMsg0x00000011(1, select.toString()) {
                @Override
                public boolean onCallbackByMsg(MessageBag backMsg) {
                    List<Object[]> rows = new ArrayList<Object[]>();
                    try {
                        // On an error reply, it closes the progress dialog and shows the server's
                        // description.
                        if (backMsg.isError()) {
                            mActivity.closeProgressDialog();
                            mActivity.showToastDialog("查询房间信息失败，%s！",
                                    backMsg.getResultDescribe(mData.ServerId));
                        } else {
                            DataTable dt = (DataTable) backMsg.getValue(1);
                            for (int index = 0; index < dt.count(); index++) {
                                DataTable.DataRow row = dt.getRow(index);

                                int floor = row.getInteger("Floor", 0);
                                int houseId = row.getInteger("HouseId", 0);
                                String houseName = row.get("HouseName");

                                // Rows with a missing or zero HouseId are skipped, because 0 is
                                // the default returned by getInteger.
                                if (houseId != 0) {
                                    rows.add(new Object[]{floor, houseId, houseName});
                                }
                            }

                            // Results may arrive over several messages. The progress dialog is
                            // closed only on the last one; until then the progress dialog is kept
                            // showing.
                            if (backMsg.isEnd()) {
                                postHouses(rows, true);
                            } else {
                                postHouses(rows, false);
                                mActivity.showProgressDialog("正在查询房间信息...");
                            }
                        }
                    } catch (Exception e) {
                        L.e(RentFeeConfigEditDialog.this.getLogTag("loadHouse"), e);

                        // If parsing fails partway, the rows collected so far are still posted
                        // with finished set to true, so the progress dialog closes.
                        postHouses(rows, true);
                    }

                    return true;
                }
            });

        } catch (Exception e) {
            L.e("loadAllHouse", e);
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("查询查询房间信息失败，%s！",
                    L.getMessage(e));
        }
    }

    /**
     * Runs on the UI thread because it changes the adapter's backing list and then notifies it.
     * Each row holds floor, houseId and name, and is added with its saved price or 0.0. For
     * example, [2, 205, name] with 205 saved at 900.0 joins the floor 2 group at 900.0. The
     * progress dialog closes only when finished is true.
     */
    private void postHouses(final List<Object[]> rows, final boolean finished) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Object[] r : rows) {
                    int houseId = (Integer) r[1];
                    _adapter.addItem((Integer) r[0], houseId, (String) r[2], _rentFeeConfig.get(houseId, 0D));
                }
                _adapter.notifyDataSetChanged();
                if (finished) {
                    mActivity.closeProgressDialog();
                }
            }
        });
    }

    private void saveConfig() {
        // Without a valid building, it stops here and shows a hint.
        if (!mData.isValid()) {
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("请先选择楼栋");
            return;
        }

        mActivity.showProgressDialog("正在保存房租配置...");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String err = null;
                try {
                    JSONObject objData = new JSONObject();
                    try {
                        JSONObject obj = new JSONObject();
                        // Goes through every floor group and every house, and reads the price from
                        // the shared CustomFeeInfo objects the rows were bound to. For example,
                        // house 101 at 1500 and house 205 at 900 give rent
                        // {"101":1500.0,"205":900.0}.
                        for (int index = 0; index < _adapter.getCount(); index++) {
                            RentFeeConfigItem it = _adapter.getItem(index);
                            int[] houses = it.getHouseId();
                            for (int houseId : houses) {
                                obj.put(String.valueOf(houseId), it.getItem(houseId).getPrice());
                            }
                        }

                        objData.put("serviceId", mData.ServerId);
                        objData.put("buildingId", String.valueOf(mData.BuildId));
                        objData.put("rent", obj);

                    } catch (Exception e) {
                        L.e("createJson", e);
                    }

                    // The response content is ignored and only an exception counts as a failure.
                    // mIsChanged is cleared here so the dismiss that follows does not show the
                    // exit confirmation.
                    PrintServerHelper.getResponseResult(RentFeeConfigEditDialog.this,
                            "bill/SetBuildingRent/", objData.toString());
                    mIsChanged = false;
                } catch (Exception e) {
                    L.e("SetBuildingFee", e);
                    err = String.format("保存房租配置失败，%s", e.getMessage());
                }
                return err;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mActivity.closeProgressDialog();
            }

            @Override
            protected void onPostExecute(String err) {
                mActivity.closeProgressDialog();
                if (TextUtils.isEmpty(err)) {
                    // A successful save sets result code -1 and then closes the dialog.
                    RentFeeConfigEditDialog.this.setResultCode(-1);
                    RentFeeConfigEditDialog.this.dismiss();
                } else {
                    mActivity.showToastDialog(err);
                }
            }
        }.execute();
    }

    /**
     * The selected building. It is valid only when ServerId is not empty and BuildId is positive.
     */
    private static class BuildData {
        public String ServerId;
        public int BuildId;
        public String BuildName;


        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId)
                    && BuildId > 0;
        }

        public void clear() {
            ServerId = null;
            BuildId = 0;
            BuildName = null;
        }
    }
}
