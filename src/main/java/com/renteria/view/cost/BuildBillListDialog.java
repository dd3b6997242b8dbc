/*
 * Dialog that lets the user pick a building and shows a list of bills for it. On show, the
 * building helper reloads the current building, and its callback copies the server id, building id
 * and name into UiData, posts the name to the text view, then calls loadBillList. Tapping the
 * building text opens the selection menu and repeats the same copy-and-load when a building is
 * chosen. loadBillList shows a progress dialog and sends MAMsg0x00000011. The reply callback
 * closes the progress dialog and either shows an error toast with the server's description or
 * refreshes the list adapter on the UI thread.
 */
package com.renteria.view.cost;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.unit.DataTable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common_v2.BuildHouseHelper;
import com.renteria.view.insurance.InsuranceAdapter;

//账单列表
public class BuildBillListDialog extends BaseTitleDialog {
	private TextView mTxvBuild;
	private ListView mLsvItems;

	/**
	 * Current selection; ServerId is also passed to getResultDescribe when a reply reports an
	 * error.
	 */
	private UiData mUiData;
	private InsuranceAdapter mAdapter;

	private BuildHouseHelper mBuildHelper;

	private void loadBillList() {
		mActivity.showProgressDialog("正在加载账单列表...");

		DataTable.guid2TableName(mUiData.ServerId);
		ConnectHelper.sendMessage(new MAMsg0x00000011(1, "") {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				mActivity.closeProgressDialog();
				// The callback returns true in both the error and success branches.
				if (backBag.isError()) {
					mActivity.showToastDialog("查询账单列表失败，%s！",
							backBag.getResultDescribe(mUiData.ServerId));
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
				return true;
			}
		});
	}

	@Override
	public void show() {
		super.show();

		mBuildHelper.reloadBuildByOnlyDisplay(false, new Runnable() {
			@Override
			public void run() {
				// The fields are set directly in the callback, while the text view update is
				// posted to the UI thread.
				mUiData.ServerId = mBuildHelper.getServerId();
				mUiData.BuildId = mBuildHelper.getBuildId();
				mUiData.BuildName = mBuildHelper.getBuildName();

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTxvBuild.setText(mBuildHelper.getBuildName());
					}
				});

				loadBillList();
			}
		});
	}

	public BuildBillListDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_build_bill_list);

		setTitle("账单列表");

		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		mLsvItems = (ListView) findViewById(R.id.lsvItems);

		mUiData = new UiData();
		mAdapter = new InsuranceAdapter(mActivity);
		mBuildHelper = new BuildHouseHelper(mActivity, false);

		mTxvBuild.setOnClickListener(mOnClick);

		mLsvItems.setAdapter(mAdapter);
	}

	/**
	 * Logs the click and hides the soft keyboard before dispatching on the view id.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			hideSoftInput();

			switch (v.getId()) {
			case R.id.txvBuild:
				mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged() {
					@Override
					public boolean onChanged(AreaInfo newBuild) {
						// A null build means nothing was chosen, so UiData and the list stay
						// unchanged; true is returned either way.
						if (newBuild != null) {
							mUiData.ServerId = mBuildHelper.getServerId();
							mUiData.BuildId = mBuildHelper.getBuildId();
							mUiData.BuildName = mBuildHelper.getBuildName();
							mTxvBuild.setText(mUiData.BuildName);

							loadBillList();
						}
						return true;
					}
				});
				break;

			default:
				break;
			}
		}
	};

	private static class UiData {
		public String ServerId;
		public int BuildId;
		public String BuildName;
	}
}
