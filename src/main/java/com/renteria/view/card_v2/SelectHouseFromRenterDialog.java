/*
 * Lets a renter pick a building, floor, room and expiry date for a check-in application, writing
 * each choice into the CheckInApply passed in. The constructor stamps the renter's phone and name
 * onto the application and fills the fields, either from a saved application or with a default
 * expiry. show() then chains three loads through BuildHouseHelper: the landlord's buildings, then
 * that building's floors, then the rooms on the matched floor. Each load preselects what the
 * application already holds, and the progress dialog is closed wherever the chain stops. Picking a
 * building clears the floor and room, and picking a floor clears the room; OK checks all three and
 * the date before dismissing with RESULT_OK.
 */
package com.renteria.view.card_v2;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.expand.util.DateUtilty;
import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.CheckInApply;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.DateTimeDialog;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * 选择房间对话框
 */
public class SelectHouseFromRenterDialog extends BaseTitleDialog
{
	final static private String TAG = SelectHouseFromRenterDialog.class.getSimpleName();

	private AddCardFromRenter mBindCardDialog;

	private BuildHouseHelper mBuildHelper;
	private TextView mTxvBuild;
	private TextView mTxvFloor;
	private TextView mTxvHouse;
	private TextView mTxvValidity;
	private View mImgBuildGo;

	protected CheckInApply mSHApply;// 入住申请对象

