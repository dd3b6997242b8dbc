/*
 * Shows the renters of one area that the user can act on, after a nested QueryRenterDialog
 * collects the filter criteria. show() opens both dialogs, and when the query dialog closes with
 * RESULT_OK its floor, house, name and phone are copied into fields and refresh() runs. refresh()
 * sends an MAMsg0x0000001C for the area, and on its end reply queryRenter() builds a SQL batch and
 * sends it as an MAMsg0x00000011. The result rows become ActionItems in the adapter, and the last
 * reply sends WHAT_RELOAD_RESULT so that onHandleMessage can show the list or offer new criteria
 * when nothing matched. An error reply or an exception while querying closes the progress dialog,
 * shows a toast and dismisses this dialog.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001C;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 查询结果
 */
public class QueryResultDialog extends BaseTitleDialog {
    private static final String TAG = QueryResultDialog.class.getSimpleName();

    /**
     * Message code that queryRenter sends once the last reply of the renter query has arrived;
     * onHandleMessage acts on it.
     */
    private static final int WHAT_RELOAD_RESULT = 1;

    /**
     * Handler created with this dialog; queryRenter sends WHAT_RELOAD_RESULT through it, and
     * onHandleMessage below handles that code.
     */
    private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

    private AreaInfo mBuildInfo;

    private View mLayoutNoData;
    private ListView mListView;
    private ActionAdapter mAdapter;

    /**
     * Filter values copied from mQueryDialog when it closes with RESULT_OK; queryRenter skips a
     * filter when the floor or house is 0 or the name or phone is empty.
     */
    private int mFloor;
    private int mHouseId;
    private String mUserName;
    private String mPhoneNo;

    private QueryRenterDialog mQueryDialog;

