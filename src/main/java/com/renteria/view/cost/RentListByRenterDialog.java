/*
 * Dialog that lists tenants in a landlord's rooms together with whether each one is insured, for a
 * server, building and house chosen in a query dialog. show() opens QueryRenterDialog, and when it
 * closes with RESULT_OK, the chosen ids are stored and loadInsuranceInfos runs. loadInsuranceInfos
 * builds a SQL batch against server-specific table names, sends it with MAMsg0x00000011, and
 * converts the returned table into InsuranceInfo items. The adapter is reset on the UI thread, and
 * refreshAdapter sets the amount text from the items. Cancelling the query dialog, an error reply,
 * or an exception while building the request dismisses this dialog.
 */
package com.renteria.view.cost;

import android.app.Activity;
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
import com.renteria.view.insurance.InsuranceAdapter;
import com.renteria.view.insurance.InsuranceInfo;

import java.util.ArrayList;
import java.util.List;

public class RentListByRenterDialog extends BaseTitleDialog{
	private TextView  mTxvAmount;
	private ListView mLsvResult;

	private InsuranceAdapter mAdapter;
	private QueryRenterDialog mQueryDialog;
	
	/**
	 * Copied from the query dialog on RESULT_OK; a building or house id of 0 or less adds no
	 * filter for it.
	 */
	private String mServerId;
	private int	mBuildId;
	private int mHouseId;
	
