/*
 * The dialog lists tenants of one building whose door-card query row has CardState bit 1 clear.
 * show() asks BuildHouseHelper for the current building and copies its server id and building id
 * into mData. If they are valid, it runs syncAndLoadRecord. That sends a room sync, then from
 * inside its reply a tenant sync. On the tenant sync's end reply, loadRecord sends a SQL query and
 * gathers rows until the end bag. The rows are then passed on the UI thread to refreshRecordToUi,
 * which fills the adapter and closes the progress dialog. Picking another building or pressing
 * refresh reruns the same chain with the updated mData.
 */
package com.renteria.view.card_v2;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001C;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.customview.TipListView;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.card_v2.NoActivateRecordAdapter.NoActivateRecord;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.ArrayList;
import java.util.List;

/** 未激活门卡的租客名单 */
public class NoActivateRecordDialog extends BaseTitleDialog {
	private TextView mTxvBuild;
	private TipListView mLsvResult;
	private TextView mTxvTip;
	
	/**
	 * This holds the building every request reads, and it must be set before syncAndLoadRecord or
	 * loadRecord runs.
	 */
	private OpenDoorRecordData mData;
	private BuildHouseHelper mBuildHelper;
	private NoActivateRecordAdapter mAdapter;
	
	public NoActivateRecordDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_no_activate_record);
		setTitle(getString(R.string.card_action_no_activate));
		setTitleSubmitVisibily(View.VISIBLE);
		
		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		mLsvResult = (TipListView) findViewById(R.id.lsvResult);
		mTxvTip = (TextView) findViewById(R.id.txvTip);
		mTxvBuild.setOnClickListener(mOnClick);
		// The title submit button shows a "刷新" label and acts as a refresh through mOnClick.
		mBtnTitleSubmit.addView(createRefreshView());
		mBtnTitleSubmit.setOnClickListener(mOnClick);
		mData = new OpenDoorRecordData();
		mBuildHelper = new BuildHouseHelper(mActivity, false);
		mAdapter = new NoActivateRecordAdapter(mActivity);
		mLsvResult.setAdapter(mAdapter);
	}
	
	@Override
	public void show() {
		super.show();
		mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
			@Override
			public void run() {
				mData.ServerId = mBuildHelper.getServerId();
				mData.BuildId = mBuildHelper.getBuildId();
				// Only the building label is updated through the UI thread; the checks and
				// requests below run where the helper invokes this Runnable.
				mActivity.runOnUiThread(new Runnable() {
					@Override public void run() {
						mTxvBuild.setText(mBuildHelper.getBuildName());
					}
				});
				if (mData.isValid()) {
					syncAndLoadRecord(new IRecordLoaded() {
						@Override
						public void onLoaded(NoActivateRecord... tows) {
							refreshRecordToUi(tows);
						}
					});
				} else {
					// No valid building means no query will run to close the progress dialog, so
					// it is closed here.
					mActivity.closeProgressDialog();
				}
			}
		});
	}
	
	/**
	 * One handler serves the building label and the refresh button, and any exception is only
	 * logged.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {

		@Override
		public void onOneClick(View view) {
			saveUseLog("Click", view);
			hideSoftInput();

			try {
				switch (view.getId()) {
					case R.id.txvBuild:
						// 点击更改楼栋
						mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
							@Override
							public boolean onChanged(AreaInfo newBuild) {
								// A null choice leaves mData and the label unchanged, but true is
								// returned either way.
								if (newBuild != null) {
									mData.ServerId = newBuild.getServerId();
									mData.BuildId = newBuild.getId();
									mTxvBuild.setText(newBuild.getName());
									if (mData.isValid()) {
										syncAndLoadRecord(new IRecordLoaded() {
											@Override
											public void onLoaded(NoActivateRecord... tows) {
												refreshRecordToUi(tows);
											}
										});
									}
								}
								return true;
							}
						});
						break;
					case R.id.btnTitleSubmit:
						if (mData.isValid()) {
							syncAndLoadRecord(new IRecordLoaded() {
								@Override
								public void onLoaded(NoActivateRecord... tows) {
									refreshRecordToUi(tows);
								}
							});
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				L.e("OpenDoorRecord.onClick", e);
			}
		}

	};
	
	private interface IRecordLoaded {
		public void onLoaded(NoActivateRecord ...tows);
	}
	
	private class OpenDoorRecordData {
		public String ServerId;
		public int BuildId;
		
		/**
		 * A load needs a non-empty ServerId and a positive BuildId; for example, BuildId 0 skips
		 * every query.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(ServerId) && BuildId > 0;
		}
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
	 * Records are copied into the adapter and sorted in onPostExecute, which also refreshes
	 * the list and the count tip, and it always closes the progress dialog, so every successful
	 * load ends here.
	 */
	private void refreshRecordToUi(final NoActivateRecord... tows) {
		// doInBackground does nothing, so the task is used only to run onPostExecute on the UI
		// thread.
		new AsyncTask<NoActivateRecord, Void, Void>() {
			@Override
			protected Void doInBackground(NoActivateRecord... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					mAdapter.clear();
					if (tows != null && tows.length > 0) {
						for (NoActivateRecord vt : tows) {
							mAdapter.addItem(vt);
						}
						mAdapter.sort();
					}
					mAdapter.notifyDataSetChanged();
					int size = mAdapter.getCount();
					// With no rows, the tip is hidden. With 3 rows it reads "● 共查询到“3”个租客。", with
					// the count formatted by HtmlHelper.getStressTip.
					if (size <= 0) {
						mTxvTip.setVisibility(View.GONE);
					} else {
						String tip = String.format("● 共查询到“%s”个租客。", HtmlHelper.getStressTip(size));
						mTxvTip.setText(Html.fromHtml(tip));
						mTxvTip.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					L.e("NoActivateRecord.refreshUi", e);
				}
				// This sits outside the try, so the progress dialog closes even if filling the
				// list throws.
				mActivity.closeProgressDialog();
			}
		}.execute(tows);
	}

	/**
	 * Room sync (0x00000023) is sent first, and tenant sync (0x0000001C) is sent only from its
	 * reply. That puts the tenant sync and the query after the room sync. Partial tenant replies
	 * only refresh the progress text, and only the end bag starts loadRecord.
	 */
	private void syncAndLoadRecord(final IRecordLoaded callback) {
		mActivity.showProgressDialog("正在同步房间信息...");
		//同步楼栋下房间信息
		ConnectHelper.sendMessage(new MAMsg0x00000023(mData.ServerId, mData.BuildId) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.showProgressDialog("正在同步租客信息...");
				//同步楼栋下租客信息
				ConnectHelper.sendMessage(new MAMsg0x0000001C(mData.ServerId, mData.BuildId) {
					@Override
					public boolean onCallbackByMsg(MessageBag backBag) {
						if (backBag.isEnd()) {
							loadRecord(callback);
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

	private void loadRecord(final IRecordLoaded callback) {
		mActivity.showProgressDialog("正在查询租客未激活卡信息...");
		try {
			// Each table name is a base name plus "@" and a suffix derived from ServerId, so the
			// query reads that server's tables.
			String dbTableName = DataTable.guid2TableName(mData.ServerId);
			String tUserAuth = String.format("MJAreaAuthorInfo@%s", dbTableName);
			String personnel = String.format("PersonnelRoomInfo@%s", dbTableName);
			String room = String.format("RoomInfo@%s", dbTableName);
			String mjCard = String.format("MJPersonelCardInfo@%s", dbTableName);
			// These texts come from makeExistsTableSql, first for the authorization table and then
			// for the three joined tables. Each is followed by a BEGIN ... END block, with the
			// query nested inside both.
			String extTableA = MAMsg0x00000011.makeExistsTableSql(tUserAuth);
			String extTableO = MAMsg0x00000011.makeExistsTableSql(personnel, room, mjCard);
			FormatBuilder whereBd = new FormatBuilder();
			whereBd.append("A.AreaId = %d", mData.BuildId);
			FormatBuilder sql = new FormatBuilder(extTableA);
			sql.append("BEGIN ");
			sql.append(extTableO);
			sql.append("  BEGIN ");
			// The column order HouseName, UserName, ValidEndTime matches row.get(0), row.get(1)
			// and row.getDate(2) below. A tenant with no FullName falls back to the phone number.
			sql.append("    SELECT DISTINCT ISNULL(R.strFullName,'')      HouseName,");
			sql.append("                    ISNULL(A.FullName,A.PhoneNo)  UserName,");
			sql.append("         CONVERT(VARCHAR(19),C.ValidEndTime,120)  ValidEndTime");
			sql.append("    FROM %s A LEFT JOIN UserInfo U ON A.PhoneNO = U.strPhoneNo", tUserAuth);
			sql.append("         LEFT JOIN %s P ON P.UserID = A.PersonnelID AND P.BuildingID = A.AreaId", personnel);
			sql.append("         LEFT JOIN %s R ON R.nID = P.RoomID", room);
			sql.append("         LEFT JOIN %s C ON C.PersonnelID = A.PersonnelID", mjCard);
			// Rows must be in this building with IsPersonnel = 1 and CardState bit 1 clear, so 2
			// passes and 3 does not. They also need a card validity span of at most 50 years and a
			// non-empty MAXPersonnelID.
			sql.append("    WHERE %s AND A.IsPersonnel = 1 AND CardState & 1 = 0", whereBd);
			sql.append("          AND DATEDIFF(YEAR,C.ValidStartTime,C.ValidEndTime) <= 50");
			sql.append("          AND P.MAXPersonnelID IS NOT NULL AND P.MAXPersonnelID <> ''");
			sql.append("  END ");
			sql.append("END ");
			ConnectHelper.sendMessage(new MAMsg0x00000011(
					1, sql.toString()) {
				// Rows build up across several reply bags of this one message and are handed over
				// only when the end bag arrives.
				private List<NoActivateRecord> mDatas = new ArrayList<NoActivateRecord>();
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					// On error, the progress dialog is closed and the callback is never called, so
					// rows gathered so far are dropped and the list keeps its old contents.
					if (backBag.isError()) {
						//错误
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询租客未激活卡信息失败，%s！",
								backBag.getResultDescribe(mData.ServerId));
					} else {
						//返回值
						DataTable dt = (DataTable) backBag.getValue(1);
						for (int i = 0; i < dt.count(); i++) {
							DataTable.DataRow row = dt.getRow(i);
							try {
								// A row that fails to convert is logged and skipped, and the rest
								// of the bag is still read.
								mDatas.add(new NoActivateRecord(row.get(0), row.get(1), formatDate(row.getDate(2))));
							} catch (Exception e) {
								L.e("NoActivateRecordDialog.loadRecord", e);
							}
						}

						if (backBag.isEnd()) {
							if (callback != null) {
								// The rows are copied into an array on the UI thread and passed to
								// the callback, which takes over closing the progress dialog.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										NoActivateRecord[] tows = new NoActivateRecord[mDatas.size()];
										mDatas.toArray(tows);
										callback.onLoaded(tows);
									}
								});
							} else {
								mActivity.closeProgressDialog();
							}
						} else {
							mActivity.showProgressDialog("正在查询租客未激活卡信息...");
						}
					}
					return true;
				}
			});
		} catch (final Exception e) {
			// A failure while building or sending the query closes the progress dialog, shows the
			// error and dismisses the dialog, all on the UI thread.
			L.e("NoActivateRecordDialog.loadRecord", e);
			mActivity.runOnUiThread(new Runnable() {
				@Override public void run() {
					mActivity.closeProgressDialog();
					mActivity.showToastDialog("查询租客未激活卡信息失败，%s！", L.getMessage(e));
					dismiss();
				}
			});
		}
	}
}
