/*
 * Walks a landlord from the unread-message badge into the application list and handles two
 * applications in a row, granting one and refusing the other. It then checks each request's stored
 * state, and that the application group drops out of the unread list once the manager dialog is
 * dismissed. APPLY is a format string whose placeholder takes the renter's phone number.
 */
package com.renteria.view.navigation_v2;

import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.tapRow;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.view.base.DismissView;
import com.renteria.view.card_v2.ApplyInfoViewDialog;
import com.renteria.view.notify.UnreadNotifyGroupListDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Home_LandlordTest
{
	private static final String APPLY = "SELECT State FROM SetCardRequestInfo WHERE LanlordPhoneNO = '13800000002' AND TenantPhoneNO = '%s'";

	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordGrantsOneApplicationAndRefusesAnotherFromTheMessageList() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000002", "123456");
		View tip = activity.findViewById(R.id.txvMsgCount);
		// Waiting for the badge makes the tap land after the unread messages have loaded.
		waitFor(tip::isShown);

		tap(activity.findViewById(R.id.btnMessage));
		UnreadNotifyGroupListDialog unread = top(activity, UnreadNotifyGroupListDialog.class);
		ListView senders = unread.findViewById(R.id.lsvItems);
		tapRow(senders, "入住申请");
		ListView applies = top(activity, ApplyManageDialog.class).findViewById(R.id.lsvResult);

		tapRow(applies, "孙租客");
		tap(top(activity, ApplyInfoViewDialog.class).findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "授权成功，已通知租客！"));
		Thread.sleep(DismissView.OnOneItemClick.VALID_CLICK_INTERVAL); // a second row tap sooner is ignored
		tapRow(applies, "周租客");
		tap(top(activity, ApplyInfoViewDialog.class).findViewById(R.id.btnCancel));
		waitFor(() -> shows(activity, "申请已退回给租客，请通知租客修改！"));
		assertEquals(OpenCardRequest.STATE_ACCEPTED, (int) firstRow(String.format(APPLY, "13800000010")).getInteger("State", 0));
		assertEquals(OpenCardRequest.STATE_REFUSED, (int) firstRow(String.format(APPLY, "13800000006")).getInteger("State", 0));

		top(activity, ApplyManageDialog.class).dismiss();
		// Dismissing the manager lets the sender list update, and with both applications answered
		// the application group is expected to be gone from it.
		waitFor(() -> !texts(senders).contains("入住申请"));
	}
}
