package com.renteria.view.navigation_v2;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.phone.MAX_CheckOut_RQ;
import com.renteria.communication.phone.NTF_HaveNew_NT;
import com.renteria.unit.L;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;
import com.renteria.view.build_v2.OpenDoorLandlord;
import com.renteria.view.card_v2.RenterCardActionDialog;
import com.renteria.view.common.NavigationPageView;
import com.renteria.view.common_v2.ActionAdapter;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.QueryResultDialog;
import com.renteria.view.notify.NotifyHelper;
import com.renteria.view.notify.UnreadNotifyGroupListDialog;

import java.util.List;

/**
 * 业主首页
 */
public class Home_Landlord extends NavigationPageView
{
	/**
	 * WHAT_LOAD_NOTIFIES is removed before each immediate send, so repeated triggers leave only
	 * one load queued.
	 */
	private static final String TAG = Home_Landlord.class.getSimpleName();
	
	private QueryResultDialog mQueryDialog;
	private static final int WHAT_LOAD_NOTIFIES	= 1;
	private static final int WHAT_SHOW_NOTIFY_TIP = 2;
	private static final int WHAT_HIDE_NOTIFY_TIP = 3;
	private DismissView.MessageHandler mMsgHandler = new DismissView.MessageHandler(this);
	private TextView mTxvMsgCount;
	/**
	 * False while the unread notify dialog is open. New-notify pushes in onReceive are ignored
	 * until that dialog is dismissed.
	 */
	private boolean isAutoRefreshNotify = true;
	
	private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
	{
		@Override
		public void onOneClick(View v)
		{
			saveUseLog("Click", v);
			try
			{
				switch (v.getId())
				{
				case R.id.btnAddRenter:
					new AddRenterDialog(mActivity).show();
					break;
				case R.id.btnDelRenter:
					mQueryDialog = new QueryResultDialog(mActivity, mOnAction, R.string.card_action_check_out);
					mQueryDialog.show();
					break;
				case R.id.btnMyRenter:
					new MyRenterDialog(mActivity).show();
					break;
				case R.id.btnMyDoor:
					new OpenDoorLandlord(mActivity) {}.show();
					break;
				case R.id.btnMessage:
					new UnreadNotifyGroupListDialog(mActivity)
					{
						@Override
						protected void onDismissed(int resultCode, IntentData resultData)
						{
							super.onDismissed(resultCode, resultData);
							// Auto refresh resumes on close, and the tip is set from the dialog's
							// own count instead of waiting for the next poll.
							isAutoRefreshNotify = true;
							int cnt = getNotifyCount();
							if(cnt > 0)
								mMsgHandler.sendMessage(WHAT_SHOW_NOTIFY_TIP, cnt);
							else
								mMsgHandler.sendMessage(WHAT_HIDE_NOTIFY_TIP);
						}
					}.show();
					// Set after show(). The dialog's onDismissed sets it back to true.
					isAutoRefreshNotify = false;
					break;
				}
			}
			catch(Exception ex)
			{
				L.e(TAG, ex);
			}
		}
	};
	private ConnectHelper.OnListener mConnectListener = new ConnectHelper.OnListener()
	{
		@Override
		public void onAction(int action, String failedInfo)
		{
			switch(action)
			{
			// Action 1 reloads notifies at once. Any pending delayed load is removed first so the
			// poll loop does not run twice.
			case 1:
				mMsgHandler.removeMessages(WHAT_LOAD_NOTIFIES);
				mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);
				break;
			}
		}
		
