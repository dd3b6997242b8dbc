/*
 * Shows the "door left open" alarm records for one building on one chosen day, and lets the user
 * change the building or day and refresh. show() asks BuildHouseHelper for the current building.
 * reloadNotCloseDoorRecord() then requests the door list and keeps the ids of doors in that
 * building. loadRecord() sends a SQL query over those doors and collects the result rows.
 * refreshRecordToUi() puts the rows into the adapter. UiData holds the server id, building id and
 * date shared by all these steps, and every load is gated by UiData.isValid().
 */
package com.renteria.view.build_v2;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.DoorInfo;
import com.renteria.communication.phone.MAMsg0x00000001;
import com.renteria.communication.phone.MAMsg0x00000051;
import com.renteria.customview.TipListView;
import com.renteria.unit.DataTable;
import com.renteria.unit.DataTable.DataRow;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView.OnOneClick;
import com.renteria.view.build_v2.NotCloseDoorRecordAdapter.NotCloseDoorRecord;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.common_v2.BuildHouseHelper.ICurBuildChanged;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotCloseDoorRecordDialog extends BaseTitleDialog {

    private TextView mTxvBuild;
    private TextView mTxvDate;
    private TipListView mLsvResult;
    private TextView mTxvTip;

    /**
     * Current selection read by every load; written by the show() callback, the building menu and
     * the date dialog.
     */
    private UiData mData;
    private BuildHouseHelper mBuildHelper;
    private NotCloseDoorRecordAdapter mAdapter;


    /**
     * Builds the views only; the date label starts at today because UiData.Date defaults to new
     * Date(), and nothing is loaded until show().
     */
    public NotCloseDoorRecordDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_not_close_door_record);

        setTitle(getString(R.string.build_not_close_record));
        setTitleSubmitVisibily(View.VISIBLE);

        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mTxvDate = (TextView) findViewById(R.id.txvDate);
        mLsvResult = (TipListView) findViewById(R.id.lsvResult);
        mTxvTip = (TextView) findViewById(R.id.txvTip);

        ImageView imgDateGo = (ImageView) findViewById(R.id.imgDateGo);
        ImageView imgBuildGo = (ImageView) findViewById(R.id.imgBuildGo);
        // One rotated bitmap is decoded once and shared by both arrow images.
        Bitmap bitmap = createDropDownArray();
        imgDateGo.setImageBitmap(bitmap);
        imgBuildGo.setImageBitmap(bitmap);

        mTxvBuild.setOnClickListener(mOnClick);
        mTxvDate.setOnClickListener(mOnClick);

        // The title submit button gets a text child and the same click handler, so a tap reaches
        // the btnTitleSubmit case and reloads.
        mBtnTitleSubmit.addView(createRefreshView());
        mBtnTitleSubmit.setOnClickListener(mOnClick);

        mData = new UiData();
        mBuildHelper = new BuildHouseHelper(mActivity, false);
        mAdapter = new NotCloseDoorRecordAdapter(mActivity);
        mLsvResult.setAdapter(mAdapter);

        mTxvDate.setText(formatDate(mData.Date));

        addHeader();
    }

    @Override
    public void show() {
        super.show();
        // The label update goes through runOnUiThread, which runs it at once on the UI thread and
        // queues it otherwise, so the helper callback may run on either thread.
        mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {

            @Override
            public void run() {
                mData.ServerId = mBuildHelper.getServerId();
                mData.BuildId = mBuildHelper.getBuildId();

                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mTxvBuild.setText(mBuildHelper.getBuildName());
                    }
                });

                // Without a usable building (empty server id or id 0), no request is sent; the
                // progress dialog is closed and the list keeps its old rows.
                if (mData.isValid())
                    reloadNotCloseDoorRecord();
                else
                    mActivity.closeProgressDialog();
            }
        });
    }

    /**
     * Reuses the record row layout as a column header with fixed labels and no divider line.
     */
    private void addHeader() {
        View heard = View.inflate(mActivity, R.layout.item_not_close_door_record, null);

        View layoutItem = heard.findViewById(R.id.layoutItem);
        TextView txvUserName = (TextView) heard.findViewById(R.id.txvUserName);
        TextView txvOpenTime = (TextView) heard.findViewById(R.id.txvOpenTime);
        TextView txvCloseTime = (TextView) heard.findViewById(R.id.txvCloseTime);
        View lineDivider = heard.findViewById(R.id.lineDivider);

        heard.setBackgroundResource(R.color.view_background);
        layoutItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        txvUserName.setText(R.string.build_renter);
        txvOpenTime.setText(R.string.build_door_open_time);
        txvCloseTime.setText(R.string.build_door_close_time);
        lineDivider.setVisibility(View.GONE);

        mLsvResult.setHeaderView(heard);
    }

    private TextView createRefreshView() {
        TextView txvRefresh = new TextView(mActivity);

        txvRefresh.setText("刷新");
        txvRefresh.setTextSize(18);
        txvRefresh.setTextColor(getResources().getColor(R.color.white));
        txvRefresh.setGravity(Gravity.CENTER);
        return txvRefresh;
    }

    /**
     * Turns the arrow drawable 90 degrees to point down; with a rotation, createBitmap returns a
     * new bitmap, so the decoded source is recycled.
     */
    private Bitmap createDropDownArray() {
        Matrix matrix = new Matrix();
        matrix.setRotate(90f);

        Bitmap moreArr = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_circle_array);
        int width = moreArr.getWidth();
        int height = moreArr.getHeight();
        Bitmap dropArr = Bitmap.createBitmap(moreArr, 0, 0, width, height, matrix, true);
        moreArr.recycle();
        return dropArr;
    }

    /**
     * Copies the list into an array, so later changes to the caller's list do not reach the
     * adapter. The AsyncTask does no background work; it only makes onPostExecute run on the UI
     * thread. Both callers reach this method through runOnUiThread.
     */
    private void refreshRecordToUi(List<NotCloseDoorRecord> records) {
        final NotCloseDoorRecord[] recordArr = new NotCloseDoorRecord[records.size()];
        records.toArray(recordArr);

        new AsyncTask<NotCloseDoorRecord, Void, Void>() {

            @Override
            protected Void doInBackground(NotCloseDoorRecord... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing first makes each call replace the shown rows rather than append to
                // them.
                mAdapter.clear();
                if (recordArr != null && recordArr.length > 0) {
                    for (NotCloseDoorRecord record : recordArr) {
                        mAdapter.addItem(record);
                    }
                    mAdapter.sort();
                }
                mAdapter.notifyDataSetChanged();

                int count = mAdapter.getCount();
                // With zero rows the tip is hidden; with 3 rows the tip shows the count 3, styled
                // by HtmlHelper.getStressTip.
                if (count <= 0)
                    mTxvTip.setVisibility(View.GONE);
                else {
                    String tip = String.format("● 共查询到“%s”次未关门记录。", HtmlHelper.getStressTip(count));
                    mTxvTip.setText(Html.fromHtml(tip));
                    mTxvTip.setVisibility(View.VISIBLE);
                }
                // Runs on both paths, so the progress dialog is closed whether or not anything was
                // found.
                mActivity.closeProgressDialog();
            }

        }.execute(recordArr);
    }


    private void reloadNotCloseDoorRecord() {
        mActivity.showProgressDialog("正在同步门信息...");

        ConnectHelper.sendMessage(new MAMsg0x00000001() {

            // Kept on the message object so ids gather across all reply parts of one request,
            // comma-separated; doors 5 and 9 give "5,9".
            private FormatBuilder doorIds = new FormatBuilder();

            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("同步门信息失败，%s！", backBag.getResultDescribe());
                } else {
                    // Doors with an empty server id are skipped; only doors matching both the
                    // selected server id and building id are kept.
                    List<DoorInfo> doors = (List<DoorInfo>) backBag.getValue(1);
                    for (DoorInfo door : doors) {

                        String doorServerId = door.getServerId();
                        if (TextUtils.isEmpty(doorServerId))
                            continue;

                        if (doorServerId.equals(mData.ServerId) && (door.getBuildId() == mData.BuildId)) {
                            if (doorIds.length() > 0)
                                doorIds.append(",");
                            doorIds.append(String.valueOf(door.getDoorId()));
                        }
                    }

                    // Only the last reply part starts the record query; earlier parts re-show the
                    // progress dialog. Each part returns true.
                    if (backBag.isEnd())
                        loadRecord(doorIds.toString());
                    else
                        mActivity.showProgressDialog("正在同步门信息...");
                }
                return true;
            }

        });
    }

    /**
     * An empty id string means the building has no matching doors, so an empty list is shown and
     * no query is sent.
     */
    private void loadRecord(String doorIds) {
        if (TextUtils.isEmpty(doorIds)) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshRecordToUi(new ArrayList<NotCloseDoorRecord>());
                }
            });
            return;
        }

        mActivity.showProgressDialog("正在查询未关门记录...");

        // For each alarm, the person is taken from the latest card swipe on these doors in the 300
        // seconds (60*5) before the alarm. If there is none, the latest phone open-door log in
        // that window is used. ISNULL turns a missing holder name into an empty string.
        FormatBuilder sql = new FormatBuilder("SELECT ISNULL(strName,'') strName,");
        sql.append("dtOccurTime,ClearTime FROM (");
        sql.append("SELECT dtOccurTime,");
        // ClearTime is NULL unless the alarm's bClear flag is 1.
        sql.append("CASE bClear WHEN 1 THEN dtClearTime ELSE NULL END ClearTime,");
        sql.append("IsNull(");
        sql.append("  (SELECT TOP 1 nPersonID FROM CardLog WHERE nDevice IN (%S) AND dtStartTime < dtOccurTime AND DATEDIFF(SECOND,dtStartTime,dtOccurTime) < 60*5 ORDER BY dtStartTime DESC),", doorIds);
        sql.append("  (SELECT TOP 1 p.nCardHolderID FROM MobilePhoneOpenDoorLog l LEFT JOIN MobilePhoneOpenDoorLogHelp p ON l.nID = p.nID WHERE l.nDeviceID IN (%S) AND dtOperateTime < dtOccurTime AND DATEDIFF(SECOND,dtOperateTime,dtOccurTime) < 60*5 ORDER BY dtOperateTime DESC) ", doorIds);
        sql.append(") nPersonID FROM Alarm ");
        sql.append("WHERE nAlarmClass = -1879048190"); // 未关门报警
        // The open time is measured up to the clear time, or up to now if not cleared. An alarm at
        // 10:00 cleared at 10:20 (20 minutes) is dropped; one still open at 10:45 is kept.
        sql.append(" AND DATEDIFF(MINUTE,dtOccurTime,CASE bClear WHEN 1 THEN dtClearTime ELSE GETDATE() END) > %d", 30); // 超过30分钟的未关门
        // %tF writes the date as yyyy-MM-dd, so the range covers the whole selected day from
        // 00:00:00 to 23:59:59.
        sql.append(" AND dtOccurTime BETWEEN '%tF 00:00:00' AND '%tF 23:59:59'", mData.Date, mData.Date); // 本日期内发生的
        sql.append(" AND nAreaID = %d", mData.BuildId); // 本小区内的
        // Alarms with no matched person (NULL or 0) are dropped, so only attributed alarms are
        // listed.
        sql.append(") T4 LEFT JOIN CardHolderTable ON T4.nPersonID = nID WHERE T4.nPersonID IS NOT NULL AND T4.nPersonID <> 0");

        L.w("sql", "sql--->" + sql.toString());

        ConnectHelper.sendMessage(new MAMsg0x00000051(mData.ServerId, sql.toString()) {

            // Rows from every reply part are gathered here until the last part arrives.
            private List<NotCloseDoorRecord> mDatas = new ArrayList<>();

            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询未关门记录失败，%s！", backBag.getResultDescribe(mData.ServerId));
                } else {
                    DataTable dt = (DataTable) backBag.getValue(1);
                    boolean isEnd = backBag.isEnd();

                    for (int i = 0; i < dt.count(); i++) {
                        DataRow row = dt.getRow(i);

                        // Column indexes follow the SELECT order: 0 is the name, 1 is dtOccurTime,
                        // 2 is ClearTime. The open time goes through formatTime and the clear time
                        // through formatDateTime.
                        String userName = row.get(0);
                        Date openTime = row.getDate(1);
                        Date clearTime = row.getDate(2);

                        NotCloseDoorRecord record = new NotCloseDoorRecord(userName, formatTime(openTime), formatDateTime(clearTime));
                        mDatas.add(record);
                    }

                    // Only the last part hands the gathered rows to the UI, on the UI thread.
                    if (isEnd)
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                refreshRecordToUi(mDatas);
                            }
                        });
                    else
                        mActivity.showProgressDialog("正在查询未关门记录...");
                }
                return true;
            }
        });
    }

    /**
     * Each click is logged and the soft keyboard hidden first; any exception in the handlers is
     * logged and not rethrown.
     */
    private OnOneClick mOnClick = new OnOneClick() {

        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            try {
                switch (v.getId()) {

                    case R.id.txvBuild:
                        mBuildHelper.showSelectBuildMenu(new ICurBuildChanged() {

                            @Override
                            public boolean onChanged(AreaInfo newBuild) {
                                if (newBuild != null) {
                                    mData.ServerId = newBuild.getServerId();
                                    mData.BuildId = newBuild.getId();
                                    mTxvBuild.setText(newBuild.getName());
                                    if (mData.isValid())
                                        reloadNotCloseDoorRecord();
                                }
                                return true;
                            }
                        });
                        break;

                    case R.id.txvDate:
                        // The picker opens on the currently selected date.
                        Date expireTime = mData.Date;
                        new DateTimeDialog(mActivity) {

                            @Override
                            public CharSequence getTitle() {
                                return NotCloseDoorRecordDialog.this.getTitle();
                            }

                            @Override
                            protected boolean onDismissing(int action, IntentData data) {
                                if (action == DialogInterface.BUTTON_POSITIVE) {
                                    Date curDate = new Date();
                                    Date newDate = getDateTime();
                                    // A date later than now shows a toast and leaves mData and the
                                    // label unchanged.
                                    if (newDate.after(curDate)) {
                                        mActivity.showToastDialog("日期不能大于【%s】！", formatDate(curDate));
                                        return true;
                                    }
                                    // The accepted date is stored before reloading, because
                                    // loadRecord reads it from mData.
                                    mData.Date = newDate;
                                    mTxvDate.setText(formatDate(newDate));
                                    if (mData.isValid())
                                        reloadNotCloseDoorRecord();
                                }
                                return false;
                            }
                        }.setTitle(getString(R.string.check_date)).show(expireTime);
                        break;

                    case R.id.btnTitleSubmit:
                        if (mData.isValid())
                            reloadNotCloseDoorRecord();
                        break;
                }
            } catch (Exception e) {
                L.e("OpenDoorRecord.onClick", e);
            }
        }

    };

    /**
     * isValid() requires a non-empty server id, a building id above zero and a non-null date.
     */
    private class UiData {
        public String ServerId;
        public int BuildId;
        public Date Date = new Date();

        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId) && BuildId > 0 && Date != null;
        }
    }

}
