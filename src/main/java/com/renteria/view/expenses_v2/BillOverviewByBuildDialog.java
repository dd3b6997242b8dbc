/*
 * Shows one building's room bills for a chosen month, split into an unpaid list, a paid list and a
 * list of rooms with no occupants. show() and every month change call reloadHouseBillInfo, which
 * fetches the month's bills in the background into mBills, keyed by house id. It then calls
 * loadRecord, which queries every room with its occupant count and sorts each room into an
 * adapter, taking matched bills out of mBills. updateAdapter runs last on the UI thread: it moves
 * leftover bills into the paid list and refreshes the counts. Clicking an unpaid room creates a
 * bill for it and reloads once the follow-up dialogs close.
 */
package com.renteria.view.expenses_v2;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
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
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话框：按楼栋查看账单信息
 */
public class BillOverviewByBuildDialog extends BaseTitleDialog implements View.OnClickListener {

    /**
     * Device address fetched by the first reload that finds it empty. It is written on a
     * background thread and handed to every HouseBillDetailViewDialog, so it can still be null if
     * a paid row is clicked before any fetch succeeds.
     */
    private String _printAddress;
    /**
     * Month bills keyed by house id. loadRecord removes each bill whose room it matches, and
     * updateAdapter drains the rest, so the map is empty after every completed load.
     */
    private SparseArray<HouseBillInfo> mBills;
    private UnpaidHouseAdapter mUnpaidAdapter;
    private PaidHouseAdapter mPaidAdapter;
    private EmptyHouseAdapter mEmptyAdapter;
    private View mScvUnpaidResult;
    private ListView mLsvPaidResult, mLsvUnpaidResult;
    private View mLayoutEmpty;
    private ListView mLsvEmptyResult;
    private Button mBtnUnpaid, mBtnPaid;
    private TextView mTxvDate;
    /**
     * Query state read by both the UI thread and the AsyncTask background methods; month is 1 to
     * 12, not zero-based.
     */
    private UiData mUiData = new UiData();

    public BillOverviewByBuildDialog(BaseActivity activity, String serverId, int buildId, String buildName) {
        super(activity, R.layout.v2_dialog_house_bill_list);
        // Date.getYear() counts from 1900 and getMonth() is zero-based, so the starting month
        // comes from server time by adding 1900 and 1; getMonth() of 0 becomes month 1.
        Date curDate = LoginHelper.getServerTime();
        setTitle(String.format("%s账单", buildName));
        mUiData.mServerId = serverId;
        mUiData.mBuildId = buildId;
        mUiData.mBuildName = buildName;
        mUiData.mYear = curDate.getYear() + 1900;
        mUiData.mMonth = curDate.getMonth() + 1;
        View txvPrev, txvNext, btnDate;
        txvPrev = findViewById(R.id.txvPrev);
        txvNext = findViewById(R.id.txvNext);
        btnDate = findViewById(R.id.btnDate);
        mTxvDate = (TextView) findViewById(R.id.txvDate);
        mScvUnpaidResult = findViewById(R.id.scvUnpaidResult);
        mLsvPaidResult = (ListView) findViewById(R.id.lsvPaidResult);
        mLsvUnpaidResult = (ListView) findViewById(R.id.lsvUnpaidResult);
        mLayoutEmpty = findViewById(R.id.layoutEmpty);
        mLsvEmptyResult = (ListView) findViewById(R.id.lsvEmptyResult);
        mBtnUnpaid = (Button) findViewById(R.id.btnUnpaid);
        mBtnPaid = (Button) findViewById(R.id.btnPaid);
        // 初始化数据
        mBills = new SparseArray<>();
        // A click on an unpaid room logs it and starts bill creation for that room in the
        // currently selected month.
        mUnpaidAdapter = new UnpaidHouseAdapter(mActivity) {
            @Override
            public void onItemClick(int houseId, String houseName) {
                BillOverviewByBuildDialog.this.saveUseLog("Click", houseName);
                showEditBillInfo(houseId, houseName);
            }
        };
        // A click on a paid row opens the existing bill's detail view with whatever print address
        // has been fetched so far.
        mPaidAdapter = new PaidHouseAdapter(mActivity) {
            @Override
            public void onItemClick(HouseBillInfo billInfo) {
                BillOverviewByBuildDialog.this.saveUseLog("Click", billInfo.HouseName);
                new HouseBillDetailViewDialog(BillOverviewByBuildDialog.this.mActivity, billInfo,
                        BillOverviewByBuildDialog.this._printAddress).show();
            }
        };
        mEmptyAdapter = new EmptyHouseAdapter(mActivity);
        txvPrev.setOnClickListener(this);
        txvNext.setOnClickListener(this);
        btnDate.setOnClickListener(this);
        mBtnUnpaid.setOnClickListener(this);
        mBtnPaid.setOnClickListener(this);
        // 载入数据
        mLsvPaidResult.setAdapter(mPaidAdapter);
        mLsvUnpaidResult.setAdapter(mUnpaidAdapter);
        mLsvEmptyResult.setAdapter(mEmptyAdapter);
        mTxvDate.setText(String.format("%d年%d月", mUiData.mYear, mUiData.mMonth));
    }

