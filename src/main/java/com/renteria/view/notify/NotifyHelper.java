package com.renteria.view.notify;

import android.text.TextUtils;

import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.communication.message.NotifyByGeneral;
import com.renteria.communication.message.NotifyByPopup;
import com.renteria.communication.message.NotifyByUnknown;
import com.renteria.communication.message.NotifyKey;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.NTF_GetPopup_RQ;
import com.renteria.communication.phone.NTF_GetPopup_RS;
import com.renteria.communication.phone.NTF_SetIsRead_RQ;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息读取：弹窗消息（NTF_GetPopup）、已读（NTF_SetIsRead），聊天记录和未读数从消息库（DB_NOTIFY）的
 * NotifyInfo 表查询，一行为一个接收人的一条消息。
 */
public class NotifyHelper {
	private static final String TAG = NotifyHelper.class.getSimpleName();

	private static final String SELECT_NOTIFY = "SELECT ID,Type,Content,CONVERT(VARCHAR(19),CreateTime,120) CreateTime,"
			+ "FromType,FromId,FromName,ToType,ToId,ToName FROM NotifyInfo";

	/** 读取消息回调，每个返回包回调一次，isEnd 为最后一次 */
	public interface IReadNotify {
		void onCallback(List<NotifyView> notifies, boolean isEnd);
	}

	/** 读取弹窗消息回调，没有弹窗消息时为 null */
	public interface IReadPopup {
		void onCallback(MsgDialog msgDialog, boolean isEnd);
	}

	/** 未读消息数回调 */
	public interface IUnreadCount {
		void onCallback(int unreadCount);
	}

	/** 未读消息分组回调：每个发送人一组 */
	interface IReadUnreadGroup {
		void onCallback(List<NotifyAccount> senders, List<Integer> unreadCounts);
	}

	/** SQL 字符串值（单引号转义） */
	private static String quote(String value) {
		return value == null ? "NULL" : String.format("'%s'", value.replace("'", "''"));
	}

