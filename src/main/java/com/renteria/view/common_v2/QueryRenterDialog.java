/*
 * Lets the user pick a building, a floor and, if required, a house through the menus of a
 * BuildHouseHelper, showing the chosen path in three text views. On show, if the network is
 * connected, it reloads the buildings, refreshes the texts and then loads floors, closing the
 * activity's progress dialog when they arrive. The query button dismisses with RESULT_OK only when
 * a building is chosen and, in house mode, a house as well; the caller then reads the selection
 * through the getters.
 */
package com.renteria.view.common_v2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

public class QueryRenterDialog extends BaseTitleDialog {
	private static final String TAG = QueryRenterDialog.class.getSimpleName();

	private TextView mTxvBuild;
	private TextView mTxvFloor;
	private TextView mTxvHouse;
	private BuildHouseHelper mBuildHelper;
	/**
	 * When true, the query button also demands a nonzero house id; the helper receives the negated
	 * value.
	 */
	private boolean mIsSelectHouse;

	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			try {
				switch (v.getId()) {
				case R.id.txvBuild:
					mBuildHelper.showSelectBuildMenu(
							new BuildHouseHelper.ICurBuildChanged() {

								@Override
								public boolean onChanged(AreaInfo newBuild) {
									refreshHousePathText();
									return false;
								}
							});
					break;
				case R.id.txvFloor:
					mBuildHelper
							.showSelectFloorMenu(new BuildHouseHelper.ICurFloorChanged() {

								@Override
								public boolean onChanged(int newFloor) {
									refreshHousePathText();
									return false;
								}
							});
					break;
				case R.id.txvHouse:
					mBuildHelper.showSelectHouseMenu(
							new BuildHouseHelper.ICurHouseChanged() {

								@Override
								public void onChanged(int newHouseId,
										String newHouseName) {
									refreshHousePathText();
								}
							});
					break;
				case R.id.btnQuery:
					// A null server id or a building id of 0 both mean no building has been chosen
					// yet.
					if (getServerId() == null || getBuildId() == 0) {
						mActivity.showToastDialog("请选择一个楼栋！");
					} else if (mIsSelectHouse && getHouseId() == 0) {
						mActivity.showToastDialog("请选择房间！");
					} else {
						// The result code is set before dismiss so a dismiss handler can read
						// RESULT_OK.
						setResultCode(Activity.RESULT_OK);
						dismiss();
					}
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	};

	public QueryRenterDialog(BaseActivity activity, boolean isSelectHouse) {
		super(activity, R.layout.v2_dialog_query_renter);

		mIsSelectHouse = isSelectHouse;
		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		mTxvFloor = (TextView) findViewById(R.id.txvFloor);
		mTxvHouse = (TextView) findViewById(R.id.txvHouse);
		View btnQuery = findViewById(R.id.btnQuery);

		mTxvBuild.setOnClickListener(mOnClick);
		mTxvFloor.setOnClickListener(mOnClick);
		mTxvHouse.setOnClickListener(mOnClick);
		btnQuery.setOnClickListener(mOnClick);

		// All getters below read from this helper, so they return whatever the menus last
		// selected.
		mBuildHelper = new BuildHouseHelper(mActivity, !mIsSelectHouse);
	}

	public String getServerId() {
		return mBuildHelper.getServerId();
	}

	public int getBuildId() {
		return mBuildHelper.getBuildId();
	}

	public String getBuildName() {
		return mBuildHelper.getBuildName();
	}

	public int getFloor() {
		return mBuildHelper.getFloorId();
	}

	public int getHouseId() {
		return mBuildHelper.getHouseId();
	}

	@Override
	public void show() {
		super.show();

		// Without a connection nothing is reloaded and the texts keep their previous values.
		if (mActivity.isConnectedNet()) {
			mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {

				@Override
				public void run() {
					// The reload callback posts the text refresh to the UI thread because
					// refreshHousePathText writes to views.
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshHousePathText();
						}
					});

					// Floors are loaded only after the buildings have been reloaded, since they
					// depend on the current building.
					mBuildHelper.loadBuildFloor(new BuildHouseHelper.FloorLoad() {

						@Override
						public void onLoaded() {
							mActivity.closeProgressDialog();
						}
					});
				}
			});
		}
	}

	/**
	 * 在UI线程调用刷新
	 */
	private void refreshHousePathText() {
		mTxvBuild.setText(mBuildHelper.getBuildName());
		mTxvFloor.setText(mBuildHelper.getFloorName());
		mTxvHouse.setText(mBuildHelper.getHouseName());
	}
}
