package com.renteria.view.notify;

import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyAccount;

/**
 * A chat message as the chat list shows it: the notify, its sender and receiver, and its send
 * state. Messages still stored locally as sending have a local id.
 */
public class NotifyView {
	/** 重发消息 */
	public interface IOnResend {
		void onResend(NotifyView resendView);
	}

	/** 发送状态变化 */
	interface IOnStateChanged {
		void onStateChanged(NotifyView notifyView);
	}

	private Notify mNotify;
	private NotifyAccount mFrom;
	private NotifyAccount mTo;
	private long mLocalId;
	private boolean mIsSucceed = true;
	private boolean mIsSending;
	private IOnResend mOnResend;
	private IOnStateChanged mOnStateChanged;

	public NotifyView(Notify notify, NotifyAccount from, NotifyAccount to) {
		mNotify = notify;
		mFrom = from;
		mTo = to;
	}

	public Notify getNotify() {
		return mNotify;
	}

	public long getId() {
		return mNotify.getId();
	}

	public NotifyAccount getFrom() {
		return mFrom;
	}

	public String getFromId() {
		return mFrom == null ? null : mFrom.getId();
	}

	public NotifyAccount getTo() {
		return mTo;
	}

	public long getLocalId() {
		return mLocalId;
	}

	public void setLocalId(long localId) {
		mLocalId = localId;
	}

	public boolean isSucceed() {
		return mIsSucceed;
	}

	public void setSucceed(boolean succeed) {
		mIsSucceed = succeed;
	}

	public boolean isSending() {
		return mIsSending;
	}

	public void setOnResend(IOnResend onResend) {
		mOnResend = onResend;
	}

	void setOnStateChanged(IOnStateChanged onStateChanged) {
		mOnStateChanged = onStateChanged;
	}

	/** 重发（发送失败时由列表的重发按钮调用） */
	void resend() {
		if (mOnResend != null)
			mOnResend.onResend(this);
	}

	/** 开始发送 */
	public void onSending() {
		mIsSending = true;
		if (mOnStateChanged != null)
			mOnStateChanged.onStateChanged(this);
	}

	/** 发送结束，成功与否见 isSucceed */
	public void onSendFinish() {
		mIsSending = false;
		if (mOnStateChanged != null)
			mOnStateChanged.onStateChanged(this);
	}

	/**
	 * 消息内容的各项：JSON 数组内容解析为各项，其他内容为一个文字项
	 */
	public NotifyViewItem[] getItems() {
		String content = mNotify.getContent();
		if (content != null && content.trim().startsWith("[")) {
			try {
				NotifyViewItem[] items = NotifyViewItem.GSON.fromJson(content, NotifyViewItem[].class);
				if (items != null)
					return items;
			} catch (Exception e) {
				// not JSON: shown as text
			}
		}
		return new NotifyViewItem[] { new NotifyViewItem(NotifyViewItem.TYPE_TEXT, content, null) };
	}
}