    /**
     * Each time the dialog is shown, it returns to the unpaid tab and reloads the selected month.
     */
    @Override
    public void show() {
        super.show();
        showTabPage(true);
        reloadHouseBillInfo();
    }

    @Override
    public void onClick(View v) {
        saveUseLog("Click", v);
        switch (v.getId()) {
            // Stepping back from month 1 wraps to month 12 of the previous year before the label
            // is redrawn and the data reloaded.
            case R.id.txvPrev: // 上一月
                mUiData.mMonth--;
                if (mUiData.mMonth < 1) {
                    mUiData.mMonth = 12;
                    mUiData.mYear--;
                }
                mTxvDate.setText(String.format("%d年%d月", mUiData.mYear, mUiData.mMonth));
                reloadHouseBillInfo();
                break;
            // Stepping forward from month 12 wraps to month 1 of the next year.
            case R.id.txvNext: // 下一月
                mUiData.mMonth++;
                if (mUiData.mMonth > 12) {
                    mUiData.mMonth = 1;
                    mUiData.mYear++;
                }
                mTxvDate.setText(String.format("%d年%d月", mUiData.mYear, mUiData.mMonth));
                reloadHouseBillInfo();
                break;
            case R.id.btnDate: // 日期选择
                showSelectDate();
                break;
            case R.id.btnUnpaid: // 未收租
                // The tab is only switched when its pane is hidden, so repeated taps on the active
                // tab do nothing.
                if (mScvUnpaidResult.getVisibility() != View.VISIBLE) {
                    showTabPage(true);
                }
                break;
            case R.id.btnPaid: // 已收租
                if (mLsvPaidResult.getVisibility() != View.VISIBLE) {
                    showTabPage(false);
                }
                break;
        }
    }