	public static void getPopupMessage(final IReadPopup callback) {
		ConnectHelper.sendMessage(new NTF_GetPopup_RQ() {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				MsgDialog msgDialog = null;
				if (!backBag.isError()) {
					try {
						String content = backBag.getValue(NTF_GetPopup_RS.PRO_NOTIFY_CONTENT);
						if (!TextUtils.isEmpty(content)) {
							msgDialog = NotifyViewItem.GSON.fromJson(content, MsgDialog.class);
							msgDialog.setId((Long) backBag.getValue(NTF_GetPopup_RS.PRO_NOTIFY_ID));
						}
					} catch (Exception e) {
						L.e(TAG, e);
						msgDialog = null;
					}
				}
				callback.onCallback(msgDialog, backBag.isEnd());
				return true;
			}
		});
	}

	/** 读取 fromAccount 发给 phoneNo 的全部未读消息（从旧到新） */
	public static void readAllMessage(String phoneNo, String fromAccount, IReadNotify callback) {
		FormatBuilder sql = new FormatBuilder(SELECT_NOTIFY);
		sql.append(" WHERE ToId = %s AND FromId = %s AND IsRead = 0", quote(phoneNo), quote(fromAccount));
		sql.append(" ORDER BY ID");
		readNotify(sql.toString(), callback);
	}

	/** 读取与 account 的聊天记录中 ID 小于 startId 的最近 count 条（从新到旧） */
	public static void readHistoryMessage(String account, long startId, int count, IReadNotify callback) {
		String phoneNo = quote(LoginHelper.getPhoneNo());
		FormatBuilder sql = new FormatBuilder(SELECT_NOTIFY.replace("SELECT ", String.format("SELECT TOP %d ", count)));
		sql.append(" WHERE ID < %d AND ((FromId = %s AND ToId = %s) OR (FromId = %s AND ToId = %s))",
				startId, phoneNo, quote(account), quote(account), phoneNo);
		sql.append(" ORDER BY ID DESC");
		readNotify(sql.toString(), callback);
	}

	/** 设置消息已读 */
	public static void setIsRead(NotifyKey... keys) {
		if (keys != null && keys.length > 0) {
			ConnectHelper.sendMessage(new NTF_SetIsRead_RQ(keys) {
				@Override
				public boolean onCallbackByMsg(MessageBag backBag) {
					return true;
				}
			});
		}
	}

	/** phoneNo 的未读消息数，失败时为 0 */
	public static void existUnread(String phoneNo, final IUnreadCount callback) {
		String sql = String.format("SELECT COUNT(1) UnreadCount FROM NotifyInfo WHERE ToId = %s AND IsRead = 0", quote(phoneNo));
		ConnectHelper.sendMessage(new MAMsg0x00000011(MAMsg0x00000011.DB_NOTIFY, sql) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				int count = 0;
				if (!backBag.isError()) {
					try {
						DataTable dt = (DataTable) backBag.getValue(1);
						if (dt.count() > 0)
							count = dt.getRow(0).getInteger("UnreadCount", 0);
					} catch (Exception e) {
						L.e(TAG, e);
					}
				}
				if (backBag.isEnd())
					callback.onCallback(count);
				return true;
			}
		});
	}

	/** phoneNo 的未读消息按发送人分组 */
	static void readUnreadGroup(String phoneNo, final IReadUnreadGroup callback) {
		FormatBuilder sql = new FormatBuilder("SELECT FromType,FromId,MAX(FromName) FromName,COUNT(1) UnreadCount");
		sql.append(" FROM NotifyInfo WHERE ToId = %s AND IsRead = 0", quote(phoneNo));
		sql.append(" GROUP BY FromType,FromId ORDER BY MAX(ID) DESC");
		final List<NotifyAccount> senders = new ArrayList<NotifyAccount>();
		final List<Integer> counts = new ArrayList<Integer>();
		ConnectHelper.sendMessage(new MAMsg0x00000011(MAMsg0x00000011.DB_NOTIFY, sql.toString()) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				if (!backBag.isError()) {
					try {
						DataTable dt = (DataTable) backBag.getValue(1);
						for (int i = 0; i < dt.count(); i++) {
							DataTable.DataRow row = dt.getRow(i);
							senders.add(new NotifyAccount(row.getInteger("FromType", NotifyAccount.TYPE_ACCOUNT),
									row.get("FromId"), row.get("FromName")));
							counts.add(row.getInteger("UnreadCount", 0));
						}
					} catch (Exception e) {
						L.e(TAG, e);
					}
				}
				if (backBag.isEnd())
					callback.onCallback(senders, counts);
				return true;
			}
		});
	}

	private static void readNotify(String sql, final IReadNotify callback) {
		ConnectHelper.sendMessage(new MAMsg0x00000011(MAMsg0x00000011.DB_NOTIFY, sql) {
			@Override
			public boolean onCallbackByMsg(MessageBag backBag) {
				List<NotifyView> notifies = new ArrayList<NotifyView>();
				if (!backBag.isError()) {
					try {
						DataTable dt = (DataTable) backBag.getValue(1);
						for (int i = 0; i < dt.count(); i++) {
							notifies.add(toNotifyView(dt.getRow(i)));
						}
					} catch (Exception e) {
						L.e(TAG, e);
					}
				}
				callback.onCallback(notifies, backBag.isEnd());
				return true;
			}
		});
	}

	private static NotifyView toNotifyView(DataTable.DataRow row) {
		Notify notify;
		switch (row.getInteger("Type", NotifyKey.TYPE_UNKNOWN)) {
			case NotifyKey.TYPE_GENERAL:
				notify = new NotifyByGeneral();
				break;
			case NotifyKey.TYPE_POPUP:
				notify = new NotifyByPopup();
				break;
			default:
				notify = new NotifyByUnknown();
				break;
		}
		notify.setId(row.getLong("ID", 0L));
		notify.setContent(row.get("Content"));
		notify.setCreateTime(row.getDate("CreateTime"));
		NotifyAccount from = new NotifyAccount(row.getInteger("FromType", NotifyAccount.TYPE_ACCOUNT),
				row.get("FromId"), row.get("FromName"));
		NotifyAccount to = new NotifyAccount(row.getInteger("ToType", NotifyAccount.TYPE_ACCOUNT),
				row.get("ToId"), row.get("ToName"));
		return new NotifyView(notify, from, to);
	}
}
