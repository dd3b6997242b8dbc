/*
 * Dialog that lists tenants' insurance state. Calling show() also opens a renter query dialog.
 * When that dialog closes with result -1, the chosen server, building and house ids are stored and
 * a SQL query is sent. The reply callback turns each row into an InsuranceInfo, hands the list to
 * the adapter on the UI thread, and refreshAdapter updates the list and the amount text. Any other
 * result, a send exception or an error reply dismisses this dialog.
 */
package com.renteria.view.insurance;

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
import com.renteria.view.common_v2.QueryRenterDialog;

import java.util.ArrayList;
import java.util.List;

/***
 * 保险详情界面
 */
public class InsuranceResult extends BaseTitleDialog {

    private static final String TAG = InsuranceResult.class.getSimpleName();

    // 保险费用
    private TextView mTxvAmount;
    // 结果集
    private ListView mLsvResult;
    // 结果集适配器
    private InsuranceAdapter mAdapter;

    /**
     * Opened from show(); its result starts the whole load.
     */
    private QueryRenterDialog mQueryDialog;

    /**
     * These three ids are set only from the query dialog, just before loadInsuranceInfos reads
     * them.
     */
    private String mServerId;
    private int mBuildId;
    private int mHouseId;

    public InsuranceResult(BaseActivity activity) {
        super(activity, R.layout.dialog_build_insurance_info);

        setTitle("保险");
        mTxvAmount = (TextView) findViewById(R.id.txvAmount);
        mLsvResult = (ListView) findViewById(R.id.lsvResult);
        mAdapter = new InsuranceAdapter(mActivity);
        mLsvResult.setAdapter(mAdapter);

        mQueryDialog = new QueryRenterDialog(mActivity, false) {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData) {
                super.onDismissed(resultCode, resultData);

                // Only -1 leads to a load; any other result code closes this dialog as well.
                if (resultCode == -1) {
                    InsuranceResult.this.mServerId = getServerId();
                    InsuranceResult.this.mBuildId = getBuildId();
                    InsuranceResult.this.mHouseId = getHouseId();

                    // loadInsuranceInfos opens the progress dialog first, so an exception while
                    // building or sending must close it before the toast is shown.
                    try {
                        InsuranceResult.this.loadInsuranceInfos();
                    } catch (Exception e) {
                        L.e(InsuranceResult.TAG, e);
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("加载保险信息失败，%s！", L.getMessage(e));
                        InsuranceResult.this.dismiss();
                    }
                } else {
                    InsuranceResult.this.dismiss();
                }
            }
        };