	public SelectHouseFromRenterDialog(BaseActivity activity, CheckInApply applyInfo)
	{
		super(activity, R.layout.v2_dialog_select_house_from_renter);

		setTitle("选择房间");

		mSHApply = applyInfo;

		mTxvBuild = (TextView) findViewById(R.id.txvBuild);
		mTxvFloor = (TextView) findViewById(R.id.txvFloor);
		mTxvHouse = (TextView) findViewById(R.id.txvHouse);
		mTxvValidity = (TextView) findViewById(R.id.txvValidity);
		mImgBuildGo = findViewById(R.id.imgBuildGo);
		Button btnOk = (Button) findViewById(R.id.btnOk);

		mBuildHelper = new BuildHouseHelper(mActivity, false);

		mSHApply.setRenterId(ConnectHelper.getPhoneNo());
		mSHApply.setRenterName(ConnectHelper.getUserName(true));

		// An id above zero marks a saved application, so its stored building, floor, room and
		// expiry are shown. Otherwise only the expiry gets a default.
		if (mSHApply.getId() > 0)
		{
			int floorNo = mSHApply.getFloorNo();
			// The floor label joins the Chinese and the English form of the same floor number.
			String floorName = String.format("%s%s", BuildHouseHelper.floorNoToChi(floorNo), BuildHouseHelper.floorNoToEng(floorNo));

			mTxvBuild.setText(mSHApply.getBuildName());
			mTxvFloor.setText(floorName);
			mTxvHouse.setText(mSHApply.getHouseName());
			mTxvValidity.setText(formatDate(mSHApply.getExpiredTime()));
		}
		else
		{
			String strValue = getString(R.string.default_add_months);
			int defMonths = 1;

			try
			{
				// If the resource text does not parse as an integer, defMonths stays 1. A value of
				// "3" puts the default expiry three months from now.
				defMonths = Integer.valueOf(strValue);
			}
			catch (Exception ignore)
			{
			}

			mTxvValidity.setText(formatDate(DateUtilty.addMonthsToDate(defMonths)));
		}

		mTxvBuild.setOnClickListener(mOnClick);
		mTxvFloor.setOnClickListener(mOnClick);
		mTxvHouse.setOnClickListener(mOnClick);
		mTxvValidity.setOnClickListener(mOnClick);
		btnOk.setOnClickListener(mOnClick);
	}

	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		public void onOneClick(View v)
		{
			saveUseLog("Click", v);
			hideSoftInput();
			try
			{
				switch (v.getId())
				{
					// 确定
					case R.id.btnOk:
					{
						if (checkInputInfo())
						{
							// The expiry is read back from the text field, so the date shown on
							// screen is the one saved.
							Date newExpireTime = formatDate(mTxvValidity.getText().toString());
							Date curDate = Calendar.getInstance().getTime();

							// Only a time strictly before now is rejected, and break leaves the
							// dialog open. An expiry equal to the current instant is accepted.
							if (newExpireTime.before(curDate))
							{
								mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
								break;
							}

							mSHApply.setExpiredTime(newExpireTime);

							setResultCode(Activity.RESULT_OK);
							dismiss();
						}
						break;
					}
					// 选择楼栋
					case R.id.txvBuild:
					{
						mBuildHelper.showSelectBuildMenu(new BuildHouseHelper.ICurBuildChanged()
						{
							public boolean onChanged(AreaInfo newBuild)
							{
								if (newBuild != null)
								{
									mTxvBuild.setText(mBuildHelper.getBuildName());
									mSHApply.setServerId(mBuildHelper.getServerId());
									mSHApply.setBuildId(mBuildHelper.getBuildId());
									mSHApply.setBuildName(mBuildHelper.getBuildName());

									// Zero and null mean "not chosen" to checkInputInfo. Clearing
									// the floor and room here forces them to be picked again for
									// the new building.
									mTxvFloor.setText(null);
									mTxvHouse.setText(null);
									mSHApply.setFloorNo(0);
									mSHApply.setHouseId(0);
									mSHApply.setHouseName(null);
								}

								return false;
							}
						});
						break;
					}
					// 选择楼层
					case R.id.txvFloor:
					{
						mBuildHelper.showSelectFloorMenu(new BuildHouseHelper.ICurFloorChanged()
						{
							public boolean onChanged(int newFloor)
							{
								if (newFloor > 0)
								{
									mTxvFloor.setText(mBuildHelper.getFloorName());
									mSHApply.setFloorNo(mBuildHelper.getFloorId());

									// A new floor invalidates the chosen room, so the room is
									// reset to the unchosen state of zero.
									mTxvHouse.setText(null);
									mSHApply.setHouseId(0);
									mSHApply.setHouseName(null);
								}

								return false;
							}
						});
						break;
					}
					// 选择房间
					case R.id.txvHouse:
					{
						mBuildHelper.showSelectHouseMenu(new BuildHouseHelper.ICurHouseChanged()
						{
							public void onChanged(int newHouseId, String newHouseName)
							{
								if (newHouseId > 0)
								{
									mTxvHouse.setText(mBuildHelper.getHouseName());
									mSHApply.setHouseId(mBuildHelper.getHouseId());
									mSHApply.setHouseName(mBuildHelper.getHouseName());
								}
							}
						});
						break;
					}
					// 选择有效期
					case R.id.txvValidity:
					{
						// The date picker opens on the expiry currently shown in the field.
						final Date expireTime = formatDate(mTxvValidity.getText().toString());

						new DateTimeDialog(mActivity)
						{
							public CharSequence getTitle()
							{
								return SelectHouseFromRenterDialog.this.getTitle();
							}

							protected boolean onDismissing(int resultCode, IntentData resultData)
							{
								if (resultCode == Activity.RESULT_OK)
								{
									Date curDate = Calendar.getInstance().getTime();
									Date newExpireTime = getDateTime();

									// This uses the same rule as the OK button, so a past date is
									// refused here before it can reach the field.
									if (newExpireTime.before(curDate))
									{
										mActivity.showToastDialog("有效期必须大于【%s】！", formatDate(curDate));
										return true;
									}

									mTxvValidity.setText(formatDate(newExpireTime));
								}
								return false;
							}
						}.show(expireTime);
						break;
					}
				}
			}
			catch (Exception error)
			{
				// Any exception from a click is only logged, and the dialog stays open with
				// whatever fields were already set.
				L.e(TAG, error);
			}
		}
	};

	/**
	 * 检查输入的内容是否合法
	 */
	private boolean checkInputInfo()
	{
		boolean result = false;

		// Each part is checked in order from building to floor to room, and only the first missing
		// one is reported. Zero is the unset value the pickers reset to.
		if (mSHApply.getBuildId() == 0)
		{
			mActivity.showToastDialog("请选择楼栋！");
		}
		else if (mSHApply.getFloorNo() == 0)
		{
			mActivity.showToastDialog("请选择楼层！");
		}
		else if (mSHApply.getHouseId() == 0)
		{
			mActivity.showToastDialog("请选择房号！");
		}
		else
		{
			result = true;
		}

		return result;
	}

	@Override
	public void show()
	{
		super.show();

		// Buildings are loaded for the application's landlord. The callback notes the first
		// building seen and any building matching the application's server and building ids, and
		// returns true for those.
		mBuildHelper.reloadBuild(mSHApply.getLandlordId(), new BuildHouseHelper.BuildLoad()
		{
			private AreaInfo mBuild;
			private AreaInfo mFirstBuild;

			@Override
			public boolean onLoading(AreaInfo build)
			{
				boolean result = false;

				if (build != null)
				{
					if (mFirstBuild == null)
					{
						result = true;

						mFirstBuild = build;
					}

					if (build.isSame(mSHApply.getServerId(), mSHApply.getBuildId()))
					{
						result = true;

						mBuild = build;
					}
				}

				return result;
			}

			@Override
			public void onLoaded()
			{
				// When no building matches the saved one, the application takes the helper's
				// current building and building selection stays enabled. When a building matches,
				// selection is turned off and the arrow is hidden. With no buildings at all, the
				// chain ends here.
				if (mBuild == null)
				{
					if (mFirstBuild != null)
					{
						mSHApply.setServerId(mBuildHelper.getServerId());
						mSHApply.setBuildId(mBuildHelper.getBuildId());
						mSHApply.setBuildName(mBuildHelper.getBuildName());
						unabledBuild(true);
						loadBuildFloor(mFirstBuild);
					}
					else
					{
						mActivity.closeProgressDialog();
					}
				}
				else
				{
					mSHApply.setBuildName(mBuild.getName());
					unabledBuild(false);
					loadBuildFloor(mBuild);
				}
			}
		});
	}

	@Override
	protected void onDismissed(int resultCode, IntentData resultData)
	{
		// Closing this dialog also cancels and closes the bind-card dialog when one is held.
		super.onDismissed(resultCode, resultData);

		if (mBindCardDialog != null)
		{
			mBindCardDialog.setResultCode(Activity.RESULT_CANCELED);
			mBindCardDialog.dismiss();
		}
	}

	private void unabledBuild(final boolean enabled)
	{
		// View changes must run on the UI thread, so a call from another thread re-posts itself
		// there with the same flag.
		if (!isMainLooper())
		{
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					unabledBuild(enabled);
				}
			});
		}
		else
		{
			mTxvBuild.setText(mBuildHelper.getBuildName());

			if (enabled)
			{
				mTxvBuild.setEnabled(enabled);
				mImgBuildGo.setVisibility(View.VISIBLE);
			}
			else
			{
				mTxvBuild.setEnabled(enabled);
				mImgBuildGo.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadBuildFloor(AreaInfo mBuild)
	{
		// Floors are loaded from the building's floor count. The callback returns true only for
		// the floor equal to the application's floor number.
		mBuildHelper.loadBuildFloor(mBuild.getFloorCount(), new BuildHouseHelper.FloorLoad()
		{
			private int mFloorNo = 0;

			@Override
			public boolean onLoading(int floorNo)
			{
				boolean result = false;

				if (floorNo == mSHApply.getFloorNo())
				{
					result = true;
					mFloorNo = floorNo;
				}

				return result;
			}

			@Override
			public void onLoaded()
			{
				// A zero floor number means no floor matched, as for a new application whose floor
				// is still 0. The room list is skipped and loading ends.
				if (mFloorNo == 0)
				{
					mActivity.closeProgressDialog();
				}
				else
				{
					loadHouseByFloor(mFloorNo);
				}
			}
		});
	}

	private void loadHouseByFloor(int floorNo)
	{
		// This is the last step of the load chain, so the progress dialog is closed once the rooms
		// arrive.
		mBuildHelper.loadHouseByFloor(floorNo, new BuildHouseHelper.HouseLoad()
		{
			@Override
			public void onLoaded()
			{
				mActivity.closeProgressDialog();
			}
		});
	}
}
