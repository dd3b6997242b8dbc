/*
 * Shows the rooms of one building with their tenant counts, and lets the user open a card for a
 * tapped room. The building comes from BuildHouseHelper when the dialog is shown, or from the menu
 * behind the building name. Each valid choice calls syncAndLoadRecord, which syncs rooms, then
 * syncs tenants, then runs a room query. The query rows are gathered across reply bags and handed
 * to the adapter on the UI thread. Every step reads the shared mBuild. Tapping a room first checks
 * the lock configuration and then opens the card dialog. A successful card operation reloads the
 * list.
 */
package com.renteria.view.build_v2;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.LowBuildingConfig;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001C;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.customview.TipListView;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.card_v2.OpenCardFromLandlord_1;
import com.renteria.view.card_v2.OpenCardInfo;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

public class BuildHouseListDialog extends BaseTitleDialog {
    private TextView mTxvBuild;
    private TipListView mLsvResult;
    private TextView mTxvTip;
    private BuildData mBuild;
    private BuildHouseHelper mBuildHelper;
    private BuildHouseListAdapter mAdapter;

    public BuildHouseListDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_build_house_list);
        setTitle(getString(R.string.build_build_house));
        setTitleSubmitVisibily(View.VISIBLE);

        this.mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        this.mLsvResult = (TipListView) findViewById(R.id.lsvResult);
        this.mTxvTip = (TextView) findViewById(R.id.txvTip);

        mTxvBuild.setOnClickListener(this.mOnClick);
        // The refresh label sits inside the title submit button, and tapping that button syncs
        // again.
        mBtnTitleSubmit.addView(this.createRefreshView());
        mBtnTitleSubmit.setOnClickListener(this.mOnClick);
        this.mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BuildHouseListAdapter.BuildHouseRecord record = mAdapter.getItem(position);
                // A row with no record is only logged.
                if (record != null) {
                    final OpenCardInfo mInfo = new OpenCardInfo();
                    mInfo.ServerId = record.ServerId;
                    mInfo.BuildId = record.BuildId;
                    mInfo.BuildName = record.BuildName;
                    mInfo.HouseId = record.HouseId;
                    saveUseLog("Click", mInfo.BuildName);
                    // The Runnable runs on the UI thread once the lock configuration has arrived.
                    // It closes the progress dialog that checkDeviceIsValid opened.
                    checkDeviceIsValid(mInfo, record.ServerId, record.BuildId, new Runnable() {
                        @Override
                        public void run() {
                            mActivity.closeProgressDialog();
                            OpenCardFromLandlord_1 dialog = new OpenCardFromLandlord_1(mActivity, mInfo) {
                                @Override
                                protected void onDismissed(int resultCode, IntentData resultData) {
                                    super.onDismissed(resultCode, resultData);
                                    // The list is reloaded only when the card dialog returns
                                    // RESULT_OK and the current building is still valid. A
                                    // cancelled dialog leaves the list as it is.
                                    if (resultCode == Activity.RESULT_OK && mBuild.isValid()) {
                                        syncAndLoadRecord();
                                    }
                                }
                            };
                            dialog.show();
                        }
                    });
                } else
                    saveUseLog("Click", view);
            }
        });
        this.mBuild = new BuildData();
        this.mBuildHelper = new BuildHouseHelper(this.mActivity, false);
        this.mAdapter = new BuildHouseListAdapter(this.mActivity);
        this.mLsvResult.setAdapter(this.mAdapter);
    }

    @Override
    public void show() {
        super.show();
        // The callback copies the helper's current building into mBuild. The label update is
        // posted to the UI thread because views must be changed there. If the building is invalid,
        // the progress dialog is closed and nothing is synced.
        this.mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
            @Override
            public void run() {
                mBuild.ServerId = mBuildHelper.getServerId();
                mBuild.BuildId = mBuildHelper.getBuildId();
                mBuild.BuildName = mBuildHelper.getBuildName();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTxvBuild.setText(mBuild.BuildName);
                    }
                });

                if (mBuild.isValid())
                    syncAndLoadRecord();
                else
                    mActivity.closeProgressDialog();
            }
        });
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            // Any exception on the click path is logged, not thrown.
            try {
                switch (v.getId()) {
                    case R.id.txvBuild:
                        mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                            @Override
                            public boolean onChanged(AreaInfo newBuild) {
                                // A null choice leaves mBuild unchanged. The listener returns true
                                // in both cases.
                                if (newBuild != null) {
                                    mBuild.ServerId = newBuild.getServerId();
                                    mBuild.BuildId = newBuild.getId();
                                    mBuild.BuildName = newBuild.getName();
                                    mTxvBuild.setText(mBuild.BuildName);
                                    if (mBuild.isValid()) syncAndLoadRecord();
                                }
                                return true;
                            }
                        });
                        break;

                    case R.id.btnTitleSubmit:
                        if (mBuild.isValid()) syncAndLoadRecord();
                        break;
                }
            } catch (Exception e) {
                L.e("OpenDoorRecord.onClick", e);
            }
        }
    };

    private TextView createRefreshView() {
        TextView txvRefresh = new TextView(mActivity);
        txvRefresh.setText("刷新");
        txvRefresh.setTextSize(18);
        txvRefresh.setTextColor(getResources().getColor(R.color.white));
        txvRefresh.setGravity(Gravity.CENTER);
        return txvRefresh;
    }

    /**
     * The tenant sync is sent only from the room sync callback, and the room query runs only when
     * a tenant reply is marked as the end. For example, if there are three tenant bags, the first
     * two only refresh the progress text and the third starts reloadVacantHouseRecord.
     */
    private void syncAndLoadRecord() {
        mActivity.showProgressDialog("正在同步房间信息...");
        ConnectHelper.sendMessage(new MAMsg0x00000023(mBuild.ServerId, mBuild.BuildId) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                mActivity.showProgressDialog("正在同步租客信息...");
                ConnectHelper.sendMessage(new MAMsg0x0000001C(mBuild.ServerId, mBuild.BuildId) {
                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag) {
                        if (backBag.isEnd())
                            reloadVacantHouseRecord();
                        else
                            mActivity.showProgressDialog("正在同步租客信息...");
                        return true;
                    }
                });
                return true;
            }
        });
    }

    private void reloadVacantHouseRecord() {
        mActivity.showProgressDialog("正在获取房间信息...");
        L.d("BuildId", "BuildId-->" + mBuild.BuildId + "  ServerId-->" + mBuild.ServerId);
        // The table name comes from the server id and is put after @ in each table reference.
        String tableName = DataTable.guid2TableName(mBuild.ServerId);
        FormatBuilder sql = new FormatBuilder();
        // The LEFT JOIN with COUNT(PR.UserID) keeps rooms that have no matching personnel rows,
        // and gives them a Population of 0. GROUP BY yields one row per room. The column order
        // matches indexes 0 to 3 as read below.
        sql.append("SELECT RI.nID HouseId,RI.strFullName HouseName,RI.Floor FloorNo,COUNT(PR.UserID) Population");
        sql.append("  FROM RoomInfo@%s RI", tableName);
        sql.append("  JOIN BuildingRoomInfo@%s BR ON BR.ChildEntityID = 66 AND BR.ChildID = RI.nID", tableName);
        sql.append("  LEFT JOIN PersonnelRoomInfo@%s PR ON BR.ContainerEntityID = 65 AND PR.BuildingID = BR.ContainerID AND PR.RoomID = RI.nID", tableName);
        sql.append("  WHERE BR.ContainerID = %d", mBuild.BuildId);
        sql.append("  GROUP BY RI.nID,RI.strFullName,RI.Floor");
        ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {

            // This list belongs to this message instance, so rows from successive reply bags add
            // up until the end bag arrives.
            private List<BuildHouseListAdapter.BuildHouseRecord> mRecords = new ArrayList<>();

            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // On error, a toast is shown and the progress dialog is closed. Rows gathered from
                // earlier bags are never shown.
                if (backBag.isError()) {
                    mActivity.showToastDialog("获取房间信息失败，%s！", backBag.getResultDescribe(mBuild.ServerId));
                    mActivity.closeProgressDialog();
                } else {
                    DataTable dt = (DataTable) backBag.getValue(1);
                    int count = dt.count();
                    for (int i = 0; i < count; i++) {
                        DataTable.DataRow row = dt.getRow(i);
                        // Missing numbers default to 0. The building name comes from mBuild, not
                        // from the query.
                        int houseId = row.getInteger(0, 0);
                        String houseName = row.get(1);
                        int floorNo = row.getInteger(2, 0);
                        int population = row.getInteger(3, 0);
                        BuildHouseListAdapter.BuildHouseRecord newRecord = new BuildHouseListAdapter.BuildHouseRecord(mBuild.BuildName, houseName, population);
                        newRecord.ServerId = mBuild.ServerId;
                        newRecord.BuildId = mBuild.BuildId;
                        newRecord.FloorNo = floorNo;
                        newRecord.HouseId = houseId;
                        mRecords.add(newRecord);
                    }
                    // Only the end bag passes the records on. The list is copied to an array for
                    // the varargs call.
                    if (backBag.isEnd()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BuildHouseListAdapter.BuildHouseRecord[] recordArr = new BuildHouseListAdapter.BuildHouseRecord[mRecords.size()];
                                mRecords.toArray(recordArr);
                                refreshRecordToUi(recordArr);
                            }
                        });
                    } else
                        mActivity.showProgressDialog("正在获取房间信息...");
                }
                return true;
            }
        });
    }

    /**
     * The adapter list is cleared, filled and sorted in onPostExecute, and the list view is then
     * notified. An empty or null input leaves the list empty.
     */
    private void refreshRecordToUi(final BuildHouseListAdapter.BuildHouseRecord... records) {
        // The adapter is only touched in onPostExecute, which runs on the UI thread.
        new AsyncTask<BuildHouseListAdapter.BuildHouseRecord, Void, Void>() {

            @Override
            protected Void doInBackground(BuildHouseListAdapter.BuildHouseRecord... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mAdapter.clear();
                if (records != null && records.length > 0) {
                    for (BuildHouseListAdapter.BuildHouseRecord record : records) {
                        mAdapter.addItem(record);
                    }
                    mAdapter.sort();
                }
                mAdapter.notifyDataSetChanged();
                int count = mAdapter.getCount();
                // When there are no rooms, the tip is hidden. Otherwise the count is wrapped by
                // HtmlHelper and shown as HTML.
                if (count <= 0)
                    mTxvTip.setVisibility(View.GONE);
                else {
                    String tip = String.format("● 共查询到“%s”间房间。", HtmlHelper.getStressTip(count));
                    mTxvTip.setText(Html.fromHtml(tip));
                    mTxvTip.setVisibility(View.VISIBLE);
                }
                mActivity.closeProgressDialog();
            }
        }.execute(records);
    }

    private void checkDeviceIsValid(final OpenCardInfo mInfo, final String serverId, final int buildId, final Runnable callback) {
        mActivity.showProgressDialog("正在检测门锁状态...");
        // On error, the progress dialog is closed and the server's description is shown. On
        // success, any-main-card is set only when the configuration exists and its card limit mode
        // is 1. The callback then runs on the UI thread and closes the progress dialog itself.
        // With a null callback, the dialog is closed here.
        ConnectHelper.sendMessage(new MAMsg0x0000000A(serverId, buildId, false) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog(backBag.getResultDescribe(serverId));
                } else {
                    LowBuildingConfig config = (LowBuildingConfig) backBag.getValue(1);
                    mInfo.setAnyMainCard(config != null && config.getCardLimitMode() == 1);
                    if (callback != null)
                        mActivity.runOnUiThread(callback);
                    else
                        mActivity.closeProgressDialog();
                }
                return true;
            }
        });
    }

    /**
     * Holds the current building. It is set from the helper in show, or from the building menu.
     */
    private class BuildData {
        public String ServerId;
        public int BuildId;
        public String BuildName;

        /**
         * A BuildId of 0 or an empty ServerId makes the building invalid, and callers then skip
         * syncing.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(this.ServerId) && this.BuildId > 0;
        }
    }
}
