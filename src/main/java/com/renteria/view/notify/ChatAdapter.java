package com.renteria.view.notify;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.NotifyKey;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.DismissView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天记录适配器：自己发出的消息用发送布局（含发送中和重发），其他用接收布局
 */
public abstract class ChatAdapter extends BaseAdapter {
	private static final int VIEW_TYPE_RECEIVE = 0;
	private static final int VIEW_TYPE_SEND = 1;

	private BaseActivity mActivity;
	private List<NotifyView> mNotifies = new ArrayList<NotifyView>();

	private NotifyView.IOnStateChanged mOnStateChanged = new NotifyView.IOnStateChanged() {
		@Override
		public void onStateChanged(NotifyView notifyView) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	};

	public ChatAdapter(BaseActivity activity) {
		mActivity = activity;
	}

	/** 点击第 position 条消息 */
	protected abstract void onItemClick(int position);

	public void addItem(NotifyView notifyView) {
		addItem(mNotifies.size(), notifyView);
	}

	public void addItem(int index, NotifyView notifyView) {
		notifyView.setOnStateChanged(mOnStateChanged);
		mNotifies.add(index, notifyView);
	}

	/** 已从服务器取得的消息（有消息ID）的主键 */
	public NotifyKey[] getAllKeys() {
		List<NotifyKey> keys = new ArrayList<NotifyKey>();
		for (NotifyView notifyView : mNotifies) {
			if (notifyView.getId() > 0)
				keys.add(notifyView.getNotify());
		}
		return keys.toArray(new NotifyKey[keys.size()]);
	}

	/** 释放：消息不再通知本列表 */
	public void recycle() {
		for (NotifyView notifyView : mNotifies) {
			notifyView.setOnStateChanged(null);
		}
	}

	@Override
	public int getCount() {
		return mNotifies.size();
	}

	@Override
	public NotifyView getItem(int position) {
		return mNotifies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		String fromId = getItem(position).getFromId();
		return fromId != null && fromId.equals(LoginHelper.getPhoneNo()) ? VIEW_TYPE_SEND : VIEW_TYPE_RECEIVE;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		boolean isSend = getItemViewType(position) == VIEW_TYPE_SEND;
		if (convertView == null) {
			convertView = View.inflate(mActivity, isSend ? R.layout.chat_item_send_text : R.layout.chat_item_receive_text, null);
		}
		final NotifyView notifyView = getItem(position);
		TextView txvDate = (TextView) convertView.findViewById(R.id.msg_item_date);
		TextView txvContent = (TextView) convertView.findViewById(R.id.msg_item_content);

		Date createTime = notifyView.getNotify().getCreateTime();
		txvDate.setText(createTime == null ? "" : new SimpleDateFormat(String.format("%s %s",
				mActivity.getString(R.string.date_display_format),
				mActivity.getString(R.string.time_short_display_format))).format(createTime));
		txvContent.setText(getDisplayText(notifyView));
		txvContent.setOnClickListener(new DismissView.OnOneClick() {
			@Override
			public void onOneClick(View v) {
				onItemClick(position);
			}
		});

		if (isSend) {
			View prbSending = convertView.findViewById(R.id.prbSending);
			View btnResend = convertView.findViewById(R.id.fail_resend_ib);
			prbSending.setVisibility(notifyView.isSending() ? View.VISIBLE : View.GONE);
			btnResend.setVisibility(!notifyView.isSending() && !notifyView.isSucceed() ? View.VISIBLE : View.GONE);
			btnResend.setOnClickListener(new DismissView.OnOneClick() {
				@Override
				public void onOneClick(View v) {
					notifyView.resend();
				}
			});
		}
		return convertView;
	}

	private static CharSequence getDisplayText(NotifyView notifyView) {
		StringBuilder text = new StringBuilder();
		for (NotifyViewItem item : notifyView.getItems()) {
			if (text.length() > 0)
				text.append('\n');
			switch (item.getType()) {
				case NotifyViewItem.TYPE_LOCAL_IMAGE:
				case NotifyViewItem.TYPE_OSS_IMAGE:
					text.append("[图片]");
					break;
				case NotifyViewItem.TYPE_PHONE:
					text.append(item.getText()).append(' ').append(item.getValue());
					break;
				default:
					if (!TextUtils.isEmpty(item.getText()))
						text.append(item.getText());
					break;
			}
		}
		return text;
	}
}