        mQueryDialog.setTitle(getTitle());
    }

    /**
     * 加载保险信息
     */
    private void loadInsuranceInfos() {
        mActivity.showProgressDialog("正在加载保险信息...");

        // Each of the three tables is named per server, with the converted server guid added after
        // "@".
        String serverGuid = DataTable.guid2TableName(mServerId);
        String aiTable = String.format("AreaInfo@%s", serverGuid);
        String prTable = String.format("PersonnelRoomInfo@%s", serverGuid);
        String riTable = String.format("RoomInfo@%s", serverGuid);

        // 验证必需的数据表是否存在
        String extTableO = MAMsg0x00000011.makeExistsTableSql(aiTable, prTable, riTable);

        // 创建查询语句
        FormatBuilder sqlBd = new FormatBuilder(extTableO);
        // The BEGIN…END body is appended after the table-existence check built from the same three
        // names.
        sqlBd.append("BEGIN ");
        sqlBd.append("  SELECT RI.Floor FloorNo,");
        sqlBd.append("         RI.strFullName HouseName,");
        sqlBd.append("         PR.UserName UserName,");
        // A count rather than a flag; it is read back through getBoolean with false as the
        // default.
        sqlBd.append("         (SELECT COUNT(1) FROM PersonelInsurance  WHERE TenantID = PR.UserID) IsInsure");
        sqlBd.append("  FROM %s AI ", aiTable);
        sqlBd.append("  JOIN %s PR ON PR.BuildingID = AI.nID ", prTable);
        sqlBd.append("  JOIN %s RI ON PR.RoomID = RI.nID ", riTable);
        // These two joins keep only buildings whose landlord's login account equals the current
        // phone number.
        sqlBd.append("  JOIN LandlordManageScope LM ON PR.BuildingID = LM.BuildingID ");
        sqlBd.append("  JOIN UserInfo UI ON LM.LandlordID = UI.[Index] ");
        sqlBd.append("  WHERE PR.strCertificate IS NOT NULL AND PR.strCertificate != '' ");
        // Doubling single quotes keeps the phone number inside the quoted SQL literal.
        sqlBd.append("        AND UI.strloginaccounts = '%s' ", LoginHelper.getPhoneNo().replace("'", "''"));
        // An id of 0 or less adds no filter. For example, build 12 with house 0 returns every room
        // in building 12.
        if (mBuildId > 0) sqlBd.append(" AND AI.nID = %d", mBuildId);
        if (mHouseId > 0) sqlBd.append(" AND PR.RoomID = %d", mHouseId);
        sqlBd.append(" END ");

        // 发送保险信息查询请求
        ConnectHelper.sendMessage(new MAMsg0x00000011(1, sqlBd.toString()) {
            @Override
            public boolean onCallbackByMsg(final MessageBag backBag) {

                // The progress dialog is closed before branching, so it closes on both the error
                // and the success path.
                mActivity.closeProgressDialog();

                // The toast and dismiss are posted to the UI thread because they change dialogs.
                if (backBag.isError()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.showToastDialog("查询保险信息失败，%s！", backBag.getResultDescribe(InsuranceResult.this.mServerId));
                            InsuranceResult.this.dismiss();
                        }
                    });
                } else {
                    // The result table is taken from value index 1. A row whose fields fail to
                    // read is logged and skipped, and the other rows are still kept.
                    DataTable dt = (DataTable) backBag.getValue(1);
                    int count = dt.count();
                    final List<InsuranceInfo> insuranceInfos = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        DataTable.DataRow row = dt.getRow(i);

                        try {
                            // A missing FloorNo becomes 0, which can create a floor gap next to
                            // rows that have real floors.
                            int floorNo = row.getInteger("FloorNo", 0);
                            String houseName = row.get("HouseName");
                            String userName = row.get("UserName");
                            boolean isInsure = row.getBoolean("IsInsure", false);

                            InsuranceInfo item = new InsuranceInfo();
                            item.setFloorNo(floorNo);
                            item.setHouseName(houseName);
                            item.setUserName(userName);
                            item.setInsure(isInsure);

                            insuranceInfos.add(item);
                        } catch (Exception e) {
                            L.e(InsuranceResult.TAG, e);
                        }
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // reset does not notify, so refreshAdapter must follow it.
                            mAdapter.reset(insuranceInfos);
                            refreshAdapter();
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * 刷新数据集
     */
    public void refreshAdapter() {
        // When called off the main looper, it re-posts itself, so the body below runs only on the
        // UI thread.
        if (!isMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAdapter();
                }
            });
        } else {
            try {
                mAdapter.notifyDataSetChanged();

                // The amount is "5000" if any row is insured and "0" otherwise. For example, three
                // rows with one insured give "5000", and an empty list gives "0".
                boolean isInsure = false;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    InsuranceInfo item = mAdapter.getItem(i);
                    if (item.IsInsure()) {
                        isInsure = true;
                        break;
                    }
                }
                if (isInsure) {
                    mTxvAmount.setText("5000");
                } else {
                    mTxvAmount.setText("0");
                }
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }


    @Override
    public void show() {
        // This dialog is shown first and the query dialog on top of it; nothing loads until the
        // query dialog returns.
        super.show();
        mQueryDialog.show();
    }
}
