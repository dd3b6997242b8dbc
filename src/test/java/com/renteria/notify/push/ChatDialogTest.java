/*
 * Logs in by message, opens a chat with another account and checks the whole chat cycle. The one
 * unread message loads into the record list, opening it clears the unread count, and a typed reply
 * is sent and then found first in the stored history.
 */
package com.renteria.notify.push;

import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.loginByMessage;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.notify.NotifyHelper;
import com.renteria.view.notify.NotifyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogTest
{
	@After
	public void logout()
	{
		ConnectHelper.logout();
	}

	@Test
	public void opensTheUnreadMessageMarksItReadAndSendsTheReply() throws Exception
	{
		loginByMessage("13800000002", "123456");
		BaseActivity activity = activity();

		ChatDialog chat = new ChatDialog(activity, "13800000005", "刘租客", 0);
		chat.show();
		// ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers;
		// the wrapped adapter holds the messages.
		ListAdapter record = ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.chatRecord)).getAdapter()).getWrappedAdapter();
		waitFor(() -> record.getCount() == 1);
		NotifyView unread = (NotifyView) record.getItem(0);
		assertEquals("房东您好，302房的热水器坏了", unread.getNotify().getContent());
		assertEquals("刘租客", chat.getTitle());

		// A one-element array lets the lambda write the count. -1 forces a first query, and each
		// waitFor pass queries again until the callback reports 0.
		int[] unreadCount = { -1 };
		waitFor(() -> {
			if (unreadCount[0] != 0)
				NotifyHelper.existUnread("13800000002", count -> unreadCount[0] = count);
			return unreadCount[0] == 0;
		});

		((EditText) chat.findViewById(R.id.edtText)).setText("明天上午去修");
		chat.findViewById(R.id.btnSend).performClick();
		// The sent message is appended as item 1 at once; the wait then follows its sending and
		// success flags.
		NotifyView sent = (NotifyView) record.getItem(1);
		waitFor(() -> !sent.isSending() && sent.isSucceed());

		List<NotifyView> history = new ArrayList<>();
		// Reads up to 8 messages older than Long.MAX_VALUE, that is from the newest on; the reply
		// comes first, so the list is newest first.
		NotifyHelper.readHistoryMessage("13800000005", Long.MAX_VALUE, 8, (notifies, isEnd) -> history.addAll(notifies));
		waitFor(() -> history.size() == 2);
		assertEquals("明天上午去修", history.get(0).getNotify().getContent());
		assertEquals("13800000005", history.get(0).getTo().getId());
	}
}
