/*
 * Drives a landlord from the message button through the contact-renter menu, the renter query and
 * its result list into a chat, then sends a first message and checks the stored row. The send
 * outcome is read from the last item of the chat's record adapter, and the database is queried
 * only after that item reports it has finished sending and succeeded.
 */
package com.renteria.view.navigation;

import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.inRow;
import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.notify.push.ChatDialog;
import com.renteria.unit.DataTable;
import com.renteria.view.common.QueryRenterDialog;
import com.renteria.view.common.QueryResultDialog;
import com.renteria.view.notify.NotifyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordWritesFirstToARenterWithNoMessagesYet() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000001", "123456");
		View decor = activity.getWindow().getDecorView();
		tap(shown(decor, R.id.btnMessage));
		tap(shown(decor, R.id.mniContactRenter));
		// The query button is clicked with nothing typed into the dialog, so the result list comes
		// from the dialog's defaults.
		top(activity, QueryRenterDialog.class).findViewById(R.id.btnQuery).performClick();
		ListView list = (ListView) top(activity, QueryResultDialog.class).findViewById(R.id.lsvResult);
		inRow(list, "张租客", R.id.btnAction).performClick();

		ChatDialog chat = top(activity, ChatDialog.class);
		assertEquals("张租客", chat.getTitle());
		((EditText) chat.findViewById(R.id.edtText)).setText("张先生，明天上午查水表");
		assertTrue(chat.findViewById(R.id.btnSend).isEnabled());
		tap(chat.findViewById(R.id.btnSend));
		// The chat list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
		// gives positions that count only messages, which makes getCount() - 1 the message just
		// sent.
		ListAdapter record = ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.chatRecord)).getAdapter()).getWrappedAdapter();
		NotifyView sent = (NotifyView) record.getItem(record.getCount() - 1);
		// Sending is asynchronous, so the test waits here; this lets the query below see the
		// outcome of the send rather than a send still in flight.
		waitFor(() -> !sent.isSending() && sent.isSucceed());

		DataTable.DataRow row = firstRow("SELECT FromId, Content FROM NotifyInfo WHERE ToId = '13800000004'");
		assertEquals("13800000001", row.get("FromId"));
		// contains is used rather than equals, since the stored content only has to include the
		// typed text.
		assertTrue(row.get("Content").contains("张先生，明天上午查水表"));
	}
}
