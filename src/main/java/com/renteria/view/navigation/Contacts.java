/*
 * Shows the tenant contact list of one selected building and keeps it in step with the server.
 * When the page is shown, or a building is picked from the menu, a chain of messages runs in
 * order: two sync requests, then a room query whose row count becomes allRoomCount, then a tenant
 * query that fills ContactsAdapter, then a cardholder query that patches phone and ID numbers into
 * the loaded records. Each step starts only from the final reply of the one before, and list and
 * label updates are posted with runOnUiThread. mData holds the current server and building, and
 * its isValid check decides whether the chain may start.
 */
package com.renteria.view.navigation;

import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.communication.phone.MAMsg0x00000051;
import com.renteria.communication.phone.MARefreshAuthor_RQ;
import com.renteria.customview.TipListView;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.build_v2.BuildHouseListAdapter;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.user.ContactsDetailDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录
 */
public class Contacts extends NavigationPageView {

	private TextView mTxvBuild;
	private TipListView mLsvResult;
	private BuildHouseHelper mBuildHelper;
	private ContactsAdapter mAdapter;
	/**
	 * Server, building id and name of the building now shown. The sync chain only starts while
	 * isValid holds, so a fresh page first asks mBuildHelper for a building.
	 */
	private BuildData mData;
	private TextView mTxvTip;

	/**
	 * Number of room rows from the last room query. It is set just before loadRecord runs, so the
	 * tip line built in refreshRecordToUi shows the count for the current building.
	 */
	private int allRoomCount = 0;

