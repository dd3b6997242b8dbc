/*
 * Presents a "my renters" menu. Its five card and house buttons each open a QueryResultDialog
 * tagged with an action string id, and its three record buttons open door and activation record
 * dialogs. The query dialog asks mOnAction which items to filter for that action, then hands back
 * the item the user picked. onAction sends that item to a house-replacement, renter-permission or
 * card-action dialog, depending on the id. After a successful action the current query dialog is
 * refreshed so its list shows the change. Any exception thrown while building a dialog is caught
 * and logged under TAG.
 */
package com.renteria.view.navigation_v2;

import android.text.TextUtils;
import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.build_v2.NotCloseDoorRecordDialog;
import com.renteria.view.build_v2.OpenDoorRecordDialog;
import com.renteria.view.build_v2.RenterPowerByDoorDialog;
import com.renteria.view.card_v2.NoActivateRecordDialog;
import com.renteria.view.card_v2.RenterCardActionDialog;
import com.renteria.view.card_v2.RenterHouseActionDialog;
import com.renteria.view.common_v2.ActionAdapter;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.QueryResultDialog;

/** 我的租客 */
public class MyRenterDialog extends BaseTitleDialog {
	private static final String TAG = MyRenterDialog.class.getSimpleName();
	/**
	 * The most recent query dialog opened by a button. Each tap replaces it, and the action
	 * callbacks refresh whichever one is current.
	 */
	private QueryResultDialog mQueryDialog;

	/**
	 * The first five cases differ only in the action id given to the query dialog; the last three
	 * open record dialogs that need only the activity.
	 */
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
		@Override
		public void onOneClick(View v) {
			saveUseLog("Click", v);

			try {
				switch (v.getId()) {
				case R.id.btnContinueCard:
					mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_defer);
					mQueryDialog.show();
					break;
				case R.id.btnPauseCard:
					mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_pause);
					mQueryDialog.show();
					break;
				case R.id.btnResumeCard:
					mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_resume);
					mQueryDialog.show();
					break;
				case R.id.btnReplaceCard:
					mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_replace);
					mQueryDialog.show();
					break;
				case R.id.btnReplaceHouse:
					mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.house_replace_house);
					mQueryDialog.show();
					break;

				case R.id.btnBuildOpen:
					new OpenDoorRecordDialog(mActivity).show();
					break;
				case R.id.btnNoActivate:
					new NoActivateRecordDialog(mActivity).show();
					break;
				case R.id.btnNotClose:
					new NotCloseDoorRecordDialog(mActivity).show();
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	};

	/** 查询回调函数 */
	private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener() {
		@Override
		public boolean onFilter(int actionResId, ActionItem item) {
			switch (actionResId) {
			case R.string.card_action_defer:
			case R.string.card_action_replace:
			case R.string.card_action_pause:
				if (!item.isEnabled()) {
					return true;
				}
				break;
			case R.string.card_action_resume:
				if (item.isEnabled()) {
					return true;
				}
				break;
			}
			return false;
		}

		@Override
		public void onAction(int actionResId, ActionItem item) {
			try {
				switch (actionResId) {
				case R.string.house_replace_house:
					// When the house dialog closes with result -1, a MAMsg0x00000023 built from
					// the item's server and build ids is sent, and its reply refreshes the query
					// list. onDismissing returns false on every path.
					new RenterHouseActionDialog(mActivity, item) {
						@Override
						protected boolean onDismissing(int resultCode, IntentData data) {
							if (resultCode == -1) {
								if (mQueryDialog != null) {
									ConnectHelper.sendMessage(new MAMsg0x00000023(mItem.getServerId(), mItem.getBuildId()) {
										@Override
										public boolean onCallbackByMsg(MessageBag backBag) {
											mQueryDialog.refresh();
											return true;
										}
									});
								}
							}
							return false;
						}
					}.show();
					break;
				case R.string.build_renter_power:
					// A renter with no phone number has not registered the app, so a notice is
					// shown in place of the permission dialog.
					if (TextUtils.isEmpty(item.getPhoneNo())) {
						mActivity.showToastDialog("该租客未注册示例应用，您暂时不能对他进行权限管理");
					} else {
						// 对租客进行权限管理
						new RenterPowerByDoorDialog(mActivity, item).show();
					}
					break;
				default:
					// 续卡、冻结卡、恢复卡、补卡
					new RenterCardActionDialog(mActivity, item, actionResId) {
						@Override
						protected void onDismissed(int resultCode, IntentData data) {
							super.onDismissed(resultCode, data);
							if (resultCode == -1 && mQueryDialog != null) {
								mQueryDialog.refresh();
							}
						}
					}.show();
					break;
				}
			} catch (Exception e) {
				L.e(TAG, e);
			}
		}
	};

	/**
	 * Inflates the menu layout and wires all eight buttons to the same click handler.
	 */
	public MyRenterDialog(BaseActivity activity) {
		super(activity, R.layout.v2_dialog_my_renter);

		setTitle("我的租客");

		View btnContinueCard = findViewById(R.id.btnContinueCard);
		View btnReplaceCard = findViewById(R.id.btnReplaceCard);
		View btnPauseCard = findViewById(R.id.btnPauseCard);
		View btnResumeCard = findViewById(R.id.btnResumeCard);
		View btnReplaceHouse = findViewById(R.id.btnReplaceHouse);

		View btnBuildOpen = findViewById(R.id.btnBuildOpen);
		View btnNoActivate = findViewById(R.id.btnNoActivate);
		View btnNotClose = findViewById(R.id.btnNotClose);

		btnContinueCard.setOnClickListener(mOnClick);
		btnReplaceCard.setOnClickListener(mOnClick);
		btnPauseCard.setOnClickListener(mOnClick);
		btnResumeCard.setOnClickListener(mOnClick);
		btnReplaceHouse.setOnClickListener(mOnClick);
		btnBuildOpen.setOnClickListener(mOnClick);
		btnNoActivate.setOnClickListener(mOnClick);
		btnNotClose.setOnClickListener(mOnClick);

		// A user for whom haveUseFunc(2) holds does not see the continue-card button.
		if (LoginHelper.haveUseFunc(2)) {
			btnContinueCard.setVisibility(View.GONE);
		} else {
			btnContinueCard.setVisibility(View.VISIBLE);
		}

	}

}
