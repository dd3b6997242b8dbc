/*
 * Queries and lists the door-open records of one building for one day. On show, the building
 * helper reloads the current building and fills mData's server and building ids. Picking a
 * building, picking a date or tapping the title refresh changes mData and, once isValid passes,
 * calls reloadOpenDoorRecord. That query's callback can deliver rows over several message bags:
 * each batch is appended to the adapter on the UI thread, and the last bag triggers
 * refreshRecordToUi, which shows the count and closes the progress dialog.
 */
package com.renteria.view.build_v2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.LOW_Query_RQ;
import com.renteria.communication.phone.MAMsg0x00000051;
import com.renteria.customview.TipListView;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OpenDoorRecordDialog extends BaseTitleDialog {
    private TextView mTxvBuild;
    private TextView mTxvDate;
    private TipListView mLsvResult;
    private TextView mTxvTip;

    /**
     * Query inputs shared by every query and written by each selector; starts with the current
     * date and no building until show or the building menu fills it.
     */
    private OpenDoorRecordData mData;
    /**
     * Holds the current building selection, read in show and used to open the building menu.
     */
    private BuildHouseHelper mBuildHelper;
    private OpenDoorRecordAdapter mAdapter;

    public OpenDoorRecordDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_open_door_record);

        setTitle(getString(R.string.build_open_record));
        setTitleSubmitVisibily(View.VISIBLE);
        mTxvBuild = (TextView) findViewById(R.id.txvBuild);
        mTxvDate = (TextView) findViewById(R.id.txvDate);
        mLsvResult = (TipListView) findViewById(R.id.lsvResult);
        mTxvTip = (TextView) findViewById(R.id.txvTip);

        ImageView imgDateGo = (ImageView) findViewById(R.id.imgDateGo);
        ImageView imgBuildGo = (ImageView) findViewById(R.id.imgBuildGo);
        // One rotated arrow bitmap is decoded once and set on both drop-down images.
        Bitmap bitmap = createDropDownArray();
        imgDateGo.setImageBitmap(bitmap);
        imgBuildGo.setImageBitmap(bitmap);

        mTxvBuild.setOnClickListener(mOnClick);
        mTxvDate.setOnClickListener(mOnClick);

        // The refresh label is added inside the title submit button, so refresh taps are handled
        // by the btnTitleSubmit case of mOnClick.
        mBtnTitleSubmit.addView(createRefreshView());
        mBtnTitleSubmit.setOnClickListener(mOnClick);

        mData = new OpenDoorRecordData();
        mBuildHelper = new BuildHouseHelper(mActivity, false);
        mAdapter = new OpenDoorRecordAdapter(mActivity);
        mLsvResult.setAdapter(mAdapter);

        // The date row shows the default date from OpenDoorRecordData until the user picks
        // another.
        mTxvDate.setText(formatDate(mData.Date));
    }

    @Override
    public void show() {
        super.show();
        // The callback copies the reloaded building into mData before deciding whether a query can
        // be sent.
        mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
            @Override
            public void run() {
                mData.ServerId = mBuildHelper.getServerId();
                mData.BuildId = mBuildHelper.getBuildId();
                // Only the label update is posted to the UI thread; the ids and the validity check
                // run where the callback runs.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTxvBuild.setText(mBuildHelper.getBuildName());
                    }
                });
                // Without a valid server id and building id no query is sent, so only the progress
                // dialog is closed.
                if (mData.isValid())
                    reloadOpenDoorRecord();
                else
                    mActivity.closeProgressDialog();
            }
        });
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
     * Rotates the circle arrow drawable by 90 degrees to get the drop-down arrow.
     */
    private Bitmap createDropDownArray() {
        Matrix matrix = new Matrix();
        matrix.setRotate(90.0f);
        Bitmap moreArr = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_circle_array);
        int width = moreArr.getWidth();
        int height = moreArr.getHeight();
        Bitmap dropArr = Bitmap.createBitmap(moreArr, 0, 0, width, height, matrix, true);
        // A rotation matrix makes createBitmap return a separate bitmap, so the decoded source can
        // be recycled once the copy exists.
        moreArr.recycle();
        return dropArr;
    }

    /**
     * Logs the click and hides the soft keyboard, then dispatches on the view id; any exception
     * thrown by a case is caught and logged, so a failing selector does not escape the listener.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();
            try {
                switch (v.getId()) {
                    case R.id.txvBuild:
                        mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
                            @Override
                            public boolean onChanged(AreaInfo newBuild) {
                                // A null selection leaves mData and the label unchanged; a valid
                                // new building triggers a query at once.
                                if (newBuild != null) {
                                    mData.ServerId = newBuild.getServerId();
                                    mData.BuildId = newBuild.getId();
                                    mTxvBuild.setText(newBuild.getName());
                                    if (mData.isValid())
                                        reloadOpenDoorRecord();
                                }
                                return true;
                            }
                        });
                        break;
                    case R.id.txvDate:
                        // The date picker opens on the date currently held in mData.
                        Date expireTime = mData.Date;
                        new DateTimeDialog(mActivity) {
                            @Override
                            public CharSequence getTitle() {
                                return OpenDoorRecordDialog.this.getTitle();
                            }

                            @Override
                            protected boolean onDismissing(int resultCode, IntentData resultData) {
                                // Only an accepted pick is handled; a cancelled picker changes
                                // nothing.
                                if (resultCode == Activity.RESULT_OK) {
                                    Date curDate = new Date();
                                    Date newDate = getDateTime();
                                    // Dates after the moment of confirmation are refused with a
                                    // toast, and mData keeps its old date. For example, picking
                                    // tomorrow leaves both mData.Date and the label unchanged.
                                    if (newDate.after(curDate)) {
                                        mActivity.showToastDialog("日期不能大于【%s】！", formatDate(curDate));
                                        return true;
                                    }
                                    mData.Date = newDate;
                                    mTxvDate.setText(formatDate(newDate));
                                    if (mData.isValid())
                                        reloadOpenDoorRecord();
                                }
                                return false;
                            }
                        }.setTitle(getString(R.string.check_date)).show(expireTime);
                        break;
                    case R.id.btnTitleSubmit:
                        if (mData.isValid())
                            reloadOpenDoorRecord();
                        break;
                }
            } catch (Exception err) {
                L.e("OpenDoorRecord.onClick", err);
            }
        }
    };

    /**
     * Called on the UI thread after the last batch or after a failure. It refreshes the list, sets
     * the count tip, and closes the progress dialog.
     */
    private void refreshRecordToUi() {
        mAdapter.notifyDataSetChanged();
        int count = mAdapter.getCount();
        // With no records the tip is hidden rather than showing a zero count.
        if (count <= 0)
            mTxvTip.setVisibility(View.GONE);
        else {
            String tip = String.format("● 共查询到“%s”次开门记录。", HtmlHelper.getStressTip(count));
            mTxvTip.setText(Html.fromHtml(tip));
            mTxvTip.setVisibility(View.VISIBLE);
        }
        mActivity.closeProgressDialog();
    }

    /**
     * All three fields must be set before a query is sent.
     */
    private class OpenDoorRecordData {
        public String ServerId;
        public int BuildId;
        public Date Date;

        public OpenDoorRecordData() {
            Date = new Date();
        }

        /**
         * For example, a server id of "A" with BuildId 0 fails, because only positive building ids
         * pass.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(ServerId) && BuildId > 0 && Date != null;
        }
    }

    /**
     * Shows progress and empties the list before sending, so rows from an earlier query never mix
     * with the new result.
     */
    private void reloadOpenDoorRecord() {
        mActivity.showProgressDialog("正在查询开门记录...");
        mAdapter.clear();
        final LOW_Query_RQ queryBag = LOW_Query_RQ.openDoorRecord(mData.ServerId, mData.BuildId, mData.Date, new MessageBag.ICallback() {
            @Override
            public void onReceive(MessageBag receive) {
                // 这里是子线程
                if (receive.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询开门记录失败，%s！", receive.getResultDescribe(mData.ServerId));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshRecordToUi();
                        }
                    });
                } else {
                    try {
                        // Value 1 of the reply is the row table. Its columns are read by position:
                        // user name, open time, open type and open state.
                        DataTable dt = (DataTable) receive.getValue(1);
                        boolean isEnd = receive.isEnd();
                        final List<OpenDoorRecordAdapter.OpenDoorRecord> records = new ArrayList<OpenDoorRecordAdapter.OpenDoorRecord>();
                        // 处理返回的数据
                        for (int i = 0; i < dt.count(); i++) {
                            DataTable.DataRow row = dt.getRow(i);
                            String userName = row.get(0);
                            Date openTime = row.getDate(1);
                            // A missing open type falls back to 1, and a missing open state falls
                            // back to 0.
                            int openType = row.getInteger(2, 1);
                            int openState = row.getInteger(3, 0);
                            // Rows are collected on the worker thread and handed to the adapter
                            // on the UI thread, where the list view is told about them.
                            records.add(new OpenDoorRecordAdapter.OpenDoorRecord(userName, formatTime(openTime), openType, openState));
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (OpenDoorRecordAdapter.OpenDoorRecord record : records)
                                    mAdapter.addItem(record);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        // Only the last bag updates the tip and closes progress. A non-final bag
                        // re-shows the progress dialog while more rows are awaited.
                        if (isEnd)
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshRecordToUi();
                                }
                            });
                        else
                            mActivity.showProgressDialog("正在查询开门记录...");
                    } catch (Exception err) {
                        // A parse failure logs the error, shows a generic failure toast, and still
                        // refreshes the UI so progress closes and the tip matches whatever rows
                        // were added.
                        L.e(getLogTag("LOW_Query_RS"), err);
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("查询开门记录失败，请联系客服！");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshRecordToUi();
                            }
                        });
                    }
                }
            }
        });
        // The reply arrives later through the callback; this method returns as soon as the message
        // is sent.
        ConnectHelper.sendMessage(queryBag);
    }

    /**
     * Builds a SQL query for the selected building and day and sends it to mData's server. doorIds
     * is inserted as a comma list inside IN (...) and must not be null, since its length is read.
     */
    private void loadRecord(String doorIds) {
        // %tF formats mData.Date as year-month-day, so the range covers that whole day from
        // 00:00:00 to 23:59:59.
        String dateBetween = String.format("BETWEEN '%tF 00:00:00' AND '%tF 23:59:59'", mData.Date, mData.Date);
        // 生成查询选项
        FormatBuilder sql = new FormatBuilder();
        // 先查询刷卡开门记录，再查询软件开门记录
        sql.append("SELECT TOP 200 * FROM (");
        // Card rows are tagged OpenType 1, with the read type as state. The person name falls back
        // to the card number when it is null.
        sql.append("SELECT ISNULL(strPersonName,nCardNo) AS UserName,dtStartTime AS OpenTime, 1 AS OpenType,nReadType AS OpenState");
        sql.append(" FROM CardLog");
        sql.append(" WHERE nPersonID != 0 AND dtStartTime %s AND nEnterAreaID = %d", dateBetween, mData.BuildId);
        // Phone-open rows, tagged OpenType 2 with state 0, are unioned in only when door ids are
        // given. Otherwise only card records are queried.
        if (doorIds.length() > 0) {
            sql.append(" UNION ALL ");
            sql.append("SELECT ISNULL(C.strName,M.strPhoneNumber) AS UserName,M.dtOperatetime AS OpenTime,2 AS OpenType,0 OpenState");
            sql.append(" FROM MobilePhoneopenDoorLog M");
            sql.append(" JOIN MobilePhoneopenDoorlogHelp MH ON M.nid = MH.nid");
            sql.append(" LEFT OUTER JOIN NameObject N ON N.nID = M.nDeviceid");
            sql.append(" LEFT OUTER JOIN CardHolderTable C ON C.nID = MH.nCardHolderID");
            sql.append(" WHERE M.dtOperateTime %s AND M.nDeviceId IN (%s)", dateBetween, doorIds);
        }
        // The outer query orders the union by open time, newest first, and caps it at 200 rows.
        sql.append(") L ORDER BY OpenTime DESC");
        mActivity.showProgressDialog("正在查询开门记录...");
        ConnectHelper.sendMessage(new MAMsg0x00000051(mData.ServerId, sql.toString()) {
            // Collects rows across every bag of one reply, because one anonymous message object
            // handles all of them.
            private List<OpenDoorRecordAdapter.OpenDoorRecord> mDatas = new ArrayList<OpenDoorRecordAdapter.OpenDoorRecord>();

            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isError()) {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询开门记录失败，%s！", backBag.getResultDescribe(mData.ServerId));
                } else {
                    // 处理返回的数据
                    DataTable dt = (DataTable) backBag.getValue(1);
                    boolean isEnd = backBag.isEnd();
                    for (int i = 0; i < dt.count(); i++) {
                        DataTable.DataRow row = dt.getRow(i);
                        String userName = row.get(0);
                        Date openTime = row.getDate(1);
                        int openType = row.getInteger(2, 1);
                        int openState = row.getInteger(3, 0);
                        mDatas.add(new OpenDoorRecordAdapter.OpenDoorRecord(userName, formatTime(openTime), openType, openState));
                    }
                    if (isEnd) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else
                        mActivity.showProgressDialog("正在查询开门记录...");
                }
                // The callback returns true on both the error path and the data path.
                return true;
            }
        });
    }
}
