/*
 * Renter home page that lists the user's doors, opens a door against a daily phone-open allowance,
 * and keeps a tip on the message button showing whether check-in applications are pending. The
 * constructor shows the locally cached door list at once. show() loads the open-door config and
 * starts the application polling loop, then reloads doors when logged in. UsableDoorsHelper
 * reports the refreshed list through mDoorListener, which posts it to mMsgHandler so
 * onHandleMessage refreshes the adapter. mODConfig is set only in show(), so door clicks depend on
 * show() having run first.
 */
package com.renteria.view.navigation_v2;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.unit.DoorItem;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.build.DoorLayout;
import com.renteria.view.build.UsableDoorsHelper;
import com.renteria.view.build_v2.DoorsAdapter;
import com.renteria.view.build_v2.ScanBuildCode;
import com.renteria.view.card_v2.BindCardFromRenter;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;

import java.util.Collection;
import java.util.List;

/**
 * 用户首页
 *
 */
public class Home_Renter extends NavigationPageView
{
	/**
	 * Message codes handled in onHandleMessage; WHAT_LOAD_NOTIFIES starts one round of the
	 * application check that repeats itself through mApplyCount.
	 */
	private static final int WHAT_LOAD_NOTIFIES	= 7;
	private static final int WHAT_SHOW_NOTIFY_TIP = 8;
	private static final int WHAT_HIDE_NOTIFY_TIP = 9;
	private static final int WHAT_LOAD_DATA_END = 3;
	private static final int WHAT_SHOW_CHAT = 2;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	private View mBtnBindCard;
	private DoorLayout mDoorsView;
	private DoorsAdapter mDoorsAdapter;
	private ScanBuildCode mScanHelper;
	private UsableDoorsHelper mDoorsHelper;
	/**
	 * Holds remaining open counts per server id and door id; it is loaded and reset in show(),
	 * decremented on each successful open, and saved back after each change.
	 */
	private ShareDataHelper.OpenDoorConfig mODConfig;// 手机开门次数配置实体
	private View mMsgTip;
	
