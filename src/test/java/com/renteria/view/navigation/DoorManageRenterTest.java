/*
 * Checks that a logged-in renter's message button goes straight to a chat titled with the landlord
 * of the renter's building, driving the real main activity through the shared login helper and
 * logging out after each test so the next login starts from a clean session.
 */
package com.renteria.view.navigation;

import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.notify.push.ChatDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoorManageRenterTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theRenterContactsTheLandlordOfHisBuilding() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000004", "123456");
		tap(shown(activity.getWindow().getDecorView(), R.id.btnMessage));
		assertEquals("王房东", top(activity, ChatDialog.class).getTitle());
	}
}
