/*
 * Lists the renters of one building for a given card action and lets the user act on each or, for
 * check-out, on all of them. Showing it stacks a QueryRenterDialog on top; when that closes with
 * RESULT_OK the selection is copied into fields and refresh sends MAMsg0x0000001C, and only after
 * its final reply does queryRenter send a SQL batch via MAMsg0x00000011, adding one ActionItem per
 * returned row. When the last result batch arrives, a WHAT_RELOAD_RESULT message refreshes the
 * list, shows the count, dismisses the query dialog and toggles the no-data layout. Back and
 * requery reopen the query dialog.
 */
package com.renteria.view.common_v2;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001C;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.util.Date;

public class QueryResultDialog extends BaseTitleDialog {
	private static final String TAG = QueryResultDialog.class.getSimpleName();
	/**
	 * Used both as a handler message and as the result code the query dialog is dismissed with,
	 * letting onDismissing tell that close apart from RESULT_OK (-1) or a cancel.
	 */
	private static final int WHAT_RELOAD_RESULT = 1;

	private QueryRenterDialog mQueryDialog;
	private ActionAdapter mAdapter;

	private View mLayoutNoData;
	private View mLayoutResult;
	private ListView mLsvResult;
	private TextView mTxvCount;

	/**
	 * Selection copied from the query dialog on RESULT_OK; queryRenter and each ActionItem read
	 * these fields.
	 */
	private String mServerId;
	private int mBuildId;
	private String mBuildName;
	private int mFloor;
	private int mHouseId;
	/**
	 * Messages sent through this handler arrive at onHandleMessage.
	 */
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);

	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			switch (v.getId()) {
			case R.id.btnTitleSubmit:
				mAdapter.actionAll();
				break;
			case R.id.btnTitleGoBack:
			case R.id.btnRequery:
				// Reopening the query dialog leaves the current list as it is until a new query
				// finishes.
				mQueryDialog.show();
				break;
			}
		}
	};

	public QueryResultDialog(BaseActivity activity,
			ActionAdapter.OnActionListener actionListener, int actionResId) {
		super(activity, R.layout.v2_dialog_query_result);

		String title;
		// Check-out gets its own title string; other actions use the action's string as the title.
		if (actionResId == R.string.card_action_check_out) {
			title = getString(R.string.card_action_somebody_check_out);
		} else {
			title = getString(actionResId);
		}
		setTitle(title);

		mLayoutNoData = findViewById(R.id.layoutNoData);
		mLayoutResult = findViewById(R.id.layoutResult);
		mLsvResult = (ListView) findViewById(R.id.lsvResult);
		mTxvCount = (TextView) findViewById(R.id.txvCount);
		View btnRequery = findViewById(R.id.btnRequery);

		if (actionResId == R.string.card_action_check_out) {
			// Only check-out gets a title button that applies the action to every listed item, and
			// uses the button adapter.
			mBtnTitleSubmit.addView(createActionAllView(actionResId));
			mBtnTitleSubmit.setOnClickListener(mOnClick);
			setTitleSubmitVisibily(View.VISIBLE);

			mAdapter = new ActionAdapterByButton(mActivity, actionResId);
		} else {
			mBtnTitleSubmit.removeAllViews();
			mBtnTitleSubmit.setOnClickListener(null);
			setTitleSubmitVisibily(View.GONE);

			mAdapter = new ActionAdapterByGoImg(mActivity, actionResId);
		}
		mAdapter.setOnActionListener(actionListener);

		btnRequery.setOnClickListener(mOnClick);
		setBtnGoBackListener(mOnClick);
		mLsvResult.setAdapter(mAdapter);

		// A house must be selected only for check-out.
		mQueryDialog = new QueryRenterDialog(mActivity,
				actionResId == R.string.card_action_check_out) {

			@Override
			protected boolean onDismissing(int resultCode, IntentData resultData) {
				// RESULT_OK stores the selection and starts the query; WHAT_RELOAD_RESULT is the
				// close sent after results load; any other code, such as a cancel, also dismisses
				// this dialog.
				switch (resultCode) {
				case Activity.RESULT_OK:
					mServerId = getServerId();
					mBuildId = getBuildId();
					mBuildName = getBuildName();
					mFloor = getFloor();
					mHouseId = getHouseId();

					try {
						// The query dialog is dismissed again with WHAT_RELOAD_RESULT once results
						// arrive in onHandleMessage.
						QueryResultDialog.this.refresh();
					} catch (Exception e) {
						L.e(QueryResultDialog.TAG, e);

						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询租客信息失败，%s！",
								L.getMessage(e));
					}
					return true;
				case WHAT_RELOAD_RESULT:
					return false;
				}

				QueryResultDialog.this.dismiss();
				return false;
			}
		};
		mQueryDialog.setTitle(title);
	}

	private void queryRenter() {
		try {
			// 清空所有数据
			mAdapter.clear();

			// All four table names share one suffix derived from the server id.
			String tableSurcfix = DataTable.guid2TableName(mServerId);
			String tableArea = String.format("MJAreaAuthorInfo@%s",
					tableSurcfix);
			String tablePRoom = String.format("PersonnelRoomInfo@%s",
					tableSurcfix);
			String tableRoom = String.format("RoomInfo@%s", tableSurcfix);
			String tableCard = String.format("MJPersonelCardInfo@%s",
					tableSurcfix);
			// The batch is nested: the area check wraps everything, and the room and card check
			// picks between a joined query and a fallback that reads only the area table.
			String existsArea = MAMsg0x00000011.makeExistsTableSql(tableArea);
			String existsExtra = MAMsg0x00000011.makeExistsTableSql(tablePRoom,
					tableRoom, tableCard);

			// where2 holds only the building filter and is used by the fallback, which lacks the
			// room columns; where1 adds floor and house when nonzero, e.g. building 5, floor 3,
			// house 0 gives "A.AreaId = 5 AND R.Floor = 3".
			FormatBuilder where2 = new FormatBuilder();
			where2.append("A.AreaId = %d", mBuildId);
			FormatBuilder where1 = new FormatBuilder(where2.toString());
			if (mFloor != 0) {
				where1.append(" AND R.Floor = %d", mFloor);
			}
			if (mHouseId != 0) {
				where1.append(" AND P.RoomID = %d", mHouseId);
			}

			FormatBuilder sql = new FormatBuilder(existsArea);
			sql.append("BEGIN ");
			sql.append(existsExtra);
			sql.append("  BEGIN ");
			sql.append("    SELECT DISTINCT                 A.PersonnelID,");
			sql.append("           ISNULL(A.AuthorRecordID,0) AuthorId,");
			sql.append("CONVERT(VARCHAR(19),A.ExpireTime,120) ExpireTime,");
			sql.append("                                    A.IsEnabled,");
			sql.append("           ISNULL(A.PhoneNo,'')       PhoneNo,");
			sql.append("           ISNULL(A.FullName,'')      UserName,");
			sql.append("                              U.nType UserType,");
			sql.append("           ISNULL(R.Floor,0)          FloorNo,");
			sql.append("                                R.nID HouseId,");
			sql.append("           ISNULL(R.strFullName,'')   HouseName,");
			// Cards are counted per person and room, so the GROUP BY lists every non-aggregated
			// column.
			sql.append("           COUNT(C.CardNo)         CardCount");
			sql.append(
					"    FROM %s A LEFT JOIN UserInfo U ON A.PhoneNO = U.strPhoneNo",
					tableArea);
			sql.append(
					"         LEFT JOIN %s P ON P.UserID = A.PersonnelID AND P.BuildingID = A.AreaId",
					tablePRoom);
			sql.append("         LEFT JOIN %s R ON R.nID = P.RoomID", tableRoom);
			sql.append(
					"         LEFT JOIN %s C ON C.PersonnelID = A.PersonnelID",
					tableCard);
			sql.append("    WHERE %s AND A.IsPersonnel = 1", where1);
			sql.append("    GROUP BY A.PersonnelID,A.AuthorRecordID,A.ExpireTime,A.IsEnabled,A.PhoneNo,A.FullName,U.nType,R.Floor,R.nID,R.strFullName");
			sql.append("    ORDER BY FloorNo,HouseName,UserType,UserName,ExpireTime");
			sql.append("  END ");
			sql.append("  ELSE ");
			sql.append("  BEGIN ");
			sql.append("    SELECT DISTINCT                 A.PersonnelID,");
			sql.append("           ISNULL(A.AuthorRecordID,0) AuthorId,");
			sql.append("CONVERT(VARCHAR(19),A.ExpireTime,120) ExpireTime,");
			sql.append("                                    A.IsEnabled,");
			sql.append("           ISNULL(A.PhoneNo,'')       PhoneNo,");
			sql.append("           ISNULL(A.FullName,'')      UserName,");
			sql.append("                              U.nType UserType,");
			// The fallback fills constants under the same column names, so the row parsing below
			// works for either branch.
			sql.append("                                    0 FloorNo,");
			sql.append("                                    0 HouseId,");
			sql.append("                                   '' HouseName,");
			sql.append("                                    0 CardCount");
			sql.append(
					"    FROM %s A LEFT JOIN UserInfo U ON A.PhoneNO = U.strPhoneNo",
					tableArea);
			sql.append("    WHERE %s AND A.IsPersonnel = 1", where2);
			sql.append("    ORDER BY FloorNo,HouseName,UserType,UserName,ExpireTime");
			sql.append("  END ");
			sql.append("END ");
			// The callback may run for several reply batches; each batch's rows are appended and
			// only the end batch triggers the list reload.
			ConnectHelper.sendMessage(new MAMsg0x00000011(1,
					sql.toString()) {

				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					if (backBag.isError()) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询租客信息失败，%s！",
								backBag.getResultDescribe(mServerId));
					} else {
						DataTable dt = (DataTable) backBag
								.getValue(1);
						for (int i = 0, length = dt.count(); i < length; i++) {
							DataTable.DataRow row = dt.getRow(i);

							// A row that fails to parse is logged and skipped; the remaining rows
							// are still added.
							try {
								int lowPeopleId = row.getInteger(
										"PersonnelID", 0);
								int authorId = row.getInteger("AuthorId", 0);
								Date expireTime = row.getDate("ExpireTime");
								boolean isEnabled = row.getBoolean("IsEnabled",
										false);
								String userName = row.get("UserName");
								// A missing user type falls back to 1, other integers fall back to
								// 0.
								int userType = row.getInteger("UserType", 1);
								String phoneNo = row.get("PhoneNo");
								int floorNo = row.getInteger("FloorNo", 0);
								int houseId = row.getInteger("HouseId", 0);
								String houseName = row.get("HouseName");
								int cardCount = row.getInteger("CardCount", 0);

								ActionItem item = new ActionItem(mServerId,
										mBuildId, mBuildName);
								item.setAuthorId(authorId);
								item.setLowPeopleId(lowPeopleId);
								item.setUserName(userName);
								item.setUserType(userType);
								item.setPhoneNo(phoneNo);
								item.setFloorNo(floorNo);
								item.setHouseId(houseId);
								item.setHouseName(houseName);
								item.setCardCount(cardCount);
								item.setExpireTime(expireTime);
								item.setEnabled(isEnabled);
								mAdapter.addItem(item);
							} catch (Exception e) {
								L.e(TAG, e);
							}
						}

						if (backBag.isEnd()) {
							// The list update is routed through the handler to onHandleMessage
							// rather than done in this callback.
							mMsgHandler.sendMessage(WHAT_RELOAD_RESULT);
						} else {
							// Between batches the progress dialog is shown again so it stays up
							// until the end batch.
							mActivity.showProgressDialog("正在查询租客信息...");
						}
					}
					return true;
				}
			});
		} catch (final Exception e) {
			L.e(TAG, e);

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("查询租客信息失败，%s！",
							L.getMessage(e));
					dismiss();
				}
			});
		}
	}

	/**
	 * The 0x1C message for the server and building goes first; queryRenter runs only when its end
	 * reply arrives, so the renter query always follows it.
	 */
	public void refresh() {
		mActivity.showProgressDialog("正在查询租客信息...");

		ConnectHelper.sendMessage(new MAMsg0x0000001C(mServerId, mBuildId) {

			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.showProgressDialog("正在查询租客信息...");

				if (backBag.isEnd()) {
					queryRenter();
				}

				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		// Back reopens the query dialog instead of closing this one, and the event is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			mQueryDialog.show();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected void onHandleMessage(Message msg) {
		if (msg == null) {
			return;
		}

		switch (msg.what) {
		case WHAT_RELOAD_RESULT:
			// The count is read after the adapter refresh, so the text and layout match what the
			// list shows.
			mAdapter.refresh();
			mAdapter.notifyDataSetChanged();

			int count = mAdapter.getCount();
			mTxvCount.setText(String.valueOf(count));
			// Dismissing with this code makes onDismissing return false without refetching or
			// closing this dialog.
			mQueryDialog.setResultCode(WHAT_RELOAD_RESULT);
			mQueryDialog.dismiss();
			mActivity.closeProgressDialog();

			// Zero results show the no-data layout in place of the list.
			if (count <= 0) {
				mLayoutNoData.setVisibility(View.VISIBLE);
				mLayoutResult.setVisibility(View.GONE);
			} else {
				mLayoutNoData.setVisibility(View.GONE);
				mLayoutResult.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void show() {
		super.show();
		// The query dialog is stacked at once; results appear only after the user confirms a
		// selection.
		mQueryDialog.show();
	}

	/**
	 * Builds the title button label, the action name prefixed with a word meaning all, in white
	 * 18-size centered text.
	 */
	private TextView createActionAllView(int actionResId) {
		TextView txvRefresh = new TextView(mActivity);

		txvRefresh.setText(String.format("所有%s", getString(actionResId)));
		txvRefresh.setTextSize(18);
		txvRefresh.setTextColor(getResources().getColor(R.color.white));
		txvRefresh.setGravity(Gravity.CENTER);

		return txvRefresh;
	}
}