	private CheckInApplyHelper.IApplyCount mApplyCount = new CheckInApplyHelper.IApplyCount()
	{
		@Override
		public void onCallback(int applyCount)
		{
			// Any positive count shows the tip, while zero or a negative count hides it.
			if(applyCount > 0)
				mMsgHandler.sendMessage(WHAT_SHOW_NOTIFY_TIP);
			else
				mMsgHandler.sendMessage(WHAT_HIDE_NOTIFY_TIP);
			// Schedules the next check after the meta-data interval, so polling continues until
			// dismiss() removes the pending message.
			mMsgHandler.sendMessageDelayed(WHAT_LOAD_NOTIFIES, MetaDataHelper.getNRInterval());
		}
	};
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		@Override
		public void onOneClick(View v)
		{
			saveUseLog("Click", v);
			try
			{
				switch(v.getId())
				{
				case R.id.btnMessage:
					new ApplyManageDialog(mActivity){
						@Override
						protected void onDismissed(int resultCode, IntentData resultData)
						{
							super.onDismissed(resultCode, resultData);
							// Re-check right after the dialog closes so the tip reflects
							// applications handled inside it.
							mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);
						}
					}.show();
					break;
				case R.id.btnAddCard:
					// The scanner is built on the first click and reused afterwards.
					if(mScanHelper == null)
						mScanHelper = new ScanBuildCode(mActivity, new ScanBuildCode.IScanQrCodeFinish()
						{
							@Override
							public void onUserInfoChanged()
							{
								
							}

							@Override
							public void onFinish(boolean isWin)
							{
								// Only a successful scan triggers a door reload.
								if (isWin) reload();
							}
						});
					mScanHelper.showScanQrCode();
					break;
				case R.id.btnBindCard:
					new BindCardFromRenter(mActivity)
					{
						@Override
						protected void onDismissed(int resultCode, IntentData resultData)
						{
							super.onDismissed(resultCode, resultData);
							// Doors are reloaded only when binding ends with RESULT_OK; a
							// cancelled dialog leaves the list as is.
							if (resultCode == Activity.RESULT_OK)
							{
								reload();
							}
						}
					}.show();
					break;
				}
			}
			catch(Exception ex)
			{
				L.e("Home_Renter.onClick", ex);
			}
		}
	};
	
	
	/**
	 * 门列表助手类的监听实现
	 */
	private UsableDoorsHelper.IDoorInfoChangedListener mDoorListener = new UsableDoorsHelper.IDoorInfoChangedListener()
	{
		@Override
		public void onReset(Collection<DoorItem> doorItems)
		{
			// The list goes through the handler so adapter and visibility changes happen in
			// onHandleMessage rather than inside the helper callback.
			mMsgHandler.sendMessage(WHAT_LOAD_DATA_END, doorItems);// 重置门数据
		}
		
		@Override
		public void onStateChanged(DoorItem... doorItems)
		{
			String[] keyList = new String[doorItems.length];
			for(int n = 0 ; n < doorItems.length ; n++)// 转成所有门对象的Key值数组
				keyList[n] = doorItems[n].base64Key();
		}
		
		@Override
		public void onError(String error)
		{
			// No toast once the page has been dismissed.
			if(isDismiss()) return;
			mActivity.showToastDialog("刷新门列表失败，%s！", error);
		}
	};
	
	/**
	 * 门列表适配器的点击事件实现
	 */
	private DoorsAdapter.OnItemClickListener mDoorClick = new DoorsAdapter.OnItemClickListener()
	{
		@Override
		public void onClick(final DoorItem doorItem)
		{
			// The allowance is checked before calling the helper; a count of zero or below stops
			// the attempt locally.
			int remainCount = mODConfig.getRemainCount(doorItem.getServerId(), doorItem.getId());

			if(remainCount <= 0)// 没有开门次数
				mActivity.showToastDialog("您今天的手机开门次数已用完，请明天再试！");
			else
			{
				mDoorsHelper.tryOpenDoor(doorItem, 
						new Runnable()
						{
							@Override
							public void run()
							{
								// If subtracting or saving throws, count stays 0 and the user sees
								// the used-up message; e.g. 3 remaining becomes 2 and the toast
								// reports 2 left.
								int count = 0;
								try
								{
									count = mODConfig.subtractOpenCount(doorItem.getServerId(), doorItem.getId(), 1);
									ShareDataHelper.saveOpenDoorConfig(mActivity, mODConfig);
								}
								catch(Exception ex)
								{
									L.e("Home_Renter.doorClick", ex);
								}
								
								switch (count)
								{
								case 0:
									mActivity.showToastDialog("开门成功，今天的手机开门次数已用完！");
									break;
									
								default:
									mActivity.showToastDialog("开门成功，今天还剩[ %d ]次手机开门！", count);
									break;
								}
							}
						});
			}
		}
	};
	
	public Home_Renter(BaseActivity activity)
	{
		// Passes the page layout and its navigation button layout to the base page.
		super(activity, R.layout.v2_page_home_renter, R.layout.button_navigation_home);
		View btnMessage = findViewById(R.id.btnMessage);
		mMsgTip = findViewById(R.id.msgTip);
		mBtnBindCard = findViewById(R.id.btnBindCard);
		mDoorsView = (DoorLayout) findViewById(R.id.vpgOpenDoor);
		
		btnMessage.setOnClickListener(mOnClick);
		mBtnBindCard.setOnClickListener(mOnClick);
		
		mDoorsAdapter = new DoorsAdapter(mActivity, false);// 实例化门列表适配器
		mDoorsAdapter.setDoorClickListener(mDoorClick);// 加入门列表适配器的门状态点击事件
		mDoorsView.setAdapter(mDoorsAdapter);// 将门列表适配器加入到门列表控件
		
		mDoorsHelper = new UsableDoorsHelper(mActivity, mDoorListener);// 初始化门列表助手类对象
		
		try
		{
			// 获取本地缓存的门列表
			List<DoorItem> bufDoorItems = ShareDataHelper.readBufferDoorItem(mActivity, LoginHelper.getPhoneNo());
			mDoorsAdapter.updateData(bufDoorItems);// 加入内存存储
			// With no doors, the bind-card prompt replaces the door view.
			if(mDoorsAdapter.getCount() <= 0)// 门列表数据总数为0
			{
				mBtnBindCard.setVisibility(View.VISIBLE);
				mDoorsView.setVisibility(View.GONE);
			}
			else// 有门数据
			{
				mBtnBindCard.setVisibility(View.GONE);
				mDoorsView.setVisibility(View.VISIBLE);
			}
			mDoorsAdapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			// If reading the cache fails, the stored collected doors for this phone number are
			// cleared.
			ShareDataHelper.clearCollect(mActivity, LoginHelper.getPhoneNo());// 清除收藏的门
		}
	}
	
	/**
	 * 获取导航页面的标题
	 */
	@Override
	public CharSequence getTitle()
	{
		return mActivity.getString(R.string.main_entrance_guard);
	}
	
	/**
	 * 重新加载
	 */
	public void reload()
	{
		// canReload() keeps a second reload from starting; the progress dialog appears only when
		// no doors are on screen.
		if(mDoorsHelper.canReload())
		{
			if(mDoorsAdapter.getCount() == 0) mActivity.showProgressDialog("正在加载钥匙...");
			mDoorsHelper.reload();
		}
	}
	
	@Override
	public void show()
	{
		super.show();
		try
		{
			mODConfig = ShareDataHelper.getOpenDoorConfig(mActivity, LoginHelper.getPhoneNo());
			// When the config reports isAheadData, remaining counts are reset to the
			// default_open_door_count resource and saved before any door click reads them.
			if (mODConfig.isAheadData())
			{
				mODConfig.resetRemainCount(getInteger(R.integer.default_open_door_count));
				ShareDataHelper.saveOpenDoorConfig(mActivity, mODConfig);
			}
		}
		catch(Exception ex)
		{
			L.e("Home_Renter.show", ex);
		}
		// Starts the polling loop each time the page is shown; doors reload only for a logged-in
		// connection.
		mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);
		if (ConnectHelper.isLogin()) reload();
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		// Pending polls are removed only if the base dismiss actually set mIsDismiss.
		if (mIsDismiss)
		{
			mMsgHandler.removeMessages(WHAT_LOAD_NOTIFIES);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case WHAT_LOAD_NOTIFIES:
			// The result comes back through mApplyCount, which updates the tip and schedules the
			// next poll.
			CheckInApplyHelper.existApply(ConnectHelper.getPhoneNo(), mApplyCount);
			break;
		case WHAT_SHOW_NOTIFY_TIP:
			mMsgTip.setVisibility(View.VISIBLE);
			break;
		case WHAT_HIDE_NOTIFY_TIP:
			mMsgTip.setVisibility(View.GONE);
			break;
		case WHAT_SHOW_CHAT:
			List<ValueText> landlorts = (List<ValueText>)msg.obj;
			// A null or empty list is ignored; more than one entry opens a picker titled for
			// choosing a landlord, and a single entry is taken directly.
			if(landlorts == null || landlorts.size() <= 0) return;
			if(landlorts.size() > 1)
			{
				ValueTextAdapter adapter = new ValueTextAdapter(mActivity);
				adapter.addAll(landlorts);
				MenuFullScreenDialog dialog = new MenuFullScreenDialog(mActivity)
				{
					@Override
					protected void onDismissed(int resultCode, IntentData resultData)
					{
						super.onDismissed(resultCode, resultData);
						if (resultCode == Activity.RESULT_OK)
						{
							ValueText landlord = (ValueText) resultData.getExtras();
							String landlordId = landlord.getValue("");
							String landlordName = landlord.getFullText();
						}
					}
				};
				dialog.setTitle("选择房东");
				dialog.setAdapter(adapter);
				dialog.show();
			}
			else
			{
				ValueText landlord = landlorts.get(0);
				String landlordId = landlord.getValue("");
				final String landlordName = landlord.getFullText();
			}
			break;
		case WHAT_LOAD_DATA_END:
			// Mirrors the constructor's empty/non-empty toggle with fresh server data, then
			// re-checks applications.
			Collection<DoorItem> doorItems = (Collection<DoorItem>)msg.obj;
			mDoorsAdapter.updateData(doorItems);// 重置数据
			if(mDoorsAdapter.getCount() <= 0)// 门列表数据总数为0
			{
				mBtnBindCard.setVisibility(View.VISIBLE);// 显示空页提示
				mDoorsView.setVisibility(View.GONE);// 隐藏门列表视图
			}
			else// 有门数据
			{
				mBtnBindCard.setVisibility(View.GONE);// 隐藏空页提示
				mDoorsView.setVisibility(View.VISIBLE);// 显示门列表视图
			}
			mDoorsAdapter.notifyDataSetChanged();// 提醒门列表数据源发生了变化
			CheckInApplyHelper.existApply(ConnectHelper.getPhoneNo(), mApplyCount);
			break;
		}
		// Every message, handled here or not, is also passed to the base class.
		super.onHandleMessage(msg);
	}
	
}
