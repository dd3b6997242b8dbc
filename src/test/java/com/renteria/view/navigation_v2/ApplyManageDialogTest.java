/*
 * Covers two flows around check-in applications. A landlord opens the application manager
 * directly, opens one renter's waiting application and grants it; the test then checks that the
 * entry leaves the list, the request's stored state, and a new area authorisation joined to that
 * renter's room. A renter sees a message count equal to her requests in two given states, opens
 * the same dialog from the message button, and clears one entry by tapping it. position finds an
 * application by renter id, so lookups do not depend on list order.
 */
package com.renteria.view.navigation_v2;

import static com.renteria.AppDriver.ancestor;
import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.message.CheckInApply;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.unit.DataTable;
import com.renteria.view.card_v2.ApplyInfoViewDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplyManageDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordGrantsTheWaitingApplication() throws Exception
	{
		MainActivity landlord = AppDriver.login("13800000001", "123456");
		ApplyManageDialog applies = new ApplyManageDialog(landlord);
		applies.show();
		ListView list = applies.findViewById(R.id.lsvResult);
		// The list fills asynchronously, so it is polled until the application appears.
		AppDriver.waitFor(() -> position(list, "13800000005") >= 0);
		// The application's own id is passed as the click's id and later keys the check against
		// SetCardRequestInfo.
		int id = ((CheckInApply) list.getAdapter().getItem(position(list, "13800000005"))).getId();

		list.performItemClick(null, position(list, "13800000005"), id);
		// The info dialog is first waited for by its title, then reached by walking up from the
		// renter's name to the enclosing ApplyInfoViewDialog.
		AppDriver.waitFor(() -> findText(landlord.getWindow().getDecorView(), "申请信息") != null);
		View info = ancestor(findText(landlord.getWindow().getDecorView(), "刘租客"), ApplyInfoViewDialog.class);
		assertNotNull(findText(info, "阳光公寓"));
		assertNotNull(findText(info, "102"));

		info.findViewById(R.id.btnOk).performClick();
		// Granting removes the application from the list, so waiting for that also waits for the
		// grant to finish before the database is read.
		AppDriver.waitFor(() -> position(list, "13800000005") < 0);
		assertNotNull(findText(landlord.getWindow().getDecorView(), "授权成功，已通知租客！"));
		assertEquals(OpenCardRequest.STATE_ACCEPTED, (int) sql("SELECT State FROM SetCardRequestInfo WHERE ID = " + id).getRow(0).getInteger("State", 0));
		// The bracketed table names carry a suffix and have to be quoted as written; the join ties
		// the authorisation to the room record of the same user in the same area.
		DataTable renter = sql("SELECT A.PersonnelID, P.RoomID FROM [MJAreaAuthorInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] A"
				+ " JOIN [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] P ON P.UserID = A.PersonnelID AND P.BuildingID = A.AreaID"
				+ " WHERE A.AreaID = 1 AND A.PhoneNo = '13800000005' AND A.IsEnabled = 1");
		assertEquals(1002, (int) renter.getRow(0).getInteger("PersonnelID", 0));
		assertEquals(2, (int) renter.getRow(0).getInteger("RoomID", 0));
	}

	@Test
	public void theRenterIsToldOfHerGrantedApplicationAndClearsIt() throws Exception
	{
		String handed = "SELECT ID FROM SetCardRequestInfo WHERE TenantPhoneNO = '13800000005' AND State IN (2, 3)";
		MainActivity renter = AppDriver.login("13800000005", "123456");
		// before is read from the database rather than fixed, so the test works with however many
		// matching requests the seeded data has.
		int before = sql(handed).count();
		TextView count = renter.findViewById(R.id.txvMsgCount);
		AppDriver.waitFor(() -> String.valueOf(before).equals(count.getText().toString()));
		assertEquals(View.VISIBLE, count.getVisibility());

		renter.findViewById(R.id.btnMessage).performClick();
		ListView list = ancestor(findText(renter.getWindow().getDecorView(), "消息列表"), ApplyManageDialog.class).findViewById(R.id.lsvResult);
		AppDriver.waitFor(() -> list.getAdapter().getCount() == before);
		// Tapping the first row clears it, which lowers both the list count and the matching rows
		// by one.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		AppDriver.waitFor(() -> list.getAdapter().getCount() == before - 1);
		assertEquals(before - 1, sql(handed).count());
	}

	/** Where the application of this renter stands in the list, -1 when it is not there. */
	private static int position(ListView list, String renterId)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (renterId.equals(((CheckInApply) list.getAdapter().getItem(i)).getRenterId()))
				return i;
		return -1;
	}
}
