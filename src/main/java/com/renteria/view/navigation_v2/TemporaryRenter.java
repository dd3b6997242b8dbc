/*
 * Lists the renters of one chosen building and lets the user act on each. Tapping the building
 * label opens a building menu. Picking a building stores its server id, building id and name, then
 * calls refresh() on a new thread. refresh() sends MAMsg0x0000001C, and once that reply ends,
 * queryRenter() sends an SQL batch through MAMsg0x00000011. Each result row becomes an ActionItem
 * in the adapter, and the last reply posts WHAT_RELOAD_RESULT so onHandleMessage can redraw the
 * list. show() clears the selection, and a dialog that ends with RESULT_OK runs refresh() again.
 */
package com.renteria.view.navigation_v2;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.NotConnectBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x0000001C;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.card_v2.RenterCardActionDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common_v2.ActionAdapter;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.Date;

public class TemporaryRenter extends NavigationPageView {

	/**
	 * Message code posted after the final result bag, so the list and the no-data view are updated
	 * together in onHandleMessage.
	 */
	private static final int WHAT_RELOAD_RESULT = 1;
	
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			
			saveUseLog("Click", v);
			
			try {
				
				switch (v.getId()) {
				// Only the building label has a case here; a click from any other view does
				// nothing beyond the usage log.
				case R.id.txvBuild: mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
											
											@Override
											public boolean onChanged(AreaInfo newBuild) {
												// A null building keeps the previous selection and
												// list as they are; the menu callback returns true
												// either way.
												if (newBuild != null) {
													mServerId = mBuildHelper.getServerId();
													mBuildId = mBuildHelper.getBuildId();
													mBuildName = mBuildHelper.getBuildName();
													mTxvBuild.setText(mBuildName);
													
													// refresh() runs on its own thread, so an exception
													// there is only logged and the progress dialog it
													// opened stays up.
													new Thread(new Runnable() {
														@Override
														public void run() {
															try {
																refresh();
															} catch (Exception e) {
																L.e("TemporaryRenter.buildChanged", e);
															}
														}
													}).start();
												}
												return true;
											}
										}); break;
				}
				
			} catch (Exception e) {
				L.e(NavigationPageView.TAG, e);
			}
		}
	};
	
	private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener() {
		
		@Override
		public void onAction(int actionId,final ActionItem actionItem) {
			try {
				// The dialog is subclassed so that a RESULT_OK dismissal reloads the list; any
				// other result code leaves the list as it is.
				RenterCardActionDialog actionDialog = new RenterCardActionDialog(mActivity, actionItem, actionId) {
					
					@Override
					protected void onDismissed(int resultCode,
							IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						if (resultCode == Activity.RESULT_OK) {
							TemporaryRenter.this.refresh();
						}
					}
					
				};
				actionDialog.show();
			} catch (Exception e) {
				L.e(NavigationPageView.TAG, e);
			}
		}
	};
	
	/**
	 * These initializers run after the super constructor call that receives the page layout, so
	 * they look up views in whatever that call set up.
	 */
	private TextView mTxvBuild = (TextView)findViewById(R.id.txvBuild);
	private View mLayoutNoData = findViewById(R.id.layoutNoData);
	private ListView mLsvResult = (ListView)findViewById(R.id.lsvResult);
	private TemporaryRenterAdapter mAdapter = new TemporaryRenterAdapter(mActivity);
	
	private BuildHouseHelper mBuildHelper;
	/**
	 * These hold the current selection: null or 0 until a building is picked. Both the SQL and
	 * each ActionItem read them.
	 */
	private String mServerId;
	private int mBuildId;
	private String mBuildName;
	
	public TemporaryRenter(BaseActivity activity) {
		super(activity, R.layout.v2_page_temporary_renter, R.layout.button_navigation_temporary_renter);
		
		mAdapter.setOnActionListener(mOnAction);
		mLsvResult.setAdapter(mAdapter);
		mTxvBuild.setOnClickListener(mOnClick);
		
		mBuildHelper = new BuildHouseHelper(mActivity, true);
		
	}

	@Override
	public CharSequence getTitle() {
		return mActivity.getString(R.string.main_temporary_renter);
	}

	
	
	@Override
	public void show() {
		super.show();
		mBuildHelper.reloadBuild(false,null);
		
		// Resetting here means no query uses a stale building; the list stays empty and the
		// no-data view stays hidden until a building is chosen.
		mServerId = null;
		mBuildId = 0;
		mBuildName = null;
		mTxvBuild.setText(null);
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mLayoutNoData.setVisibility(View.GONE);
	}
	
	

	@Override
	protected void onHandleMessage(Message msg) {
		
		if (msg != null) {
			switch (msg.what) {
			case WHAT_RELOAD_RESULT: {
				// Items are added during the reply callbacks, but the adapter is only notified
				// here, so the row count and the visible rows change at the same moment.
				int count = mAdapter.getCount();
				if (count <= 0) {
					mLayoutNoData.setVisibility(View.VISIBLE);
					mLsvResult.setVisibility(View.GONE );
				}else {
					mLayoutNoData.setVisibility(View.GONE);
					mLsvResult.setVisibility(View.VISIBLE);
				}
				
				mAdapter.notifyDataSetChanged();
				mActivity.closeProgressDialog();
			}; break;
			}
		}
	}

	
	private void refresh() {
		
		// The progress dialog spans both requests. It is closed on failure or by the
		// WHAT_RELOAD_RESULT handler.
		mActivity.showProgressDialog("正在查询租客信息...");		
		
		try {
			MAMsg0x0000001C msg = new MAMsg0x0000001C(mServerId,mBuildId) {
				
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					
					// A NotConnectBag counts as failure. Any other bag starts queryRenter() only
					// once it is the end bag; earlier bags just re-show the progress dialog.
					if (backBag instanceof NotConnectBag) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询租客信息失败，%s！", backBag.getResultDescribe(TemporaryRenter.this.mServerId));
					}else {
						if (backBag.isEnd()) queryRenter();
						else mActivity.showProgressDialog("正在查询租客信息...");
					}
					
					return true;
				}
			};
			
			ConnectHelper.sendMessage(msg);
		} catch (Exception e) {
			L.e(TAG, e);
			mActivity.closeProgressDialog();
			mActivity.showToastDialog("查询租客信息失败，%s！", L.getMessage(e));
		}
		
	}
	
	/**
	 * Doubles single quotes so that a value placed inside '...' in the SQL stays one literal; for
	 * example, O'Neil becomes O''Neil.
	 */
	private static String escapeSqlText(String text) {
		return text == null ? null : text.replace("'", "''");
	}
	
	private void queryRenter() {
		
		try
		{
			// Rows from an earlier query are cleared before the new request, so two results never
			// mix.
			mAdapter.clear();
			
			// Each table name gets a suffix derived from the server id, so the query reads that
			// server's tables.
			String serverGuid = DataTable.guid2TableName(mServerId);
			
			final String aTable = String.format("MJAreaAuthorInfo@%s",serverGuid);
			String pTable = String.format("PersonnelRoomInfo@%s",serverGuid);
			String rTable = String.format("RoomInfo@%s",serverGuid);
			String cTable = String.format("MJPersonelCardInfo@%s",serverGuid);
			
			// Both outputs are placed ahead of BEGIN ... ELSE blocks. When the check passes, the
			// query joins rooms and cards; otherwise it falls back to a query with FloorNo 0 and
			// an empty HouseName.
			String extTableA = MAMsg0x00000011.makeExistsTableSql(aTable);
			String extTableO = MAMsg0x00000011.makeExistsTableSql(pTable, rTable, cTable);
			
			FormatBuilder whereBd = new FormatBuilder();
			
			// The same filter is used in both branches: it limits rows to the selected building
			// and leaves out the logged-in user's phone number.
			whereBd.append("A.AreaId = %d AND A.PhoneNo <> '%s'",mBuildId,escapeSqlText(LoginHelper.getPhoneNo()));
			
			FormatBuilder sqlBd = new FormatBuilder(extTableA);
			sqlBd.append("BEGIN ");
			sqlBd.append(extTableO);
			sqlBd.append("  BEGIN ");
			sqlBd.append("    SELECT DISTINCT                 A.PersonnelID,");
			sqlBd.append("           ISNULL(A.AuthorRecordID,0) AuthorId,");
			sqlBd.append("CONVERT(VARCHAR(19),A.ExpireTime,120) ExpireTime,");
			sqlBd.append(  "                                    A.IsEnabled,");
			sqlBd.append("           ISNULL(A.PhoneNo,'')       PhoneNo,");
			sqlBd.append("           ISNULL(A.FullName,'')      UserName,");
			sqlBd.append("           ISNULL(R.Floor,0)          FloorNo,");
			sqlBd.append("           ISNULL(R.strFullName,'')   HouseName");
			sqlBd.append("    FROM %s A",aTable);
			sqlBd.append("         LEFT JOIN %s P ON P.UserID = A.PersonnelID AND P.BuildingID = A.AreaId",pTable);
			sqlBd.append("         LEFT JOIN %s R ON R.nID = P.RoomID",rTable);
			sqlBd.append("    WHERE %s AND A.IsPersonnel = 1",whereBd);
			// Only the joined branch leaves out personnel who hold a card of HardwareCardType 3;
			// the fallback branch has no card filter.
			sqlBd.append("          AND NOT EXISTS(SELECT 1 FROM %s C WHERE C.PersonnelID = A.PersonnelID AND C.HardwareCardType = %d)", cTable, 3);
			sqlBd.append("    ORDER BY FloorNo,HouseName,UserName,ExpireTime");
			sqlBd.append("  END ");
			sqlBd.append("  ELSE ");
			sqlBd.append("  BEGIN ");
			sqlBd.append("    SELECT DISTINCT                 A.PersonnelID,");
			sqlBd.append("           ISNULL(A.AuthorRecordID,0) AuthorId,");
			sqlBd.append("CONVERT(VARCHAR(19),A.ExpireTime,120) ExpireTime,");
			sqlBd.append(  "                                    A.IsEnabled,");
			sqlBd.append("           ISNULL(A.PhoneNo,'')       PhoneNo,");
			sqlBd.append("           ISNULL(A.FullName,'')      UserName,");
			sqlBd.append(  "                                    0 FloorNo,");
			sqlBd.append(  "                                   '' HouseName");
			sqlBd.append("    FROM %s A",aTable);
			sqlBd.append("    WHERE %s AND A.IsPersonnel = 1",whereBd);
			sqlBd.append("    ORDER BY FloorNo,HouseName,UserName,ExpireTime");
			sqlBd.append("  END ");
			sqlBd.append("END ");
			
			ConnectHelper.sendMessage(new MAMsg0x00000011(1, sqlBd.toString()) {
				
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					
					if (backBag.isError()) {
						mActivity.closeProgressDialog();
						mActivity.showToastDialog("查询租客信息失败，%s！", backBag.getResultDescribe(TemporaryRenter.this.mServerId));
					}else{
						
						// The result table is taken from value index 1. The callback can fire
						// several times, and rows from each bag are appended.
						DataTable dt = (DataTable)backBag.getValue(1);
						
						for (int i = 0; i < dt.count(); i++)
						{
							DataTable.DataRow row = dt.getRow(i);
							
							// A row that fails to convert is logged and skipped, and the remaining
							// rows are still added.
							try
							{
								int lowPeopleId = row.getInteger("PersonnelID", 0);
								int authorId = row.getInteger("AuthorId", 0);
								Date expireTime = row.getDate("ExpireTime");
								boolean isEnabled = row.getBoolean("IsEnabled", false);
								
								String userName = row.get("UserName");
								String phoneNo = row.get("PhoneNo");
								
								int floorNo = row.getInteger("FloorNo", 0);
								String houseName = row.get("HouseName");
								int cardCount = row.getInteger("CardCount",0);
								
								ActionItem actionItem = new ActionItem(TemporaryRenter.this.mServerId, TemporaryRenter.this.mBuildId, TemporaryRenter.this.mBuildName);
								actionItem.setAuthorId(authorId);
								actionItem.setLowPeopleId(lowPeopleId);
								actionItem.setUserName(userName);
								actionItem.setPhoneNo(phoneNo);
								actionItem.setFloorNo(floorNo);
								actionItem.setHouseName(houseName);
								actionItem.setCardCount(cardCount);
								actionItem.setExpireTime(expireTime);
								actionItem.setEnabled(isEnabled);
									
								mAdapter.addItem(actionItem);
							}catch (Exception e) {
								L.e(NavigationPageView.TAG, e);
							}
						}
						
						// Only the end bag triggers the UI reload; earlier bags keep the progress
						// dialog open.
						if (backBag.isEnd()) {
							mMsgHandler.sendMessage(WHAT_RELOAD_RESULT);
						}else {
							mActivity.showProgressDialog("正在查询租客信息...");	
						}
					}
					
					return true;
				}
			});
		}catch (final Exception e) {
			L.e(TAG, e);
			
			// On the error path the page closes the dialog, shows the error and dismisses itself,
			// all on the UI thread.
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
}
