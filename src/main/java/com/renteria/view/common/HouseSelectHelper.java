/*
 * Drives a two-step choice, first floor and then room, bound to two text fields. reload sets the
 * server and building and fills the floor list with numbered floors. Picking a new floor from the
 * full-screen menu clears the room choice and queries that floor's rooms from the server into the
 * room list, and the room menu opens only after a floor is chosen. Each selection is a ValueText
 * whose first value is read as the id, with 0 when nothing is chosen. When houseCanEmpty is set,
 * each list starts with a value-0 entry meaning all floors or all rooms.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.unit.DataTable;
import com.renteria.unit.L;
import com.renteria.unit.NumberFormat;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;

public class HouseSelectHelper {
	private static final String TAG = HouseSelectHelper.class.getSimpleName();
	private BaseActivity mActivity;
	private TextView mEdtFloor;
	private TextView mEdtHouse;
	private ValueText mCurFloor;
	private ValueText mCurHouse;
	private String mServerId;
	private int mBuildId;
	private ValueTextAdapter mFloorDatas;
	private ValueTextAdapter mHouseDatas;
	private boolean mHouseCanEmpty;
	
	public String getServerId(){
		return mServerId;
	}
	
	public int getBuildId(){
		return mBuildId;
	}
	
	/**
	 * Returns 0 when no floor has been picked, the same value as the all-floors entry.
	 */
	public int getFloorId() {
		return mCurFloor != null ? mCurFloor.getValue(0) : 0;
	}

	public int getHouseId() {
		return mCurHouse != null ? mCurHouse.getValue(0) : 0;
	}

	public HouseSelectHelper(BaseActivity activity, TextView edtFloor,
			TextView edtHouse, boolean houseCanEmpty) {
		mActivity = activity;
		mEdtFloor = edtFloor;
		mEdtHouse = edtHouse;
		mHouseCanEmpty = houseCanEmpty;

		mEdtFloor.setOnClickListener(new DismissView.OnOneClick() {
			@Override
			public void onOneClick(View v) {
				showSelectFloorMenu();
			}
		});
		mEdtHouse.setOnClickListener(new DismissView.OnOneClick() {
			@Override
			public void onOneClick(View v) {
				showSelectHouseMenu();
			}
		});

		mFloorDatas = new ValueTextAdapter(mActivity);
	}

	private void showSelectFloorMenu() {
		MenuFullScreenDialog dialog = new MenuFullScreenDialog(mActivity) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				if (resultCode == Activity.RESULT_OK) {
					ValueText curFloor = (ValueText) resultData.getExtras();
					// Picking the same floor again keeps the current room and skips the query;
					// sameness is decided by ValueText.equals.
					if (!curFloor.equals(mCurFloor)) {
						mCurFloor = (ValueText) resultData.getExtras();
						mEdtFloor.setText(mCurFloor.getFullText());
						// The old room belongs to the previous floor, so it is cleared before the
						// new floor's rooms are loaded.
						mCurHouse = null;
						mEdtHouse.setText(null);
						loadFloorHouse(mCurFloor.getValue(0));
					}
				}
			}
		};
		dialog.setTitle("选择楼层");
		dialog.setAdapter(mFloorDatas);
		dialog.show();
	}

	/**
	 * Rebuilds the room list on each call. For floor 0 (all floors) no query runs, so the list
	 * holds only the all-rooms entry when houseCanEmpty is set, and is empty otherwise.
	 */
	private void loadFloorHouse(final int floorId) {
		if (mHouseDatas == null) {
			mHouseDatas = new ValueTextAdapter(mActivity);
		}
		mHouseDatas.clear();
		if (mHouseCanEmpty) {
			mHouseDatas.add(new ValueText(0, "全部房间"));
		}
		if (floorId > 0) {
			mActivity.showProgressDialog("正在加载房号...");
			// Both table names take the converted server id as a suffix after @, and the query is
			// prefixed with the existence check built for those two tables.
			String serverGuid = DataTable.guid2TableName(mServerId);
			String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
			String rTable = String.format("RoomInfo@%s", serverGuid);
			String existsTable = MAMsg0x00000011
					.makeExistsTableSql(bTable, rTable);
			// Joins rooms to the building-room link table and keeps rooms whose container is this
			// building and whose floor is floorId; RoomId comes back as text and is parsed into
			// each entry's value.
			String sql = String
					.format("%s SELECT r.nid RoomId,r.strFullName RoomName FROM %s r LEFT JOIN %s b ON b.ChildId = r.nid WHERE b.ContainerId = %d AND Floor = %d",
							existsTable, rTable, bTable, mBuildId, floorId);
			ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql) {
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					// Each of the three reply branches closes the progress dialog opened above.
					if (backBag.isError()) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询房号失败，%s！",
								backBag.getResultDescribe(mServerId));
					} else {
						DataTable dt = (DataTable) backBag.getValue(1);
						if (dt.isEmpty()) {
							mActivity.closeProgressDialog();
							mActivity.showToastDialog("未查询到房号信息！");
						} else {
							for (int i = 0; i < dt.count(); i++) {
								DataTable.DataRow row = dt.getRow(i);
								String roomId = row.get("RoomId");
								mHouseDatas.add(new ValueText(Integer
										.valueOf(roomId), row.get("RoomName")));
							}
							mActivity.closeProgressDialog();
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * mHouseDatas is created only by loadFloorHouse, so both checks require a floor to have been
	 * picked first.
	 */
	private void showSelectHouseMenu() {
		if (mCurFloor == null || mHouseDatas == null) {
			mActivity.showToastDialog("请先选择楼层！");
			return;
		}
		// With houseCanEmpty set the list always holds the all-rooms entry, so this message
		// appears only when that option is off and no rooms have arrived.
		if (mHouseDatas.getCount() == 0) {
			mActivity.showToastDialog("未查询到房号信息！");
			return;
		}
		MenuFullScreenDialog dialog = new MenuFullScreenDialog(mActivity) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				if (resultCode == Activity.RESULT_OK) {
					mCurHouse = (ValueText) resultData.getExtras();
					mEdtHouse.setText(mCurHouse.getFullText());
				}
			}
		};
		dialog.setTitle(mCurFloor.getFullText());
		dialog.setAdapter(mHouseDatas);
		dialog.show();
	}

	/**
	 * For example, floorCount 3 with houseCanEmpty gives 4 entries: all floors, then floors 1 to
	 * 3, each with a Chinese-numeral label and a suffix such as (2F). The current floor and room
	 * selections are left as they are.
	 */
	public void reload(String serverId, int buildId, int floorCount) {
		this.mServerId = serverId;
		this.mBuildId = buildId;
		try {
			mFloorDatas.clear();
			if (mHouseCanEmpty) {
				mFloorDatas.add(new ValueText(0, "全部楼层"));
			}
			for (int i = 1; i <= floorCount; i++) {
				mFloorDatas.add(new ValueText(i, String.format("%s楼",
						NumberFormat.toChineseCharI(String.valueOf(i))), String
						.format("（%dF）", i)));
			}
			// The reply to this building message is accepted without being read.
			ConnectHelper.sendMessage(new MAMsg0x00000023(mServerId, mBuildId) {
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					return true;
				}
			});
		} catch (Exception e) {
			L.e(TAG, e);
			mActivity.closeProgressDialog();
		}
	}
}
