/*
 * Shows one building's bills for a chosen month as two tabbed lists: rooms that already have a
 * bill on the bill server and occupied rooms that have none yet. On each show, a background task
 * posts the current and the previous month to the bill server and parses the JSON into current
 * bills (mBills, with summed amounts) and previous bills (mPreBills). On success, the building's
 * tenant data is synced through ConnectHelper and the building's occupied rooms are queried. Each
 * queried room goes to the paid list if it has a current bill, otherwise to the unpaid list.
 * Picking an unpaid room builds a new bill whose starting values come from the building defaults
 * and the previous month's bill.
 */
package com.renteria.view.expenses;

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
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseBillListDialog extends BaseTitleDialog {
	
	/**
	 * Holds the constructor arguments and the running sums that getBillHouse adds to for the
	 * current month.
	 */
	private static class UiData {
		public String mServerId;
		public int mBuildId;
		public String mBuildName;
		public int mYear;
		public int mMonth;
		public Map<Integer, Double> mOtherFeeDefault;
		
		/**
		 * Reset to zero by reloadHouseBillInfo before each load; mWaterAmount holds water plus
		 * electric totals.
		 */
		public double mTotalAmount;
		public double mRentAmount;
		public double mWaterAmount;
		public double mOtherAmount;
	}
	
	/*
	 * ================================================================================================================
	 * ============================== 字段定义
	 * ================================================================================================================
	 */
	/***** 数据 *****/
	private UiData mUiData = new UiData();
	/***** UI *****/
	private TextView mTxvTotal;
	private TextView mTxvRent;
	private TextView mTxvWater;
	private TextView mTxvOther;
	private ListView mLsvPaidResult;
	private ListView mLsvUnpaidResult;
	private Button mBtnUnpaid;
	private Button mBtnPaid;
	/**
	 * Current-month bills keyed by room id; loadRecord removes each bill once its room is matched
	 * and clears the map when the query ends.
	 */
	private SparseArray<HouseBillInfo> mBills;
	/**
	 * Previous-month bills keyed by room id; read when an unpaid room is opened, to carry forward
	 * rent and meter readings.
	 */
	private SparseArray<HouseBillInfo> mPreBills;
	private HouseUnpaidBillListAdapter mUnpaidAdapter;
	private HousePaidBillListAdapter mPaidAdapter;
	/**
	 * Logs every click before switching the visible tab.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onClick(View v) {
			saveUseLog("Click", v);
			switch (v.getId()) {
			// 切换显示未缴费
			case R.id.btnUnpaid:
				showTabPage(true);
				break;
			// 切换显示已缴费
			case R.id.btnPaid:
				showTabPage(false);
				break;
			}
			;
		}
	};
	
	/*
	 * ================================================================================================================
	 * ============================== 构造函数
	 * ================================================================================================================
	 */
	public HouseBillListDialog(BaseActivity parent, String serverId, int buildId, String buildName, 
			int dataYear, int dataMonth, Map<Integer, Double> otherFeeDefault) {
		// Binds the views and builds both adapters; no data is loaded here, because show starts
		// the reload.
		super(parent, R.layout.dialog_house_bill_list);
		
		setTitle(String.format("%d月账单：%s", dataMonth, buildName));
		mUiData.mServerId = serverId;
		mUiData.mBuildId = buildId;
		mUiData.mBuildName = buildName;
		mUiData.mYear = dataYear;
		mUiData.mMonth = dataMonth;
		mUiData.mOtherFeeDefault = otherFeeDefault;
		
		// 绑定屏幕元素
		mTxvTotal = (TextView)findViewById(R.id.txvTotal);
		mTxvRent = (TextView)findViewById(R.id.txvRent);
		mTxvWater = (TextView)findViewById(R.id.txvWater);
		mTxvOther = (TextView)findViewById(R.id.txvOther);
		mLsvPaidResult = (ListView)findViewById(R.id.lsvPaidResult);
		mLsvUnpaidResult = (ListView)findViewById(R.id.lsvUnpaidResult);
		mBtnUnpaid = (Button)findViewById(R.id.btnUnpaid);
		mBtnPaid = (Button)findViewById(R.id.btnPaid);
		
		// 初始化
		mBills = new SparseArray<HouseBillInfo> ();
		mPreBills = new SparseArray<HouseBillInfo> ();
		// Unpaid rooms have no current bill, so a click creates a fresh one for the dialog's year
		// and month before opening the editor.
		mUnpaidAdapter = new HouseUnpaidBillListAdapter(mActivity) {
			
			@Override
			public void onItemClick(int houseId, String houseName)
			{
				saveUseLog("Click", houseName);
				
				HouseBillInfo billInfo = new HouseBillInfo(mUiData.mServerId, mUiData.mBuildId, 
						mUiData.mBuildName, houseId, houseName);
				billInfo.setBillMonth(mUiData.mYear, mUiData.mMonth);
				
				BaseFeeInfo waterFee = billInfo.getWaterFee();
				BaseFeeInfo electricFee = billInfo.getElectricFee();
				
				/* 添加账务单统一物业费设置 */
				if (mUiData.mOtherFeeDefault != null)
				{
					// Key 0 sets the water unit price, key 1 the electric unit price, and any
					// other key adds a sorted extra fee whose original and current totals both
					// start at the default amount.
					for (Map.Entry<Integer, Double> entry : mUiData.mOtherFeeDefault.entrySet())
					{
						switch (entry.getKey())
						{
						case 0:
							waterFee.setPrice(entry.getValue());
							break;
						case 1:
							electricFee.setPrice(entry.getValue());
							break;
						default:
							OtherFeeInfo otherFee = billInfo.addOtherFee(entry.getKey());
							otherFee.setOrgTotal(entry.getValue());
							break;
						}
					}
				}
				
				// With a previous bill, rent starts at last month's rent total, and each meter
				// starts at last month's end reading; for example, an end reading of 1200 becomes
				// this month's start, so only new usage is charged.
				HouseBillInfo preBillInfo = mPreBills.get(houseId);
				if (preBillInfo != null)
				{
					billInfo.getRentFee().setOrgTotal(preBillInfo.getRentFee().getTotal());
					waterFee.setOrgStart(preBillInfo.getWaterFee().getEnd());
					electricFee.setOrgStart(preBillInfo.getElectricFee().getEnd());
				}
				
				// A result code of -1 opens the saved bill read-only, and closing that view
				// reloads the whole list so the room moves to the paid tab.
				new HouseBillDetailDialog(HouseBillListDialog.this.mActivity, billInfo) {
					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						// -1 表示保存成功
						if (resultCode == -1) {
							new HouseBillDetailViewDialog(mActivity, mBillInfo) {
								@Override
								protected void onDismissed(int resultCode, IntentData resultData) {
									super.onDismissed(resultCode, resultData);
									HouseBillListDialog.this.reloadHouseBillInfo();
								}
							}.show();
						}
					}
				}.show();
			}
		};
		// Paid rooms already have a complete bill, so a click only opens it read-only.
		mPaidAdapter = new HousePaidBillListAdapter(mActivity) {
			
			@Override
			public void onItemClick(HouseBillInfo billInfo) {
				saveUseLog("Click", billInfo.HouseName);
				new HouseBillDetailViewDialog(HouseBillListDialog.this.mActivity, billInfo).show();
			}
		};
		
		// 事件绑定
		mBtnUnpaid.setOnClickListener(mOnClick);
		mBtnPaid.setOnClickListener(mOnClick);
		mLsvPaidResult.setAdapter(mPaidAdapter);
		mLsvUnpaidResult.setAdapter(mUnpaidAdapter);
	}


	/**
	 * Every show resets to the unpaid tab and fetches fresh data, so reopening the dialog never
	 * shows stale lists.
	 */
	@Override
	public void show() {
		super.show();
		
		showTabPage(true);
		reloadHouseBillInfo();
	}
	
	/*
	 * ================================================================================================================
	 * ============================== 逻辑函数
	 * ================================================================================================================
	 */
	/**
	 * 切换显示未缴费/已缴费页面
	 */
	private void showTabPage(boolean unpaid)
	{
		// Exactly one button is selected and exactly one list is visible at a time.
		if (unpaid)
		{
			mBtnPaid.setSelected(false);
			mLsvPaidResult.setVisibility(View.GONE);
			mBtnUnpaid.setSelected(true);
			mLsvUnpaidResult.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnUnpaid.setSelected(false);
			mLsvUnpaidResult.setVisibility(View.GONE);
			mBtnPaid.setSelected(true);
			mLsvPaidResult.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears the maps and sums before the background task fills them; the clear must come first,
	 * because getBillHouse only adds to both.
	 */
	private void reloadHouseBillInfo()
	{
		mActivity.showProgressDialog(30000, "正在同步房间信息...");
		/* 清空旧数据 */
		mBills.clear();
		mPreBills.clear();
		mUiData.mTotalAmount = 0;
		mUiData.mRentAmount = 0;
		mUiData.mWaterAmount = 0;
		mUiData.mOtherAmount = 0;
		
		// doInBackground returns null on success or an error text; network and JSON work stay off
		// the UI thread, and onPostExecute runs on it.
		new AsyncTask<Void, Void, String> () {

			@Override
			protected String doInBackground(Void... arg0) {
				String error;
				try
				{
					String result;
					/* 本月账单 */
					result = getHouseFeeInfo(mUiData.mYear, mUiData.mMonth);
					if (!TextUtils.isEmpty(result)) {
						getBillHouse(result, false);
					}
					
					/* 上月账单 */
					int preMonth = mUiData.mMonth - 1;
					int preYear = mUiData.mYear;
					// January wraps to December of the year before: month 1 of year Y gives month
					// 12 of Y-1.
					if (preMonth <= 0) {
						preMonth = 12;
						preYear = mUiData.mYear - 1;
					}
					result = getHouseFeeInfo(preYear, preMonth);
					if (!TextUtils.isEmpty(result)) {
						getBillHouse(result, true);
					}
					
					error = null;
				}
				catch (SocketTimeoutException te)
				{
					L.e(getLogTag("reloadHouseBillInfo"), te);
					error = "网络故障（错误码：408），请稍后再试或联系客服";
				}
				catch (Exception e)
				{
					L.e(getLogTag("reloadHouseBillInfo"), e);
					error = String.format("网络故障（错误码：601），请稍后再试或联系客服");
				}
				return error;
			}

			@Override
			protected void onPostExecute(String error)
			{
				// On error the progress dialog is closed and nothing further loads; on success
				// syncAndLoadRecord takes over the progress dialog.
				if (!TextUtils.isEmpty(error))
				{
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("查询房间信息失败，%s！", error);
				}
				else
				{
					syncAndLoadRecord();
				}
				
				// The sums are shown in both cases, so after a failure they show whatever was
				// summed before the exception.
				mTxvTotal.setText(String.format("%.1f", mUiData.mTotalAmount));	
				mTxvRent.setText(String.format("%.1f", mUiData.mRentAmount));	
				mTxvWater.setText(String.format("%.1f", mUiData.mWaterAmount));	
				mTxvOther.setText(String.format("%.1f", mUiData.mOtherAmount));	
			}
		}.execute();
	}
	
	/**
	 * Posts one form field named json and returns the response body, or null on 204 (no bills for
	 * that month); any other status throws IOException, which the caller reports as a network
	 * failure.
	 */
	private String getHouseFeeInfo(int year, int month) throws IOException
	{
		String result;
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), MetaDataHelper.getTimeout());
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), MetaDataHelper.getTimeout());
		HttpPost httppost = new HttpPost(MetaDataHelper.getBillServerAddress());

		/* 产生唯一戳 */
		long stamp = LoginHelper.getServerTime().getTime() * 1000 + new Random().nextInt(1000);
		// The stamp is the server time in milliseconds times 1000 plus a random 0 to 999, which
		// makes each request's stamp differ; duration is the year padded to four digits followed
		// by the month padded to two.
		String jsonData = "{\"stamp\":\"" + stamp + "\", "
				+ "\"type\":\"1\", "
				+ "\"building_id\":\"" + mUiData.mBuildId + "\", "
				+ "\"duration\":\"" + String.format("%04d%02d", year, month) + "\"}";

		/* 添加参数 */
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("json", jsonData));

		/* 提交请求 */
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		saveUseLog("HttpPost", String.format("%s:%s", MetaDataHelper.getBillServerAddress(), jsonData));
		try {
		HttpResponse response = httpclient.execute(httppost);

		/* 接受响应结果 */
		int statusCode = response.getStatusLine().getStatusCode();
		saveUseLog("HttpPost", String.format("ResponseCode:%d", statusCode));
		// 204 means no content and becomes null, which the caller skips through TextUtils.isEmpty.
		if (statusCode == 204) {
			result = null;
		} else if (statusCode == 200) {
			result = EntityUtils.toString(response.getEntity());
		} else {
			throw new IOException(String.format("错误码（%d）", statusCode));
		}
		} finally {
			// Runs on success and on failure, so each call's connections are released.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Expects an object "rooms" whose keys are room ids, each holding a "bills" object keyed by
	 * bill number; only the first bill number of each room is used.
	 */
	private void getBillHouse(String value, boolean isPre) throws JSONException
	{
		JSONObject resultJson = new JSONObject(value);
		JSONObject roomsJson = resultJson.optJSONObject("rooms");
		if (roomsJson != null && roomsJson.length() > 0)
		{
			JSONArray names = roomsJson.names();
			for (int i=0; i<names.length(); i++)
			{
				String billNo;
				HouseBillInfo billInfo;
				// Room ids come from the key names; a key that is not an integer gives 0.
				int roomId = names.optInt(i);
				String roomIdKey = String.valueOf(roomId);
				JSONObject roomJson = roomsJson.getJSONObject(roomIdKey);
				JSONObject billsJson = roomJson.optJSONObject("bills");
				if (billsJson != null)
				{
					JSONArray billNoArray = billsJson.names();
					if (billNoArray != null && billNoArray.length() > 0)
					{
						billNo = billNoArray.getString(0);
						String billJson = billsJson.optString(billNo);
						billInfo = new HouseBillInfo(mUiData.mServerId, mUiData.mBuildId, 
								mUiData.mBuildName, roomId);
						billInfo.BillNo = billNo;
						billInfo.setBillMonth(mUiData.mYear, mUiData.mMonth);
						billInfo.fillFeeFromJson(billJson);
						
						// Previous-month bills are only stored for carrying values forward, so
						// they never add to the displayed sums.
						if (isPre) {
							mPreBills.put(roomId, billInfo);
						} else {
							mBills.put(roomId, billInfo);
							mUiData.mTotalAmount += billInfo.getTotal();
							mUiData.mRentAmount += billInfo.getRentFee().getTotal();
							// Water and electric are shown together as one amount.
							mUiData.mWaterAmount += billInfo.getWaterFee().getTotal() + billInfo.getElectricFee().getTotal();
							for (OtherFeeInfo otherFee : billInfo.getOtherFee()) {
								mUiData.mOtherAmount += otherFee.getTotal();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The callback can run several times; only the final message (isEnd) starts loadRecord, and
	 * earlier ones keep the progress dialog up.
	 */
	private void syncAndLoadRecord()
	{
		mActivity.showProgressDialog("正在同步租客信息...");
		// 同步基础数据
		ConnectHelper.sendMessage(new MAMsg0x00000023(mUiData.mServerId, mUiData.mBuildId) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				// Returning true from each callback is required by the MAMsg callback contract as
				// the code uses it.
				if (backBag.isEnd()) {
					loadRecord();
				}
				else
				{
					mActivity.showProgressDialog("正在同步租客信息...");
				}
				
				return true;
			}
		});
	}
	
	/**
	 * 查询楼栋账单信息
	 */
	private void loadRecord()
	{
		// Sorts the building's occupied rooms into paid and unpaid by checking each room id
		// against mBills, and it depends on reloadHouseBillInfo having filled mBills first.
		mActivity.showProgressDialog("正在查询房间信息...");
		// 查询基础信息（有哪些租客）
		try
		{
			// Each server's tables carry a suffix made from its guid, so the three names are built
			// for this server.
			String serverGuid = DataTable.guid2TableName(mUiData.mServerId);
			String rTable = String.format("RoomInfo@%s", serverGuid);
			String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
			String pTable = String.format("PersonnelRoomInfo@%s", serverGuid);
			
			// The query returns only rooms of this building that have at least one row in the
			// personnel table, meaning rooms with a tenant.
			String existsTable = MAMsg0x00000011.makeExistsTableSql(bTable, rTable);
			FormatBuilder sql = new FormatBuilder(existsTable);
			sql.append("BEGIN ");
			sql.append("  SELECT R.Floor, R.nID HouseId,R.strFullName HouseName");
			sql.append("  FROM %s R JOIN %s B ON B.ChildID = R.nid", rTable, bTable);
			sql.append("  WHERE B.ContainerID = %d", mUiData.mBuildId);
			sql.append("    AND EXISTS(SELECT P.UserID FROM %s P WHERE P.BuildingID = B.ContainerID AND P.RoomID = B.ChildID)", pTable);
			sql.append("END");
			
			// Cleared before sending because rows may come back over several callbacks, each
			// adding to the adapters.
			mUnpaidAdapter.clear();
			mPaidAdapter.clear();
			ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {
				
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					try
					{
						if (backBag.isError())
						{
							mActivity.closeProgressDialog();
							mActivity.showToastDialog("查询房间信息失败，%s！", backBag.getResultDescribe(mUiData.mServerId));
						}
						else
						{
							DataTable dt = (DataTable)backBag.getValue(1);
							for (int i=0; i<dt.count(); i++)
							{
								DataTable.DataRow row = dt.getRow(i);
								int floorNo = row.getInteger("Floor", 0);
								int houseId = row.getInteger("HouseId", 0);
								String houseName = row.get("HouseName");
								
								// Rows with no HouseId read as 0 and are skipped.
								if (houseId != 0)
								{
									// Removing the matched bill leaves in mBills only bills whose
									// room was not returned by the query.
									HouseBillInfo billInfo = mBills.get(houseId);
									if (billInfo != null)
									{
										billInfo.HouseName = houseName;
										billInfo.FloorNo = floorNo;
										mPaidAdapter.addItem(billInfo);
										mBills.remove(houseId);
									}
									else
									{
										mUnpaidAdapter.addItem(floorNo, houseId, houseName);
									}
								}
							}
							
							// Results may come in several messages; the leftover step and the UI
							// refresh wait for the last one.
							if (backBag.isEnd())
							{
								// Bills for rooms outside the query result (for example, rooms
								// with no tenant now) still count as paid, shown with an empty
								// name and floor 0.
								for (int i=0; i<mBills.size(); i++) {
									HouseBillInfo billInfo = mBills.valueAt(i);
									billInfo.HouseName = "";
									billInfo.FloorNo = 0;
									mPaidAdapter.addItem(mBills.valueAt(i));
								}
								
								mBills.clear();
								// The callback thread is not assumed to be the UI thread, so
								// button texts and adapter refreshes are posted to it.
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mBtnUnpaid.setText(String.format("未缴费（%d间）", mUnpaidAdapter.getHouseCount()));	
										mBtnPaid.setText(String.format("已缴费（%d间）", mPaidAdapter.getCount()));	
										mUnpaidAdapter.notifyDataSetChanged();
										mPaidAdapter.notifyDataSetChanged();
										mActivity.closeProgressDialog();
									}
								});
							}
							else
							{
								mActivity.showProgressDialog("正在查询房间信息...");
							}
						}
					}
					catch (final Exception e)
					{
						// Refreshes with whatever rows were added before the failure, then closes
						// the progress dialog and reports the error.
						L.e(HouseBillListDialog.this.getLogTag("loadHouse"), e);
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mBtnUnpaid.setText(String.format("未缴费（%d间）", mUnpaidAdapter.getHouseCount()));	
								mBtnPaid.setText(String.format("已缴费（%d间）", mPaidAdapter.getCount()));	
								mUnpaidAdapter.notifyDataSetChanged();
								mPaidAdapter.notifyDataSetChanged();
								mActivity.closeProgressDialog();
								mActivity.showToastDialog("查询房间信息失败，%s！", L.getMessage(e));
							}
						});
					}
					return true;
				}
			});
		}
		catch (Exception e)
		{
			// Covers failures while building or sending the query, before any callback runs.
			L.e("NoActivateRecordDialog.loadRecord", e);
			mActivity.closeProgressDialog();
			mActivity.showToastDialog("查询楼栋账单信息失败，%s！", L.getMessage(e));
		}
	}
	
	/**
	 * A fee given only as an amount, with an original amount to compare against; the key picks the
	 * name, where -1 is rent, 0 water, 1 electricity, 2 internet, 3 management and anything else
	 * other.
	 */
	public static class OtherFeeInfo
	{
		private int mKey;
		private String mName;
		private double mOrgTotal;
		private double mTotal;
		
		public int getKey() {
			return mKey;
		}
		
		public String getName() {
			return mName;
		}
		
		public double getOrgTotal() {
			return mOrgTotal;
		}
		/**
		 * Sets the current total as well only while it is 0 or below, so an amount the user
		 * already entered survives a later default; for example, an original of 500 over a total
		 * of 0 sets both to 500.
		 */
		public void setOrgTotal(double total) {
			mOrgTotal = total;
			if (mTotal <= 0) {
				setTotal(mOrgTotal);
			}
		}
		
		public double getTotal() {
			return mTotal;
		}
		/**
		 * Always calls onTotalChanged, even when the value is unchanged.
		 */
		public void setTotal(double total) {
			mTotal = total;
			onTotalChanged();;
		}
		
		/**
		 * An original of 0 means there is nothing to compare against, so the fee never counts as
		 * changed; otherwise a gap above 0.001 counts.
		 */
		public boolean isChangedTotal() {
			return mOrgTotal != 0 && Math.abs(mOrgTotal - mTotal) > 0.001;
		}
		
		public OtherFeeInfo(int key)
		{
			mKey = key;
			switch (key)
			{
			case -1:
				mName = "房租";
				break;
			case 0:
				mName = "水费";
				break;
			case 1:
				mName = "电费";
				break;
			case 2:
				mName = "网费";
				break;
			case 3:
				mName = "管理费";
				break;
			default:
				mName = "其它";
				break;
			}
		}

		/**
		 * Hook for owners; HouseBillInfo overrides it to recompute the bill total.
		 */
		protected void onTotalChanged() {}
	}
	
	/**
	 * A metered fee whose total is (end - start) × price, recomputed on every setter and reported
	 * through onTotalChanged only when it changes.
	 */
	public static class BaseFeeInfo
	{
		private double mOrgStart;
		private double mStart;
		private double mEnd;
		private double mPrice;
		private double mTotal;
		
		public double getOrgStart() {
			return mOrgStart;
		}
		/**
		 * Copies into the start reading only while that is 0 or below, so a start the user already
		 * entered is kept.
		 */
		public void setOrgStart(double start) {
			mOrgStart = start;
			if (mStart <= 0) {
				setStart(mOrgStart);
			}
		}
		
		public double getStart() {
			return mStart;
		}
		public void setStart(double start) {
			mStart = start; 
			refreshTotal();;
		}
		
		public double getEnd() {
			return mEnd;
		}
		public void setEnd(double end) {
			mEnd = end; 
			refreshTotal();;
		}
		
		public double getPrice() {
			return mPrice;
		}
		public void setPrice(double price) {
			mPrice = price; 
			refreshTotal();;
		}
		
		public double getTotal() {
			return mTotal;
		}
		
		/**
		 * Same rule as OtherFeeInfo.isChangedTotal, applied to the start reading.
		 */
		public boolean isChangedStart() {
			return mOrgStart != 0 && Math.abs(mOrgStart - mStart) > 0.001;
		}
		
		/**
		 * Writes raw doubles, while HouseBillInfo.toJsonObject writes formatted strings for the
		 * same fields.
		 */
		public JSONObject toJsonObject() throws JSONException
		{
			JSONObject waterFee = new JSONObject();
			waterFee.put("start", mStart);
			waterFee.put("end", mEnd);
			waterFee.put("price", mPrice);
			return waterFee;
		}
		
		/**
		 * Sets the fields directly and recomputes once; org.json optDouble yields NaN for a
		 * missing key, which then flows into the total.
		 */
		public void fillFromJson(JSONObject jsonObj)
		{
			mOrgStart = jsonObj.optDouble("start");
			mStart = mOrgStart;
			mEnd = jsonObj.optDouble("end");
			mPrice = jsonObj.optDouble("price");
			refreshTotal();;
		}
		
		protected void onTotalChanged() {}

		/**
		 * An end reading of 0 or below means not yet entered, so the total is 0 whatever the start
		 * and price.
		 */
		private void refreshTotal()
		{
			double newTotal = 0;
			if (mEnd > 0)
			{
				newTotal = mEnd - mStart;
			}
			// 表读数归零后重新计数
			if (newTotal < 0)
			{
				// A negative usage is taken as the meter rolling over, so a power of ten above the
				// start is added: start 9990, end 20 gives -9970 + 10000 = 30 units.
				newTotal += getMaxValue(mStart);
			}
			// Continuing the example, 30 units at price 2.0 gives a total of 60.
			newTotal = newTotal * mPrice;
			
			// Only a real change notifies, which stops repeated bill-total recomputation when a
			// setter leaves the result the same.
			if (mTotal != newTotal)
			{
				mTotal = newTotal;
				onTotalChanged();
			}
		}
		
		/**
		 * Returns 10 raised to the number of digits in the integer part: 9990 gives 10000, 0.5
		 * gives 10.
		 */
		private int getMaxValue(double value) {
			int maxValue = (int)value;
			String valueText = "1";
			for (int i=0; i<String.valueOf(maxValue).length(); i++)
				valueText += "0";
			return Integer.valueOf(valueText);
		}
	}
	
	/**
	 * One room's bill for one month; every fee notifies it through onTotalChanged, so mTotal stays
	 * rent plus water plus electric plus all other fees.
	 */
	public static class HouseBillInfo
	{
		public String ServerId;
		public int BuildId;
		public String BuildName;
		public int HouseId;
		public String HouseName;
		public int FloorNo;
		public String UserName;
		private int Year;
		private int Month;
		public Date StartTime;
		public Date EndTime;
		public String BillNo;
		private String _drawer;
		private double mTotal;
		private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		private Random mRandom = new Random();
		/**
		 * Each fee is an anonymous subclass whose hook calls refreshTotal; a fee created without
		 * this hook would not update mTotal.
		 */
		private OtherFeeInfo mRentFee = new OtherFeeInfo(-1) {
			@Override
			protected void onTotalChanged() {
				HouseBillInfo.this.refreshTotal();
			}
		};
		private BaseFeeInfo mWaterFee = new BaseFeeInfo() {
			@Override
			protected void onTotalChanged() {
				HouseBillInfo.this.refreshTotal();
			}};
		private BaseFeeInfo mElectricFee = new BaseFeeInfo() {
			@Override
			protected void onTotalChanged() {
				HouseBillInfo.this.refreshTotal();
			}};
		private List<OtherFeeInfo> mOtherFee = new ArrayList<OtherFeeInfo> ();
		
		public HouseBillInfo(String serverId, int buildId, String buildName, int houseId) {
			ServerId = serverId;
			BuildId = buildId;
			BuildName = buildName;
			HouseId = houseId;
		}
		
		public HouseBillInfo(String serverId, int buildId, String buildName, int houseId, String houseName) {
			this(serverId, buildId, buildName, houseId);
			HouseName = houseName;
		}
		
		public OtherFeeInfo getRentFee() {
			return mRentFee;
		}
		
		public BaseFeeInfo getWaterFee() {
			return mWaterFee;
		}
		
		public BaseFeeInfo getElectricFee() {
			return mElectricFee;
		}
		
		/**
		 * Returns a new array, so callers cannot add to or remove from the internal list through
		 * it.
		 */
		public OtherFeeInfo[] getOtherFee() {
			OtherFeeInfo[] otherFees = new OtherFeeInfo[mOtherFee.size()];
			mOtherFee.toArray(otherFees);
			return otherFees;
		}
		
		public double getTotal() {
			return mTotal;
		}
		
		/**
		 * Inserts the fee into mOtherFee, which is kept in ascending key order, and wires the new
		 * fee to refreshTotal.
		 */
		public OtherFeeInfo addOtherFee(int key)
		{
			OtherFeeInfo otherFee = new OtherFeeInfo(key) {
				@Override
				protected void onTotalChanged() {
					HouseBillInfo.this.refreshTotal();
				}
			};
			OtherFeeInfo item;
			int index = 0;
			for (int i=0; i<mOtherFee.size(); i++) {
				item = mOtherFee.get(i);
				// The index ends just after the last smaller key: with keys [2, 5], adding 3 gives
				// index 1 and the list [2, 3, 5]; adding another 2 stops at index 0, placing it
				// before the existing 2.
				if (key > item.getKey())
					index = i + 1;
				else
					break;
			}
			// An index equal to the size, as when adding 9 to [2, 5], appends at the end.
			if (index >= 0 && index < mOtherFee.size())
				mOtherFee.add(index, otherFee);
			else
				mOtherFee.add(otherFee);
			
			return otherFee;
		}
		
		public String getDrawer() {
			return _drawer;
		}
		public void setDrawer(String drawer) {
			_drawer = drawer;
		}
		
		/**
		 * Builds a 20-character bill number from a 16-hex-character hash of the server, building
		 * and room ids plus four digits that vary with the time of day and a random number.
		 */
		public void makeBillNo() {
			Date curDate = new Date();
			int radom = (curDate.getHours() + curDate.getMinutes() + curDate.getSeconds()) * 60;
			// Ids are zero-padded to ten digits, so the same server, building and room always hash
			// to the same 16 characters.
			String billNo = String.format("%s%010d%010d", ServerId, BuildId, HouseId);;
			billNo = get16MD5Str(billNo);
			// The suffix is (hours + minutes + seconds) × 60 plus a random 0 to 98, padded to at
			// least four digits.
			billNo = String.format("%s%04d", billNo, mRandom.nextInt(99) + radom);
			BillNo = billNo;
		}
		
		/**
		 * Calendar months start at 0, so month is shifted by one; StartTime is day 1 and EndTime
		 * the month's last day, both keeping the current time of day.
		 */
		public void setBillMonth(int year, int month) 
		{
			Year = year;
			Month = month;
			
			Calendar ca = Calendar.getInstance();
			ca.set(year, month - 1, 1);
			StartTime = ca.getTime();
			// getActualMaximum gives the real length of the month, including 29 in a leap
			// February.
			ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
			EndTime = ca.getTime();
		}
		
		/**
		 * Numbers are sent as strings: meter readings with one decimal, prices and amounts with
		 * two; "duration" uses the same year-month format as the query.
		 */
		public JSONObject toJsonObject() throws JSONException
		{
			JSONObject json, feeObj, waterFee, electricFee, otherFee;
			
			/* 水电 */
			waterFee = new JSONObject();
			waterFee.put("start", String.format("%.1f", mWaterFee.getStart()));
			waterFee.put("end", String.format("%.1f", mWaterFee.getEnd()));
			waterFee.put("price", String.format("%.2f", mWaterFee.getPrice()));
			electricFee = new JSONObject();
			electricFee.put("start", String.format("%.1f", mElectricFee.getStart()));
			electricFee.put("end", String.format("%.1f", mElectricFee.getEnd()));
			electricFee.put("price", String.format("%.2f", mElectricFee.getPrice()));
			
			/* 其它费用 */
			otherFee = new JSONObject();
			// Other fees are keyed by their numeric key as text; with two fees of the same key the
			// later one overwrites the earlier in this object, while other_amount_num still counts
			// both.
			for (OtherFeeInfo fee : mOtherFee) {
				otherFee.put(String.valueOf(fee.getKey()), String.format("%.2f", fee.getTotal()));
			}
			
			/* 收费信息 */
			feeObj = new JSONObject();
			feeObj.put("rent_amount", String.format("%.2f", mRentFee.getTotal()));
			feeObj.put("water_amount", waterFee);
			feeObj.put("electric_amount", electricFee);
			feeObj.put("other_amount_num", mOtherFee.size());
			feeObj.put("other_amount", otherFee);
			feeObj.put("name", UserName);
			
			/* 账务信息 */
			json = new JSONObject();
			json.put("bill_id", BillNo);
			json.put("building_id", String.valueOf(BuildId));
			json.put("room_no", String.valueOf(HouseId));
			json.put("duration", String.format("%04d%02d", Year, Month));
			// "time" is the server's current date in yyyyMMdd form, not the bill month.
			json.put("time", format.format(LoginHelper.getServerTime()));
			json.put("fee", feeObj);
			json.put("drawer", _drawer);
			return json;
		}
		
		/**
		 * An empty string leaves the bill untouched; otherwise fees come from rent_amount,
		 * water_amount, electric_amount and other_amount, and extra fees are appended through
		 * addOtherFee, so filling the same object twice duplicates them.
		 */
		public void fillFeeFromJson(String jsonString) throws JSONException {
			if (!TextUtils.isEmpty(jsonString)) {
				JSONObject fee = new JSONObject(jsonString);
				if (fee != null) {
					double rentAmount = fee.optDouble("rent_amount");
					UserName = fee.optString("name");
					// setOrgTotal only sets the current total when it is 0 or below, so setTotal
					// follows to make sure the loaded rent is the current value.
					mRentFee.setOrgTotal(rentAmount);
					mRentFee.setTotal(rentAmount);
					// Meter fields are set without the hook, so the bill's refreshTotal call after
					// the loop is what brings mTotal up to date.
					mWaterFee.fillFromJson(fee.optJSONObject("water_amount"));
					mElectricFee.fillFromJson(fee.optJSONObject("electric_amount"));
					JSONObject otherFee = fee.optJSONObject("other_amount");
					JSONArray names = otherFee.names();
					if (names != null) {
						for (int i=0; i<names.length(); i++) {
							OtherFeeInfo feeInfo = addOtherFee(names.optInt(i));
							feeInfo.setTotal(otherFee.optDouble(names.optString(i)));
						}
					}
				}
				refreshTotal();
			}
		}
		
		protected void onTotalChanged() {}

		/**
		 * Hex-encodes the MD5 digest as 32 characters, padding each byte to two, and returns the
		 * middle 16 characters.
		 */
		private String get16MD5Str(String str) {
			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("MD5");

				messageDigest.reset();

				messageDigest.update(str.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				System.out.println("NoSuchAlgorithmException caught!");
				System.exit(-1);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			byte[] byteArray = messageDigest.digest();

			StringBuffer md5StrBuff = new StringBuffer();

			// toHexString drops a leading zero, so a byte like 0x0a gives "a" and needs a "0" in
			// front.
			for (int i = 0; i < byteArray.length; i++) {            
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) 
					md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
				else 
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}

			// Characters 8 to 23 of the 32-character hex string.
			return md5StrBuff.toString().substring(8, 24);
		}
		
		/**
		 * Sums rent, both meters and every other fee, and calls the hook only when the sum
		 * changes.
		 */
		private void refreshTotal()
		{
			double newTotal = mRentFee.getTotal() + mWaterFee.getTotal() + mElectricFee.getTotal();
			for (OtherFeeInfo otherFee : mOtherFee) {
				newTotal += otherFee.getTotal();
			}
			if (mTotal != newTotal)
			{
				mTotal = newTotal;
				onTotalChanged();
			}
		}
	}
}