    public QueryResultDialog(BaseActivity activity, AreaInfo buildInfo, ActionAdapter.OnActionListener actionListener, int actionResId) {
        super(activity, R.layout.dialog_query_result);

        mBuildInfo = buildInfo;

        // The contact action gets a more specific title, and every other action uses its own
        // string; the query dialog gets the same title at the end of the constructor.
        String title = getString(actionResId == R.string.message_contact ? R.string.message_contact_renter : actionResId);
        setTitle(title);

        mLayoutNoData = findViewById(R.id.layoutNoData);
        mListView = (ListView) findViewById(R.id.lsvResult);

        mAdapter = new ActionAdapter(mActivity, actionResId);
        mAdapter.setOnActionListener(actionListener);
        mListView.setAdapter(mAdapter);

        // Cancelling the criteria dialog also dismisses this one, so the result list never stays
        // open without criteria; only exceptions thrown synchronously by refresh are caught here.
        mQueryDialog = new QueryRenterDialog(mActivity, mBuildInfo) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);
                if (resultCode == Activity.RESULT_OK) {
                    QueryResultDialog.this.mFloor = getFloor();
                    QueryResultDialog.this.mHouseId = getHouseId();
                    QueryResultDialog.this.mUserName = getUserName();
                    QueryResultDialog.this.mPhoneNo = getPhoneNo();

                    try {
                        QueryResultDialog.this.refresh();
                    } catch (Exception e) {
                        L.e(QueryResultDialog.TAG, e);
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("刷新缓存失败，%s！", L.getMessage(e));
                        QueryResultDialog.this.dismiss();
                    }
                } else
                    QueryResultDialog.this.dismiss();
            }
        };
        mQueryDialog.setTitle(title);
    }

    /**
     * Clears the adapter and then sends one SQL batch. If the room, personnel-room and card tables
     * can be checked as present, the batch joins them; otherwise it reads only the authorisation
     * table and fills the room and card columns with constants.
     */
    private void queryRenter() {
        try {
            //重置
            mAdapter.clear();

            //准备
            String serverGuid = DataTable.guid2TableName(mBuildInfo.getServerId());
            // Each table name gets "@" plus the name derived from the server id, so each server's
            // copies of the tables are queried.
            String aTable = String.format("MJAreaAuthorInfo@%s", serverGuid);
            String pTable = String.format("PersonnelRoomInfo@%s", serverGuid);
            String rTable = String.format("RoomInfo@%s", serverGuid);
            String cTable = String.format("MJPersonelCardInfo@%s", serverGuid);
            // The text from makeExistsTableSql comes before each BEGIN. The first one guards the
            // whole batch on the authorisation table, and the second chooses the joined query over
            // the plain one at the ELSE.
            String extTableA = MAMsg0x00000011.makeExistsTableSql(aTable);
            String extTableO = MAMsg0x00000011.makeExistsTableSql(pTable, rTable, cTable);

            //条件(单引号转义)
            FormatBuilder whereBd2 = new FormatBuilder();
            // whereBd2 uses only columns of A, so it fits both branches. Quotes are doubled inside
            // the literal, so O'Neil becomes O''Neil. "%%" yields a literal % for a substring
            // match, so "Li" becomes LIKE '%Li%'.
            whereBd2.append(String.format("A.AreaId = %d", mBuildInfo.getId()));
            if (!TextUtils.isEmpty(mUserName))
                whereBd2.append(" AND A.FullName LIKE '%%%s%%'", mUserName.replace("'", "''"));
            if (!TextUtils.isEmpty(mPhoneNo))
                whereBd2.append(" AND A.PhoneNo LIKE '%%%s%%'", mPhoneNo.replace("'", "''"));

            // whereBd1 adds the filters on R.Floor and P.RoomID, which exist only in the joined
            // branch; that branch uses whereBd1 and the fallback branch uses whereBd2.
            FormatBuilder whereBd1 = new FormatBuilder("%s", whereBd2);
            if (mFloor != 0)
                whereBd1.append(" AND R.Floor = %d", mFloor);
            if (mHouseId != 0)
                whereBd1.append(" AND P.RoomID = %d", mHouseId);

            //拼接
            FormatBuilder sqlBd = new FormatBuilder(extTableA);
            sqlBd.append("BEGIN ");
            sqlBd.append(extTableO);
            sqlBd.append("  BEGIN ");
            sqlBd.append("    SELECT DISTINCT                 A.PersonnelID,");
            sqlBd.append("                                    A.IsEnabled,");
            sqlBd.append("           ISNULL(A.PhoneNo,'')       PhoneNo,");
            sqlBd.append("           ISNULL(A.FullName,'')      UserName,");
            sqlBd.append("           ISNULL(A.AuthorRecordID,0) AuthorId,");
            sqlBd.append("           ISNULL(R.Floor,0)          FloorNo,");
            sqlBd.append("           ISNULL(R.strFullName,'')   HouseName,");
            sqlBd.append("           ISNULL(c.CardNo,0)         CardNo,");
            // Grouping collapses the duplicate rows the joins produce, and MIN keeps the earliest
            // expiry. Style 120 gives "yyyy-mm-dd hh:mi:ss" in 19 characters, and a null becomes
            // the fixed default date, which row.getDate parses later.
            sqlBd.append("           ISNULL(CONVERT(VARCHAR(19),MIN(A.ExpireTime),120),'1899-12-30 23:59:59')   ExpireTime,");
            sqlBd.append("           ISNULL(CONVERT(VARCHAR(19),MIN(c.ValidEndTime),120),'1899-12-30 23:59:59') EndTime");
            sqlBd.append("    FROM %s A", aTable);
            sqlBd.append("         LEFT JOIN %s P ON P.UserID = A.PersonnelID", pTable);
            sqlBd.append("         LEFT JOIN %s R ON R.nID = P.RoomID", rTable);
            // CardType = 0 is part of the join condition rather than the WHERE, so a renter
            // without such a card still gets a row, with CardNo 0.
            sqlBd.append("         LEFT JOIN %s C ON C.PersonnelID = A.PersonnelID AND C.CardType = 0", cTable);
            sqlBd.append("    WHERE %s AND A.IsPersonnel = 1", whereBd1);
            sqlBd.append("    GROUP BY A.PersonnelID,A.IsEnabled,A.PhoneNo,A.FullName,A.AuthorRecordID,R.Floor,R.strFullName,C.CardNo");
            sqlBd.append("    ORDER BY FloorNo,HouseName,UserName");
            sqlBd.append("  END ");
            sqlBd.append("  ELSE ");
            sqlBd.append("  BEGIN ");
            sqlBd.append("    SELECT DISTINCT                 A.PersonnelID,");
            sqlBd.append("                                    A.IsEnabled,");
            sqlBd.append("           ISNULL(A.PhoneNo,'')       PhoneNo,");
            sqlBd.append("           ISNULL(A.FullName,'')      UserName,");
            sqlBd.append("           ISNULL(A.AuthorRecordID,0) AuthorId,");
            // These constants keep the same column names and order as the joined branch, so the
            // row parsing below works for either branch.
            sqlBd.append("                                    0 FloorNo,");
            sqlBd.append("                                   '' HouseName,");
            sqlBd.append("                                    0 CardNo,");
            sqlBd.append("           ISNULL(CONVERT(VARCHAR(19),A.ExpireTime,120),'1899-12-30 23:59:59') ExpireTime,");
            sqlBd.append("           '1899-12-30 23:59:59'      EndTime");
            sqlBd.append("    FROM %s A", aTable);
            sqlBd.append("    WHERE %s AND A.IsPersonnel = 1", whereBd2);
            sqlBd.append("    ORDER BY FloorNo,HouseName,UserName");
            sqlBd.append("  END ");
            sqlBd.append("END ");

            //查询
            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sqlBd.toString()) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    // An error bag ends the whole query: the progress dialog is closed, a toast
                    // with the server's description is shown and this dialog is dismissed, all on
                    // the UI thread.
                    if (backBag.isError())
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.closeProgressDialog();
                                mActivity.showToastDialog("查询租客信息失败，%s！", backBag.getResultDescribe(mBuildInfo.getServerId()));
                                QueryResultDialog.this.dismiss();
                            }
                        });
                    else {
                        DataTable dt = (DataTable) backBag.getValue(1);
                        List<ActionItem> actionItems = new ArrayList<>();
                        // A row whose parsing throws is logged and skipped, and the other rows are
                        // still listed; the items are collected first and then added to the
                        // adapter together.
                        for (int i = 0; i < dt.count(); i++) {
                            DataTable.DataRow row = dt.getRow(i);
                            try {
                                //变量数据
                                boolean isEnabled = row.getBoolean("IsEnabled", false);
                                int lowPeopleId = row.getInteger("PersonnelID", 0);
                                String userName = row.get("UserName");
                                String phoneNo = row.get("PhoneNo");
                                int floorNo = row.getInteger("FloorNo", 0);
                                String houseName = row.get("HouseName");
                                int authorId = row.getInteger("AuthorId", 0);
                                long cardNo = row.getLong("CardNo", 0L);
                                Date authorTime = row.getDate("ExpireTime");
                                Date endTime = row.getDate("EndTime");

                                //信息准备
                                ActionItem actionItem = new ActionItem(mBuildInfo.getServerId(), mBuildInfo.getId());
                                actionItem.setLowPeopleId(lowPeopleId);
                                actionItem.setUserName(userName);
                                actionItem.setPhoneNo(phoneNo);
                                actionItem.setFloorNo(floorNo);
                                actionItem.setHouseName(houseName);
                                actionItem.setAuthorId(authorId);
                                actionItem.setCardNo(cardNo);
                                actionItem.setAuthorTime(authorTime);
                                actionItem.setCardEndTime(endTime);
                                actionItem.setEnabled(isEnabled);

                                //添加数据
                                actionItems.add(actionItem);
                            } catch (Exception e) {
                                L.e(QueryResultDialog.TAG, e);
                            }
                        }

                        //刷新列表
                        for (ActionItem actionItem : actionItems)
                            mAdapter.addItem(actionItem);
                        mAdapter.refresh();
                        // Only the final bag triggers the list update; before then the progress
                        // dialog is shown again while later bags are awaited.
                        if (backBag.isEnd())
                            mMsgHandler.sendMessage(WHAT_RELOAD_RESULT);
                        else
                            mActivity.showProgressDialog("正在查询租客信息...");
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            L.e(TAG, e);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询租客信息失败，%s！", L.getMessage(e));
                    dismiss();
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();
        mQueryDialog.show();
    }

    /**
     * Shows the progress dialog and sends MAMsg0x0000001C for the area's server and id. Only the
     * reply marked as the end starts queryRenter; earlier replies just keep the progress dialog
     * visible.
     */
    public void refresh() {
        mActivity.showProgressDialog("正在查询租客信息...");
        ConnectHelper.sendMessage(new MAMsg0x0000001C(mBuildInfo.getServerId(), mBuildInfo.getId()) {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                if (backBag.isEnd())
                    queryRenter();
                else
                    mActivity.showProgressDialog("正在查询租客信息...");
                return true;
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {
        if (null != msg)
            switch (msg.what) {
                case WHAT_RELOAD_RESULT:
                    mAdapter.notifyDataSetChanged();
                    mActivity.closeProgressDialog();

                    if (mAdapter.getCount() <= 0) {
                        mLayoutNoData.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);

                        QuestionDialog questionDialog = new QuestionDialog(mActivity, "更换查询条件",
                                "未查询到可操作的租客，是否更换查询条件？", new QuestionDialog.ButtonStyle("重新查询", "取消")) {
                            @Override
                            protected void onDismissed(int resultCode, IntentData resultData) {
                                super.onDismissed(resultCode, resultData);
                                if (resultCode == Activity.RESULT_OK)
                                    QueryResultDialog.this.mQueryDialog.show();
                            }
                        };
                        questionDialog.show();
                    } else {
                        mLayoutNoData.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
    }

    /**
     * For use after an action changes an item. refresh runs on the calling thread while the notify
     * is posted to the UI thread, and errors from it are only logged.
     */
    public void refreshAdapter() {
        mAdapter.refresh();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
        });
    }
}