	public Contacts(BaseActivity activity)
	{
		super(activity, R.layout.page_contacts, R.layout.button_navigation_contacts);

		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		mLsvResult = (TipListView)findViewById(R.id.lsvResult);
		mTxvTip = (TextView) findViewById(R.id.txvTip);

		mTxvBuild.setOnClickListener(mOnClick);

		// Tapping a tenant row opens its detail dialog. The list is redrawn after the dialog
		// closes only when the dialog's mIsChanged flag is set.
		mLsvResult.setOnItemClickListener(new DismissView.OnOneItemClick() {
			@Override
			public void onOneItemClick(AdapterView<?> parent, View view,
									   int position, long id) {
				ContactsAdapter.ContactsRecord record = mAdapter.getItem(position);
				if (record != null) {
					saveUseLog("Click", record.UserName);
					new ContactsDetailDialog(mActivity, record) {
						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);

							if (mIsChanged) {
								mAdapter.notifyDataSetChanged();
							}
						}
					}.show();
				} else {
					saveUseLog("Click", view);
				}
			}
		});


		mData = new BuildData();
		mBuildHelper = new BuildHouseHelper(mActivity,false);
		mAdapter = new ContactsAdapter(mActivity);
		mLsvResult.setAdapter(mAdapter);
		addHeader();
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_contacts);
	}


	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			try {
				switch (v.getId()) {
					case R.id.txvBuild:
						// Picking a building overwrites all three mData fields, updates the label
						// and restarts the whole chain. onChanged returns true even when newBuild
						// is null; in that case mData and the label stay as they were.
						mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
							@Override
							public boolean onChanged(AreaInfo newBuild) {
								if (newBuild != null) {
									mData.ServerId = newBuild.getServerId();
									mData.BuildId = newBuild.getId();
									mData.BuildName = newBuild.getName();

									mTxvBuild.setText(mData.BuildName);

									if (mData.isValid()) {
										syncAndLoadRecord();
									}
								}
								return true;
							}
						});
						break;
				}
			} catch (Exception e) {
				L.e("OpenDoorRecord.onClick", e);
			}
		}
	};

	@Override
	public void show() {
		super.show();
		// If a building is already chosen, the chain restarts directly. Otherwise mBuildHelper
		// loads a building, and its completion callback copies the server, building id and name
		// into mData.
		if (mData.isValid()) {
			syncAndLoadRecord();
		} else {
			mBuildHelper.reloadBuildByOnlyDisplay(false,new Runnable() {
				@Override
				public void run() {
					mData.ServerId = mBuildHelper.getServerId();
					mData.BuildId = mBuildHelper.getBuildId();
					mData.BuildName = mBuildHelper.getBuildName();
					// The label change is posted to the UI thread, but the sync chain is started
					// straight from this callback.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTxvBuild.setText(mData.BuildName);
						}
					});

					if (mData.isValid()) {
						syncAndLoadRecord();
					} else {
						// Without a usable building the chain never starts, and nothing else would
						// close the progress dialog.
						mActivity.closeProgressDialog();
					}
				}
			});
		}
	}

	/**
	 * 增加Title
	 */
	private void addHeader() {
		// Inflates the same row layout as the adapter so the header columns line up with the data
		// rows. It then restyles the row as a title bar: full-width layout, title colours, 16 sp
		// text and no divider.
		View heard = View.inflate(mActivity, R.layout.item_contacts_record,null);
		View layoutItem = heard.findViewById(R.id.layoutItem);
		TextView houseView = (TextView) heard.findViewById(R.id.txvHouseName);
		TextView nameView = (TextView) heard.findViewById(R.id.txvUserName);
		TextView phoneView =(TextView) heard.findViewById(R.id.txvPhoneNo);
		View lineDivider =  heard.findViewById(R.id.lineDivider);
		int foreground = getResources().getColor(R.color.table_title_foreground);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutItem.getLayoutParams();
		params.width = LinearLayout.LayoutParams.FILL_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		heard.setBackgroundResource(R.color.table_title_background);
		layoutItem.setLayoutParams(params);

		houseView.setText("房间号");
		houseView.setTextSize(16);
		houseView.setTextColor(foreground);
		nameView.setText(R.string.common_name);
		nameView.setPadding(10, 0, 0, 0);
		nameView.setTextSize(16);
		nameView.setTextColor(foreground);
		phoneView.setText("电话");
		phoneView.setTextColor(foreground);
		phoneView.setGravity(Gravity.CENTER);
		phoneView.setTextSize(16);
		lineDivider.setVisibility(View.GONE);
		mLsvResult.setHeaderView(heard);
	}

	/**
	 * Replaces the whole list with the given records, sorting only when there is at least one, and
	 * then updates the tip line. The progress dialog is closed at the end even if filling the
	 * adapter threw, because that exception is only logged.
	 */
	private void refreshRecordToUi(ContactsAdapter.ContactsRecord... records) {
		try {
			mAdapter.clear();
			if (records != null && records.length > 0) {
				for (ContactsAdapter.ContactsRecord record : records) {
					mAdapter.addItem(record);
				}
				mAdapter.sort();
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			L.e("NoActivateRecord.refreshUi", e);
		}

		// 计算人数和房间数量
		int count = countPeople();
		// When there are no distinct tenants the tip is hidden. Otherwise both counts are
		// emphasised through HtmlHelper and rendered as HTML.
		if (count <= 0) {
			mTxvTip.setVisibility(View.GONE);
		} else {
			String tip = String.format(
					"● 共查询到“%s”个租客，“%s”个房间。",
					HtmlHelper.getStressTip(count),HtmlHelper.getStressTip(allRoomCount +""));
			mTxvTip.setText(Html.fromHtml(tip));
			mTxvTip.setVisibility(View.VISIBLE);
		}

		mActivity.closeProgressDialog();
	}

	/**
	 * 统计人数
	 */
	private int countPeople() {
		// Counts distinct LowUserId values, since the tenant query can return one row per room for
		// the same tenant. For ids 5, 5 and 7 the list ends as [5, 7] and the method returns 2. An
		// empty adapter returns 0.
		final List<ContactsAdapter.ContactsRecord> contactsRecordList = mAdapter.getDatas();

		List<Integer> mPersonalIdList = new ArrayList<>(); // 已处理人口ID
		for (ContactsAdapter.ContactsRecord contactsRecord : contactsRecordList) {
			if (!mPersonalIdList.contains(contactsRecord.LowUserId)) {
				mPersonalIdList.add(contactsRecord.LowUserId);
			}
		}
		return mPersonalIdList.size();
	}

	/**
	 * 同步房间和租客数据，并重新加载记录列表
	 */
	private void syncAndLoadRecord() {
		// Each step waits for the previous reply: the room-sync callback sends the tenant sync.
		// Only the final reply of the tenant sync (isEnd) starts the room query; earlier partial
		// replies just refresh the progress text.
		mActivity.showProgressDialog("正在同步房间信息...");
		ConnectHelper.sendMessage(new MAMsg0x00000023(mData.ServerId,mData.BuildId) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.showProgressDialog("正在同步租客信息...");
				ConnectHelper.sendMessage(new MARefreshAuthor_RQ(mData.ServerId,mData.BuildId){

					@Override
					public boolean onCallbackByMsg(MessageBag backBag) {
						if (backBag.isEnd()) {

							reloadVacantHouseRecord();

						} else {
							mActivity.showProgressDialog("正在同步租客信息...");
						}

						return true;
					}

				});

				return true;
			}
		});
	}

	/**
	 * 加载房间数量
	 */
	private void reloadVacantHouseRecord(){

		// Queries one row per room of the building. COUNT(PR.UserID) gives that room's population,
		// and the LEFT JOIN keeps rooms with no tenants at a population of 0. Table names carry
		// the server suffix from DataTable.guid2TableName.
		mActivity.showProgressDialog("正在获取房间信息...");
		L.d("BuildId","BuildId-->"+mData.BuildId+"  ServerId-->"+mData.ServerId);
		String tableName = DataTable.guid2TableName(mData.ServerId);
		FormatBuilder sql = new FormatBuilder();
		sql.append("SELECT RI.nID HouseId,RI.strFullName HouseName,RI.Floor FloorNo,COUNT(PR.UserID) Population");
		sql.append("  FROM RoomInfo@%s RI", tableName);
		sql.append("  JOIN BuildingRoomInfo@%s BR ON BR.ChildEntityID = 66 AND BR.ChildID = RI.nID", tableName);
		sql.append("  LEFT JOIN PersonnelRoomInfo@%s PR ON BR.ContainerEntityID = 65 AND PR.BuildingID = BR.ContainerID AND PR.RoomID = RI.nID", tableName);
		sql.append("  WHERE BR.ContainerID = %d",mData.BuildId);
		sql.append("  GROUP BY RI.nID,RI.strFullName,RI.Floor");


		ConnectHelper.sendMessage(new MAMsg0x00000011(1,sql.toString()) {

			// Rows build up across partial replies; only the final reply hands them on.
			private List<BuildHouseListAdapter.BuildHouseRecord> mRecords = new ArrayList<>();

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {

				// On an error the chain stops here. The dialog closes, the failure is shown, and
				// loadRecord is never reached.
				if (backBag.isError()) {

					mActivity.closeProgressDialog();
					mActivity.showToastDialog("获取房间信息失败，%s！",backBag.getResultDescribe(mData.ServerId));

					return true;
				}

				DataTable dt = (DataTable) backBag.getValue(1);

				// Columns are read by position in the SELECT order: id, name, floor, population.
				// Each integer defaults to 0.
				for (int i = 0,count = dt.count(); i < count; i++) {

					DataTable.DataRow row = dt.getRow(i);
					int houseId = row.getInteger(0, 0);
					String houseName = row.get(1);
					int floorNo = row.getInteger(2, 0);
					int population = row.getInteger(3, 0);

					BuildHouseListAdapter.BuildHouseRecord newRecord =
							new BuildHouseListAdapter.BuildHouseRecord(mData.BuildName,houseName,population);
					newRecord.ServerId = mData.ServerId;
					newRecord.BuildId = mData.BuildId;
					newRecord.FloorNo = floorNo;
					newRecord.HouseId = houseId;

					mRecords.add(newRecord);
				}

				// allRoomCount is the total number of room rows received; for example, replies of
				// 10, 10 and 4 rows give 24. It is set on the UI thread right before loadRecord,
				// so the tip uses the fresh value.
				if (backBag.isEnd()) {

					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							allRoomCount = mRecords.size();
							L.d("allRoomCount","allRoomCount-->"+allRoomCount);
							loadRecord();
						}
					});
				} else {
					mActivity.showProgressDialog("正在获取房间信息...");
				}
				return true;
			}
		});
	}

	/**
	 * 加载租客数据
	 */
	private void loadRecord() {
		mActivity.showProgressDialog("正在查询租客信息...");

		try {
			String serverGuid = DataTable.guid2TableName(mData.ServerId);
			String aTable = String.format("MJAreaAuthorInfo@%s",serverGuid); // 权属表
			String pTable = String.format("PersonnelRoomInfo@%s",serverGuid); // 人口楼房关系表
			String rTable = String.format("RoomInfo@%s",serverGuid); // 房间表

			// The SQL from makeExistsTableSql for the authority table opens the batch. The SQL for
			// the relation and room tables sits inside the outer BEGIN, so the tenant SELECT is
			// nested under both.
			String extTableA = MAMsg0x00000011.makeExistsTableSql(aTable);
			String extTableO = MAMsg0x00000011.makeExistsTableSql(pTable, rTable);

			FormatBuilder sql = new FormatBuilder(extTableA);
			sql.append("BEGIN ");
			sql.append(extTableO);
			sql.append("  BEGIN ");
			// Tenants come from this building's authority rows with IsPersonnel = 1 and a non-zero
			// PersonnelID. Both LEFT JOINs keep tenants without a room; their HouseName becomes ''
			// and the adapter later shows its placeholder for it.
			sql.append("    SELECT DISTINCT A.PersonnelID            LowUserId,");
			sql.append("                    ISNULL(R.strFullName,'') HouseName,");	// 将NULL转换为空串
			sql.append("                    ISNULL(A.FullName,'')    UserName,");
			sql.append("                    ISNULL(A.PhoneNo,'')     PhoneNo,");//对NULL的处理
			sql.append("                    ISNULL(A.IdCardNo,'')     IdCardNo");
			sql.append("    FROM %s A",aTable);
			sql.append("      LEFT JOIN %s P ON P.UserID = A.PersonnelID AND P.BuildingID = A.AreaId",pTable);
			sql.append("      LEFT JOIN %s R ON R.nID = P.RoomID",rTable);
			sql.append("    WHERE A.AreaId = %d AND A.IsPersonnel = 1 AND A.PersonnelID <> 0", mData.BuildId);
			sql.append("  END ");
			sql.append("END ");


			ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {

				private List<ContactsAdapter.ContactsRecord> mDatas = new ArrayList<>();
				// Comma-separated ids from every row received, such as 12,15,15, passed to
				// loadLowPhoneNo for its IN list. An id repeats when the tenant has several rooms.
				StringBuilder mLowUserIds = new StringBuilder();

				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {

					if (backBag.isError()) {

						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询租客信息失败，%s！",backBag.getResultDescribe(mData.ServerId));

						return true;
					}

					DataTable dt = (DataTable) backBag.getValue(1);

					for (int i = 0; i < dt.count(); i++) {

						DataTable.DataRow row = dt.getRow(i);

						int lowUserId = row.getInteger("LowUserId", 0);
						String houseName = row.get("HouseName");
						String userName = row.get("UserName");
						String phoneNo = row.get("PhoneNo");
						String idCardNo = row.get("IdCardNo");
						// If a record fails to build, it is logged and left out of the list. Its
						// id is still added to mLowUserIds below.
						try {
							ContactsAdapter.ContactsRecord record =
									new ContactsAdapter.ContactsRecord(mData.ServerId, lowUserId, houseName, userName, phoneNo);
							record.IdCardNo = idCardNo;
							record.Account = phoneNo;
							record.BuildName = mData.BuildName;
							mDatas.add(record);
						} catch (Exception e) {
							L.e("NoActivateRecordDialog.loadRecord", e);
						}

						if (mLowUserIds.length() > 0) {
							mLowUserIds.append(',');
						}
						mLowUserIds.append(lowUserId);
					}

					// The list refresh is posted to the UI thread first, and then the cardholder
					// query is sent. The query's results are also applied through runOnUiThread,
					// against the records already in the adapter.
					if (backBag.isEnd()) {

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ContactsAdapter.ContactsRecord[] recordArr = new ContactsAdapter.ContactsRecord[mDatas.size()];
								mDatas.toArray(recordArr);
								refreshRecordToUi(recordArr);
							}
						});

						loadLowPhoneNo(mLowUserIds.toString());

						mActivity.closeProgressDialog();

					} else {

						mActivity.showProgressDialog("正在查询租客信息...");
					}

					return true;
				}
			});

		} catch (final Exception e) {

			L.e("NoActivateRecordDialog.loadRecord", e);

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("查询租客未激活卡信息失败，%s！",
							L.getMessage(e));
					dismiss();
				}
			});
		}
	}

	/**
	 * 加载手机号和证件号数据
	 * @param lowUserIds 以逗号分隔的人员ID
	 */
	private void loadLowPhoneNo(String lowUserIds) {
		// An empty id list skips the query, so a building with no tenant rows sends nothing. The
		// ids are inserted as they are into the IN clause.
		if (!TextUtils.isEmpty(lowUserIds)) {
			FormatBuilder sql = new FormatBuilder();
			sql.append("SELECT CH.nID,ISNULL(ED.v_String,'') NotifyPhoneNumber,ISNULL(CH.strSocialSecurity,'') IdCardNo FROM CardHolderTable CH");
			sql.append(" LEFT JOIN ObjectExtData ED ON CH.nID = ED.nID AND ED.strFieldName = 'NotifyPhoneNumber' AND ED.nClassID = 58");
			sql.append(" WHERE CH.nID IN (%s)", lowUserIds);

			ConnectHelper.sendMessage(new MAMsg0x00000051(mData.ServerId, sql.toString()) {
				// Keyed by cardholder id, these collect values across partial replies. Rows with
				// an id of 0 or less are dropped.
				private SparseArray<String> phoneNos = new SparseArray<>();
				private SparseArray<String> idCardNos = new SparseArray<>();

				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {

					// An error reply is only logged, and the list keeps the values from the tenant
					// query.
					if (backBag.isError()) {
						L.e("Contacts.loadLowPhoneNo", backBag.getResultDescribe(mData.ServerId));
					} else {

						DataTable dt = (DataTable) backBag.getValue(1);

						for (int i = 0; i < dt.count(); i++) {
							DataTable.DataRow row = dt.getRow(i);

							int userId = row.getInteger(0, 0);

							if (userId > 0) {

								phoneNos.put(userId, row.<String>get(1));
								idCardNos.put(userId, row.<String>get(2));
							}
						}

						if (backBag.isEnd()) {

							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// For each loaded record, a non-empty cardholder phone
									// replaces the listed phone, while the ID number is filled in
									// only when the record has none. A tenant missing from the
									// reply gets null from both arrays, so its phone is kept and
									// an empty ID number becomes null.
									for (int i = 0; i < mAdapter.getCount(); i++) {
										ContactsAdapter.ContactsRecord record = mAdapter.getItem(i);

										String phoneNo = phoneNos.get(record.LowUserId);
										String idCardNo = idCardNos.get(record.LowUserId);

										if (!TextUtils.isEmpty(phoneNo)) {
											record.PhoneNo = phoneNo;
										}

										if (TextUtils.isEmpty(record.IdCardNo)) {	// 证件号为空时用持卡人表中的证件号补充
											record.IdCardNo = idCardNo;
										}
									}

									mAdapter.notifyDataSetChanged();
								}
							});
						}
					}

					return true;
				}
			});
		}
	}

	/**
	 * isValid needs a non-empty ServerId and a positive BuildId; BuildName is not checked.
	 */
	private static class BuildData {
		public String ServerId;
		public int BuildId;
		public String BuildName;

		public BuildData() {
		}

		/**
		 * 判断数据是否有效
		 */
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