    /**
     * Toggles only the unpaid and paid panes and their button selection; the empty-room layout is
     * shown or hidden separately by updateAdapter.
     */
    private void showTabPage(boolean isUnpaid) {
        if (isUnpaid) { // 未收租
            mBtnPaid.setSelected(false);
            mLsvPaidResult.setVisibility(View.GONE);
            mBtnUnpaid.setSelected(true);
            mScvUnpaidResult.setVisibility(View.VISIBLE);
        } else { // 已收租
            mBtnUnpaid.setSelected(false);
            mScvUnpaidResult.setVisibility(View.GONE);
            mBtnPaid.setSelected(true);
            mLsvPaidResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new bill for a room in the selected month and fills its fees from the server's
     * bill/GetNewBillInfo/ reply. Then it opens the edit dialog, and on success the detail view,
     * whose closing reloads the list.
     */
    private void showEditBillInfo(int houseId, String houseName) {
        mActivity.showProgressDialog("正在创建账单...");
        new AsyncTask<String, Void, HouseBillInfo>() {
            @Override
            protected HouseBillInfo doInBackground(String... params) {
                // The house id travels through execute() as a string and is parsed back here.
                int houseId = Integer.valueOf(params[0]);
                String houseName = params[1];
                // The month is read when the task runs, from the shared mUiData.
                int year = mUiData.mYear;
                int month = mUiData.mMonth;
                HouseBillInfo billInfo = new HouseBillInfo(mUiData.mServerId, mUiData.mBuildId, houseId, houseName);
                billInfo.BuildName = mUiData.mBuildName;
                billInfo.setBillMonth(year, month);
                // Any failure is only logged: the bill is still returned with its fees unfilled,
                // so the edit dialog opens anyway.
                try {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("serviceId", billInfo.ServerId);
                        jsonObj.put("buildingId", String.valueOf(billInfo.BuildId));
                        jsonObj.put("roomId", String.valueOf(houseId));
                        // Duration is a four-digit year followed by a two-digit month, so month 3
                        // is sent as 03.
                        jsonObj.put("duration", String.format("%04d%02d",year, month));
                    } catch (Exception e) {
                        L.e("createJson", e);
                    }
                    String result = PrintServerHelper.getResponseResult(BillOverviewByBuildDialog.this, "bill/GetNewBillInfo/", jsonObj.toString());
                    // An empty reply leaves the fees unset rather than failing.
                    if (!TextUtils.isEmpty(result)) {
                        billInfo.fillFeeFromJson(result);
                    }
                } catch (Exception e) {
                    L.e("GetBuildingRent", e);
                }
                return billInfo;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mActivity.closeProgressDialog();
            }

            @Override
            protected void onPostExecute(HouseBillInfo houseBillInfo) {
                super.onPostExecute(houseBillInfo);
                mActivity.closeProgressDialog();
                // The detail view and reload follow only when the edit dialog ends with RESULT_OK;
                // any other result leaves the list as it was.
                new HouseDetailDialog(mActivity, houseBillInfo) {
                    @Override
                    protected void onDismissed(int resultCode, IntentData resultData) {
                        super.onDismissed(resultCode, resultData);
                        if (resultCode == Activity.RESULT_OK) {
                            // mBillInfo is the bill as held by the edit dialog, which is the one
                            // shown in the detail view.
                            new HouseBillDetailViewDialog(mActivity, mBillInfo,
                                    BillOverviewByBuildDialog.this._printAddress) {
                                @Override
                                protected void onDismissed(int resultCode, IntentData resultData) {
                                    super.onDismissed(resultCode, resultData);
                                    reloadHouseBillInfo(); // 重新载入数据
                                }
                            }.show();
                        }
                    }
                }.show();
            }
        }.execute(String.valueOf(houseId), houseName);
    }

    /**
     * Opens a month-only picker starting at the current selection; a confirmed pick replaces year
     * and month and reloads.
     */
    private void showSelectDate() {
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, which
        // undo the conversions applied when mUiData was set; the day is fixed at 1.
        Date expireTime = new Date(mUiData.mYear - 1900, mUiData.mMonth - 1, 1);
        new DateMonthDialog(mActivity) {
            @Override
            public CharSequence getTitle() {
                return BillOverviewByBuildDialog.this.getTitle();
            }

            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                if (resultCode == Activity.RESULT_OK) {
                    Date newDate = getDateTime();
                    mUiData.mYear = newDate.getYear() + 1900;
                    mUiData.mMonth = newDate.getMonth() + 1;
                    mTxvDate.setText(String.format("%d年%d月", mUiData.mYear, mUiData.mMonth));
                    reloadHouseBillInfo();
                }
            }
        }.setShowDay(false).show(expireTime);
    }