	private void loadInsuranceInfos(){
		mActivity.showProgressDialog("正在加载保险信息...");

		// Per-server tables are named "<Table>@" plus the converted server id, and the batch is
		// prefixed with makeExistsTableSql for those three names.
		String sId = DataTable.guid2TableName(mServerId);
		String tAreaInfo = String.format("AreaInfo@%s", sId);
		String tPersonnelRoomInfo = String.format("PersonnelRoomInfo@%s", sId);
		String tRoomInfo = String.format("RoomInfo@%s", sId);

		String extTableOfExists = MAMsg0x00000011.makeExistsTableSql(
				tAreaInfo, tPersonnelRoomInfo, tRoomInfo);

		FormatBuilder sqlBd = new FormatBuilder(extTableOfExists);

		sqlBd.append("BEGIN ");
		sqlBd.append("  SELECT RI.Floor FloorNo,");
		sqlBd.append("         RI.strFullName HouseName,");
		sqlBd.append("         PR.UserName UserName,");
		// IsInsure is a count of PersonelInsurance rows for the tenant, read below with
		// getBoolean.
		sqlBd.append("         (SELECT COUNT(1) FROM PersonelInsurance "
				+ " WHERE TenantID = PR.UserID) IsInsure");
		sqlBd.append("  FROM %s AI ", tAreaInfo);
		sqlBd.append("  JOIN %s PR ON PR.BuildingID = AI.nID ", tPersonnelRoomInfo);
		sqlBd.append("  JOIN %s RI ON PR.RoomID = RI.nID ", tRoomInfo);
		sqlBd.append("  JOIN LandlordManageScope LM ON PR.BuildingID = LM.BuildingID ");
		sqlBd.append("  JOIN UserInfo UI ON LM.LandlordID = UI.[Index] ");
		
		// Only rows with a non-empty certificate, in buildings managed by the logged-in phone
		// number, are kept; single quotes in the number are doubled so it stays one SQL string
		// literal.
		sqlBd.append("  WHERE PR.strCertificate IS NOT NULL AND PR.strCertificate != '' ");
		sqlBd.append("        AND UI.strloginaccounts = '%s' ",LoginHelper.getPhoneNo().replace("'", "''"));
		
		// For mBuildId 12 and mHouseId 0, only " AND AI.nID = 12" is added.
		if (mBuildId > 0)
			sqlBd.append(" AND AI.nID = %d", mBuildId);
		if(mHouseId > 0)
			sqlBd.append(" AND PR.RoomID = %d", mHouseId);
		
		sqlBd.append(" END ");

		ConnectHelper.sendMessage(new MAMsg0x00000011(1,
				sqlBd.toString()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.closeProgressDialog();
				// The error path is posted to the UI thread because it shows a dialog and
				// dismisses this one.
				if (backBag.isError())
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.showToastDialog("查询保险信息失败，%s！",
									backBag.getResultDescribe(RentListByRenterDialog.this.mServerId));
							RentListByRenterDialog.this.dismiss();
						}
					});
				else {
					// The query result is read from value 1 of the reply bag.
					DataTable dt = (DataTable) backBag
							.getValue(1);

					int count = dt.count();
					final List<InsuranceInfo> insuranceInfos = new ArrayList<InsuranceInfo>();
					
					DataTable.DataRow row = null;
					for (int ix = 0; ix < count; ix++) {
						row = dt.getRow(ix);

						// A row that fails to convert is logged and skipped, and the loop goes on
						// with the remaining rows.
						try {
							int floorNo = row.getInteger("FloorNo", 0);//楼层
							String houseName = row.get("HouseName");//房间名
							String userName = row.get("UserName");//租客名
							boolean isInsure = row.getBoolean("IsInsure", false);//投保状态
						
							InsuranceInfo item = new InsuranceInfo();
							item.setFloorNo(floorNo);
							item.setHouseName(houseName);
							item.setUserName(userName);;
							item.setInsure(isInsure);
						
							insuranceInfos.add(item);
						} catch (Exception e) {
							L.e(RentListByRenterDialog.this.getLogTag("msg11Callback"), e);
						}
					}
					// The list is built on the callback's thread and handed to the adapter only on
					// the UI thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.reset(insuranceInfos);
							refreshAdapter();
						}
					});
				}
				return true;
			}
		});
	}
	
	public void refreshAdapter() {
		// When called off the main looper, it reposts itself, so the adapter and text view are
		// touched only on the main thread.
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
				
	        	// A single insured item is enough to set the amount to "5000"; an empty list or
	        	// one with no insured item gives "0".
	        	boolean isInsure = false;
	        	for(int i=0;i<mAdapter.getCount();i++){
	        		InsuranceInfo item = mAdapter.getItem(i);
	        		if(item.IsInsure()){
	        			isInsure = true;
	        			break;
	        		}
	        	}
				
	        	if(isInsure)
	        		mTxvAmount.setText("5000");
	        	else
	        		mTxvAmount.setText("0");
			} catch (Exception e) {
				L.e(getLogTag("refreshAdapter"), e);
			}
		}
	}
	
	@Override
	public void show() {
		super.show();
		
		// The query dialog opens over this one, and results load only after it closes.
		mQueryDialog.show();
	}
	
	public RentListByRenterDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_rent_print_list);
		
		setTitle("保险");
		
		mTxvAmount = (TextView) findViewById(R.id.txvAmount);
		mLsvResult = (ListView) findViewById(R.id.lsvResult);
		
		mAdapter = new InsuranceAdapter(mActivity);
		mLsvResult.setAdapter(mAdapter);
		
		mQueryDialog = new QueryRenterDialog(mActivity, false) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				if (resultCode == Activity.RESULT_OK) {
					
					// The ids are copied before loading because loadInsuranceInfos reads them from
					// these fields.
					RentListByRenterDialog.this.mServerId = getServerId();
					RentListByRenterDialog.this.mBuildId = getBuildId();
					RentListByRenterDialog.this.mHouseId = getHouseId();
					
					try {
						loadInsuranceInfos();
					} catch (Exception e) {
						// The progress dialog is closed here because loadInsuranceInfos opens it
						// before anything that can throw.
						L.e(getLogTag("onDismissed"),e);
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("加载保险信息失败，%s！", L.getMessage(e));
						RentListByRenterDialog.this.dismiss();
					}
				} else
					RentListByRenterDialog.this.dismiss();
			}
		};
		// The query dialog reuses this dialog's title.
		mQueryDialog.setTitle(getTitle());
	}
}
