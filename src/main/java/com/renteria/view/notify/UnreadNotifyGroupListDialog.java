package com.renteria.view.notify;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.notify.push.ChatDialog;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;
import com.renteria.view.navigation_v2.ApplyManageDialog;
import com.renteria.view.navigation_v2.CheckInApplyHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 未读消息：待处理的入住申请列在最前，其后按发送人分组列出；点击打开申请列表或与其的聊天，关闭后重新加载
 */
public class UnreadNotifyGroupListDialog extends BaseTitleDialog {
	/** 待处理入住申请一行的“发送人” */
	private static final NotifyAccount APPLIES = new NotifyAccount(NotifyAccount.TYPE_UNKNOWN, "", "入住申请");
	private List<NotifyAccount> mSenders = new ArrayList<NotifyAccount>();
	private List<Integer> mUnreadCounts = new ArrayList<Integer>();
	private ListView mLsvItems;
	private View mLayoutNoData;

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mSenders.size();
		}

		@Override
		public NotifyAccount getItem(int position) {
			return mSenders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(mActivity, R.layout.item_notify_group_item, null);
			NotifyAccount sender = getItem(position);
			((TextView) convertView.findViewById(R.id.txvName)).setText(sender.getName());
			((TextView) convertView.findViewById(R.id.txvMsgCount)).setText(String.valueOf(mUnreadCounts.get(position)));
			return convertView;
		}
	};

	public UnreadNotifyGroupListDialog(BaseActivity activity) {
		super(activity, R.layout.dialog_menu_list);
		setTitle("未读消息");

		mLayoutNoData = findViewById(R.id.layoutNoData);
		mLsvItems = (ListView) findViewById(R.id.lsvItems);
		mLsvItems.setAdapter(mAdapter);
		mLsvItems.setOnItemClickListener(new DismissView.OnOneItemClick() {
			@Override
			protected void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotifyAccount sender = mSenders.get(position);
				saveUseLog("Click", sender.getName());
				if (sender == APPLIES) {
					new ApplyManageDialog(mActivity) {
						@Override
						protected void onDismissed(int resultCode, IntentData resultData) {
							super.onDismissed(resultCode, resultData);
							reload();
						}
					}.show();
					return;
				}
				new ChatDialog(mActivity, sender.getId(), sender.getName(), -1) {
					@Override
					protected void onDismissed(int resultCode, IntentData resultData) {
						super.onDismissed(resultCode, resultData);
						reload();
					}
				}.show();
			}
		});
	}

	/** 当前未读消息总数 */
	public int getNotifyCount() {
		int count = 0;
		for (Integer unreadCount : mUnreadCounts)
			count += unreadCount;
		return count;
	}

	@Override
	public void show() {
		super.show();
		reload();
	}

	private void reload() {
		NotifyHelper.readUnreadGroup(ConnectHelper.getPhoneNo(), new NotifyHelper.IReadUnreadGroup() {
			@Override
			public void onCallback(final List<NotifyAccount> senders, final List<Integer> unreadCounts) {
				CheckInApplyHelper.existApply(ConnectHelper.getPhoneNo(), new CheckInApplyHelper.IApplyCount() {
					@Override
					public void onCallback(final int applyCount) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (applyCount > 0) {
									senders.add(0, APPLIES);
									unreadCounts.add(0, applyCount);
								}
								mSenders = senders;
								mUnreadCounts = unreadCounts;
								mAdapter.notifyDataSetChanged();
								mLayoutNoData.setVisibility(senders.isEmpty() ? View.VISIBLE : View.GONE);
							}
						});
					}
				});
			}
		});
	}
}