    /**
     * Clears mBills on the UI thread before the task starts, then fetches the print address if
     * needed and the month's bills. On success it hands off to loadRecord with the progress dialog
     * still open; on error it closes the dialog and shows a toast.
     */
    private void reloadHouseBillInfo() {
        mActivity.showProgressDialog(30000, "正在查询账单信息...");
        mBills.clear();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // 获取打印设备地址
                if (TextUtils.isEmpty(_printAddress)) {
                    try {
                        _printAddress = getPrintDeviceAddress(mUiData.mServerId, mUiData.mBuildId);
                    } catch (Exception e) {
                        L.e("getPrintDeviceAddress", e);
                    }
                }

                // 查询房间账单信息
                String errorMessage;
                try {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("serviceId", mUiData.mServerId);
                        jsonObj.put("buildingId", String.valueOf(mUiData.mBuildId));
                        jsonObj.put("duration", String.format("%04d%02d", mUiData.mYear, mUiData.mMonth));
                    } catch (Exception e) {
                        L.e("createJson", e);
                    }
                    // The reply holds serviceId, buildingId and a rooms object keyed by room id.
                    // Each room's bills object is keyed by bill number.
                    String result = PrintServerHelper.getResponseResult(BillOverviewByBuildDialog.this, "bill/GetBuildingBill/", jsonObj.toString());
                    mBills.clear();
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject resultJson = new JSONObject(result);
                        String serverId = resultJson.optString("serviceId");
                        int buildId = resultJson.optInt("buildingId");
                        JSONObject rooms = resultJson.optJSONObject("rooms");
                        if (rooms != null && rooms.length() > 0) {
                            JSONArray houseNames = rooms.names();
                            // JSONArray.optInt coerces each key to an int and yields 0 for a
                            // non-numeric key. The lookup then uses the int's string form, so such
                            // a room is skipped when no "0" key exists.
                            for (int i=0; i<houseNames.length(); i++) {
                                int houseId = houseNames.optInt(i);
                                JSONObject houseJson = rooms.optJSONObject(String.valueOf(houseId));
                                if (houseJson != null) {
                                    JSONObject bills = houseJson.optJSONObject("bills");
                                    if (bills != null && bills.length() > 0) {
                                        JSONArray billNos = bills.names();
                                        // Only the first bill number returned by names() is used
                                        // per room; any further bills for the same room are
                                        // ignored.
                                        if (billNos.length() > 0) {
                                            String billNo = billNos.getString(0);
                                            String billFeeString = bills.optString(billNo);
                                            // Server and building ids come from the reply, while
                                            // the building name and month come from mUiData.
                                            HouseBillInfo billInfo = new HouseBillInfo(serverId, buildId, houseId);
                                            billInfo.BillNo = billNo;
                                            billInfo.BuildName = mUiData.mBuildName;
                                            billInfo.setBillMonth(mUiData.mYear, mUiData.mMonth);
                                            billInfo.fillFeeFromJson(billFeeString);
                                            mBills.put(billInfo.HouseId, billInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A null error means success. An exception whose message is null also yields a
                    // null error, so onPostExecute treats it as success and still runs loadRecord.
                    errorMessage = null;
                } catch (Exception e) {
                    L.e("reloadHouseBillInfo", e);
                    errorMessage = e.getMessage();
                }
                return errorMessage;
            }

            @Override
            protected void onPostExecute(String error) {
                if (TextUtils.isEmpty(error)) {
                    loadRecord(); // 载入记录
                } else {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询账单信息失败，%s！", error);
                }
            }
        }.execute();
    }

    /**
     * Asks bill/GetBuildingDevice/ for the building's device of type 1. It returns null for an
     * empty reply, and optString gives an empty string when deviceAddress is missing.
     */
    @Nullable
    private String getPrintDeviceAddress(String serverId, int buildId) throws IOException, JSONException {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("serviceId", serverId);
            jsonObj.put("buildingId", String.valueOf(buildId));
            jsonObj.put("deviceType", 1);
        } catch (Exception e) {
            L.e("createJson", e);
        }
        String result = PrintServerHelper.getResponseResult(this, "bill/GetBuildingDevice/", jsonObj.toString());
        return !TextUtils.isEmpty(result)
                ? new JSONObject(result).optString("deviceAddress")
                : null;
    }

    /**
     * Queries every room of the building with a LEFT JOIN count of occupants, so rooms without
     * personnel get UserCount 0, ordered by floor then name. Table names carry the server's table
     * suffix from DataTable.guid2TableName.
     */
    private void loadRecord() {
        // 显示进度对话框并发送查询请求
        mActivity.showProgressDialog("正在查询房间信息...");
        try {
            String serverGuid = DataTable.guid2TableName(mUiData.mServerId);
            String rTable = String.format("RoomInfo@%s", serverGuid);
            String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
            String pTable = String.format("PersonnelRoomInfo@%s", serverGuid);
            // A prefix SQL built from the building and room table names precedes the BEGIN...END
            // block.
            String existsTable = MAMsg0x00000011.makeExistsTableSql(bTable, rTable);
            FormatBuilder sql = new FormatBuilder(existsTable);
            sql.append("BEGIN ");
            sql.append("  SELECT COUNT(P.UserID) UserCount,R.Floor,R.nID HouseId,R.strFullName HouseName");
            sql.append("  FROM %s R JOIN %s B ON B.ChildID = R.nid", rTable, bTable);
            sql.append("       LEFT JOIN %s P ON P.BuildingID = B.ContainerID AND P.RoomID = B.ChildID", pTable);
            sql.append("  WHERE B.ContainerID = %d GROUP BY R.Floor,R.nID,R.strFullName ORDER BY R.Floor,R.strFullName ", mUiData.mBuildId);
            sql.append("END");
            // The adapters are cleared before sending because the callback only appends rows.
            mUnpaidAdapter.clear();
            mPaidAdapter.clear();
            mEmptyAdapter.clear();
            // 创建查询数据消息
            MessageBag sendBag = new MAMsg0x00000011(1, sql.toString()) { // 返回房间信息
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    try {
                        if (backBag.isError()) {
                            mActivity.closeProgressDialog();
                            mActivity.showToastDialog("查询房间信息失败，%s！", backBag.getResultDescribe(mUiData.mServerId));
                        } else {
                            // Value 1 of the reply carries the rows of the query result.
                            DataTable dt = (DataTable) backBag.getValue(1);
                            for (int i=0; i<dt.count(); i++) {
                                DataTable.DataRow row = dt.getRow(i);
                                int userCount = row.getInteger("UserCount", 0);
                                int floorNo = row.getInteger("Floor", 0);
                                int houseId = row.getInteger("HouseId", 0);
                                String houseName = row.get("HouseName");
                                if (houseId != 0) {
                                    if (userCount <= 0) {
                                        // An empty room that has a bill keeps that bill in mBills,
                                        // so updateAdapter later lists it as paid with a blank
                                        // name.
                                        mEmptyAdapter.addItem(floorNo, houseId, houseName);
                                    } else {
                                        HouseBillInfo billInfo = mBills.get(houseId);
                                        if (billInfo != null) {
                                            billInfo.FloorNo = floorNo;
                                            billInfo.HouseName = houseName;
                                            mPaidAdapter.addItem(billInfo);
                                            // Removing the matched bill keeps updateAdapter from
                                            // adding it a second time.
                                            mBills.remove(houseId);
                                        } else {
                                            mUnpaidAdapter.addItem(floorNo, houseId, houseName);
                                        }
                                    }
                                }
                            }
                            // 是否已查询完成
                            if (backBag.isEnd()) {
                                updateAdapter();
                            } else {
                                // 提示对话框进行中
                                mActivity.showProgressDialog("正在查询房间信息...");
                            }
                        }
                    } catch (Exception e) {
                        L.e(BillOverviewByBuildDialog.this.getLogTag("loadHouse"), e);
                        // A failure while reading a batch still runs updateAdapter, so the
                        // progress dialog closes and the rows read so far are shown.
                        updateAdapter();
                    }
                    return true;
                }
            };
            // 发送查询请求
            ConnectHelper.sendMessage(sendBag);
        } catch (Exception e) {
            L.e("NoActivateRecordDialog.loadRecord", e);
            mActivity.closeProgressDialog();
            mActivity.showToastDialog("查询楼栋账单信息失败，%s！", L.getMessage(e));
        }
    }

    /**
     * Callbacks may arrive off the main thread, so the method re-posts itself to the UI thread
     * before touching adapters or views.
     */
    private void updateAdapter() {
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            });
        } else {
            // 把剩余的账单放入已收租列表
            for (int i=0; i<mBills.size(); i++) {
                HouseBillInfo billInfo = mBills.valueAt(i);
                billInfo.HouseName = "";
                billInfo.FloorNo = 0;
                mPaidAdapter.addItem(mBills.valueAt(i));
            }
            mBills.clear();
            // The unpaid count includes empty rooms, e.g. 4 unpaid and 2 empty rooms show 6, while
            // the paid count is the paid adapter's row count.
            mBtnUnpaid.setText(String.format("未收租（%d间）", mUnpaidAdapter.getHouseCount() + mEmptyAdapter.getHouseCount()));
            mBtnPaid.setText(String.format("已收租（%d间）", mPaidAdapter.getCount()));
            mUnpaidAdapter.notifyDataSetChanged();
            mPaidAdapter.notifyDataSetChanged();
            mEmptyAdapter.notifyDataSetChanged();
            // The empty-room section is visible only when at least one empty room was found.
            if (mEmptyAdapter.getCount() > 0) {
                mLayoutEmpty.setVisibility(View.VISIBLE);
            } else {
                mLayoutEmpty.setVisibility(View.GONE);
            }
            mActivity.closeProgressDialog();
        }
    }

    /**
     * Building identity and selected month for the queries; year is a full calendar year and month
     * runs from 1 to 12.
     */
    private static class UiData {
        public String mServerId;
        public int mBuildId;
        public String mBuildName;
        public int mYear;
        public int mMonth;
    }
}
