package com.renteria.notify.push;

import com.renteria.communication.message.NotifyAccount;
import com.renteria.db.ChatDb;
import com.renteria.view.base.BaseActivity;

/**
 * 消息聊天（view.notify.ChatDialog），以对方帐号和名称打开，名称为标题，对方为收信人。
 * The last argument (callers pass -1 or 0) is not used by the chat screen.
 */
public class ChatDialog extends com.renteria.view.notify.ChatDialog {

	public ChatDialog(BaseActivity activity, String account, String name, int unused) {
		super(activity, account, new ChatDb(activity));
		setTitle(name);
		mToAccount = new NotifyAccount(account, name);
	}
}