		@Override
		public void onReceive(MessageBag sendBag, MessageBag receiveBag)
		{
			// Only NTF_HaveNew_NT pushes trigger a reload, and only while auto refresh is on.
			if(receiveBag.isAnyFrom(NTF_HaveNew_NT.class) && isAutoRefreshNotify)
			{
				mMsgHandler.removeMessages(WHAT_LOAD_NOTIFIES);
				mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);
			}
		}
	};
	
	private CheckInApplyHelper.IApplyCount mApplyCount = new CheckInApplyHelper.IApplyCount()
	{
		@Override
		public void onCallback(int applyCount)
		{
			if(isDismiss()) return;
			if(applyCount > 0)
				mMsgHandler.sendMessage(WHAT_SHOW_NOTIFY_TIP, applyCount);
			else
				mMsgHandler.sendMessage(WHAT_HIDE_NOTIFY_TIP);
			mMsgHandler.sendMessageDelayed(WHAT_LOAD_NOTIFIES, MetaDataHelper.getNRInterval());
		}
	};
	private NotifyHelper.IUnreadCount mUnreadCount = new NotifyHelper.IUnreadCount()
	{
		@Override
		public void onCallback(final int unreadCount)
		{
			// Callbacks can arrive after the page is dismissed. Returning here skips the tip
			// update and the reschedule, which ends the poll loop.
			if(isDismiss()) return;
			// The tip counts the waiting check-in applications too. mApplyCount sets it and
			// schedules the next poll, so load, callback and delayed load repeat every
			// getNRInterval() while the page is shown.
			CheckInApplyHelper.existApply(ConnectHelper.getPhoneNo(), new CheckInApplyHelper.IApplyCount()
			{
				@Override
				public void onCallback(int applyCount)
				{
					mApplyCount.onCallback(unreadCount + applyCount);
				}
			});
		}
	};
	private ActionAdapter.OnActionListener mOnAction = new ActionAdapter.OnActionListener()
	{
		private boolean typeIsManage(int userType)
		{
			// True if bit 8 or bit 2 is set. For example, 10 (8|2) and 2 give true, 4 and 1 give
			// false.
			return (userType & 8) == 8 || (userType & 2) == 2;
		}
		
		@Override
		public boolean onFilter(int actionResId, ActionItem actionItem)
		{
			switch (actionResId)
			{
			// Back is filtered for items with no cards, and check out for the logged-in account
			// itself.
			case R.string.card_action_back:
				if(actionItem.getCardCount() <= 0) return true;
				return false;
			case R.string.card_action_check_out:
				if(actionItem.isLoginAccount()) return true;
				return false;
			}
			return false;
		}
		
		@Override
		public boolean onInvalid(int actionResId, ActionItem actionItem)
		{
			switch (actionResId)
			{
			case R.string.card_action_check_out:
				// Check out is invalid for items whose user type has bit 8 or bit 2 set.
				if(typeIsManage(actionItem.getUserType())) return true;
				return false;
			}
			return false;
		}
		
		@Override
		public void onAction(int actionResId, ActionItem actionItem)
		{
			try
			{
				RenterCardActionDialog menu = new RenterCardActionDialog(mActivity, actionItem, actionResId)
				{
					@Override
					protected void onDismissed(int resultCode, IntentData resultData)
					{
						super.onDismissed(resultCode, resultData);
						// The query list is refreshed only when the card action ended with
						// RESULT_OK.
						if(resultCode ==  Activity.RESULT_OK)
						{
							try
							{
								if (mQueryDialog != null)
									mQueryDialog.refresh();
							}
							catch(Exception ex)
							{
								L.e("CardAction.onDismiss", ex);
							}
						}
					}
				};
				menu.show();
			}
			catch(Exception ex)
			{
				L.e(TAG, ex);
			}
		}
		
		@Override
		public void onBatchAction(int actionResId, List<ActionItem> actionItems, int invalidCount)
		{
			switch (actionResId)
			{
			case R.string.card_action_check_out:
			{
				String txtNotify;
				// The total counts both kinds of items. For example, 3 valid and 2 invalid give "3
				// of 5, 2 cannot check out".
				int allCount = actionItems.size() + invalidCount;
				if(actionItems.size() <= 0)
					mActivity.showToastDialog("没有可退房的人员（共[%d]个，其中[%d]个不能退房）！", allCount, invalidCount);
				else
				{
					if (invalidCount > 0) txtNotify = String.format("您确定要退房这[%d]个租客吗（共[%d]个，其中[%d]个不能退房）？", allCount - invalidCount, allCount, invalidCount);
					else
						txtNotify = String.format("您确定要退房这[%d]个租客吗？", allCount);
					new QuestionDialog(mActivity, "批量退房", txtNotify, new QuestionDialog.ButtonStyle("我要退房", "我再想想"))
					{
						@Override
						protected void onDismissed(int resultCode, IntentData resultData)
						{
							super.onDismissed(resultCode, resultData);
							// Checking out starts only when the user confirms.
							if(resultCode == Activity.RESULT_OK)
								logoff(actionItems);
						}
					}.show();
				}
				break;
			}
			}
		}
		
		// Checks out items one at a time, sending the next request from the previous reply. The
		// list is consumed from the front, so the caller's list ends up empty. An empty list means
		// done: show completion and refresh.
		private void logoff(final List<ActionItem> actionItems)
		{
			if(actionItems.size() <= 0)
			{
				mActivity.showToastDialog("退房完成！");
				mQueryDialog.refresh();
				return;
			}
			
			final ActionItem item = actionItems.get(0);
			actionItems.remove(0);
			// Null entries are skipped without sending a request.
			if (item == null)
			{
				logoff(actionItems);
				return;
			}
			
			mActivity.showProgressDialog("正在退房...");
			ConnectHelper.sendMessage(new MAX_CheckOut_RQ(item.getServerId(), item.getBuildId(), item.getHouseId(), item.getLowPeopleId())
			{
				@Override
				public boolean onCallbackByMsg(MessageBag backBag)
				{
					// This one result code stops the batch, so the remaining items are not sent.
					// Any other code moves on to the next item.
					if (backBag.getResultCode() == -2147483632)
					{
						mActivity.showToastDialog("退房失败，%s！", backBag.getResultDescribe(item.getServerId()));
						mQueryDialog.refresh();
					}
					else
						logoff(actionItems);
					return true;
				}
			});
		}
	};
	
	
	public Home_Landlord(BaseActivity activity)
	{
		super(activity, R.layout.v2_page_home_landlord, R.layout.button_navigation_home);
		mTxvMsgCount = (TextView) findViewById(R.id.txvMsgCount);
		
		View btnMessage = findViewById(R.id.btnMessage);
		View btnAddRenter = findViewById(R.id.btnAddRenter);
		View btnMyRenter = findViewById(R.id.btnMyRenter);
		View btnDelRenter = findViewById(R.id.btnDelRenter);
		View btnMyDoor = findViewById(R.id.btnMyDoor);
		
		btnMessage.setOnClickListener(mOnClick);
		btnAddRenter.setOnClickListener(mOnClick);
		btnMyRenter.setOnClickListener(mOnClick);
		btnDelRenter.setOnClickListener(mOnClick);
		btnMyDoor.setOnClickListener(mOnClick);
		
	}
	
	/**
	 * 获取导航页面的标题
	 */
	@Override
	public CharSequence getTitle()
	{
		return mActivity.getString(R.string.main_entrance_guard);
	}
	
	@Override
	public void show()
	{
		super.show();
		
		ConnectHelper.addListener(mConnectListener);
		
		// Starts polling as soon as the page shows. Removing first keeps a repeated show() from
		// queuing two loads.
		mMsgHandler.removeMessages(WHAT_LOAD_NOTIFIES);
		mMsgHandler.sendMessage(WHAT_LOAD_NOTIFIES);
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		// Cleanup runs only when super.dismiss() actually dismissed the page. It unregisters the
		// push listener and stops the poll.
		if (mIsDismiss)
		{
			ConnectHelper.removeListener(mConnectListener);
			mMsgHandler.removeMessages(WHAT_LOAD_NOTIFIES);
		}
	}
	
	@Override
	protected void onHandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case WHAT_LOAD_NOTIFIES:
			NotifyHelper.existUnread(ConnectHelper.getPhoneNo(), mUnreadCount);
			break;
		case WHAT_SHOW_NOTIFY_TIP:
			int msgCount = (Integer)msg.obj;
			mTxvMsgCount.setText(null);
			mTxvMsgCount.setVisibility(View.VISIBLE);
			break;
		case WHAT_HIDE_NOTIFY_TIP:
			mTxvMsgCount.setVisibility(View.GONE);
			break;
		}
	}
	
}
