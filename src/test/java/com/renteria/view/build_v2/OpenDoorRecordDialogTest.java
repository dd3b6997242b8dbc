/*
 * Logs in as a second account, opens the door-opening records from the home page's renter menu,
 * and checks that a card-opening entry belongs to the expected renter. The record is found by its
 * status text, and the renter's name is then looked up only within that text's parent view. Both
 * texts must therefore sit in the same row.
 */
package com.renteria.view.build_v2;

import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.navigation_v2.Home_Landlord;
import com.renteria.view.navigation_v2.MyRenterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorRecordDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theAssistantSeesTodaysCardOpeningOfARenterAsOpened() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000003", "123456");
		top(activity, Home_Landlord.class);
		tap(activity.findViewById(R.id.btnMyRenter));
		tap(top(activity, MyRenterDialog.class).findViewById(R.id.btnBuildOpen));
		OpenDoorRecordDialog records = top(activity, OpenDoorRecordDialog.class);
		// Records load asynchronously; the wait polls until the status text appears before the row
		// is inspected.
		waitFor(() -> findText(records, "刷卡开门成功") != null);
		assertNotNull(findText((View) findText(records, "刷卡开门成功").getParent(), "张租客"));
	}
}
