/*
 * Runs one scenario across two sessions. First the landlord account withdraws a renter's phone
 * permission for one door: it walks Settings to the renter query, opens that renter's per-door
 * dialog, unticks the door's checkbox and verifies the RenterDoorPower row. Then the renter
 * account logs in and presses that door's button, which must be refused. The order matters,
 * because the refusal relies on the row written in the first half.
 */
package com.renteria.view.build_v2;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.sql;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.common_v2.QueryRenterDialog;
import com.renteria.view.common_v2.QueryResultDialog;
import com.renteria.view.navigation.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenterPowerByDoorDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordTurnsOffARentersPhoneAtTheFrontDoorWhichThenRefusesHim() throws Exception
	{
		MainActivity landlord = AppDriver.login("13800000001", "123456");
		ViewGroup tabs = landlord.findViewById(R.id.mainTabHead);
		// The last tab is taken by counting from the end, so this step does not depend on how many
		// tabs the header holds.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		tap(AppDriver.shown(landlord.getWindow().getDecorView(), R.id.btnSetting));
		tap(top(landlord, Setting.class).findViewById(R.id.btnRenterPower));
		QueryRenterDialog query = top(landlord, QueryRenterDialog.class);
		// Waiting for the building name lets the dialog finish loading before the query button is
		// pressed.
		waitFor(() -> "阳光公寓".contentEquals(((TextView) query.findViewById(R.id.txvBuild)).getText()));
		tap(query.findViewById(R.id.btnQuery));
		ListView renters = top(landlord, QueryResultDialog.class).findViewById(R.id.lsvResult);
		waitFor(() -> findText(renters, "张租客") != null);
		// Only rows currently laid out as children of the ListView are searched, and every child
		// that holds the name is tapped.
		for (int i = 0; i < renters.getChildCount(); i++)
			if (findText(renters.getChildAt(i), "张租客") != null)
				tap(renters.getChildAt(i));

		ViewGroup doors = top(landlord, RenterPowerByDoorDialog.class).findViewById(R.id.layoutItems);
		waitFor(() -> findText(doors, "阳光公寓大门") != null);
		// The checkbox is looked up under the parent of the door's name text, that is, within the
		// same item row.
		CheckBox enabled = ((View) findText(doors, "阳光公寓大门").getParent()).findViewById(R.id.chkEnabled);
		tap(enabled);
		waitFor(() -> shows(landlord, "已停用手机开门权限"));
		// After the untick, the row for this phone and device 11 must hold nAttribute 1.
		assertEquals(Integer.valueOf(1), sql(SERVER_ID, "SELECT nAttribute FROM RenterDoorPower WHERE strPhoneNumber = '13800000004' AND nDeviceID = 11")
				.getRow(0).getInteger("nAttribute", 0));
		// Logging out mid-test lets the same run log in as the renter; @After logs out again at
		// the end.
		AppDriver.logout();

		MainActivity renter = AppDriver.login("13800000004", "123456");
		View root = renter.getWindow().getDecorView();
		waitFor(() -> findText(root, "阳光公寓大门") != null);
		((View) findText(root, "阳光公寓大门").getParent()).findViewById(R.id.btnDoor).performClick();
		// The refusal comes back as a message checked with shows, after the door button in that
		// row is pressed.
		waitFor(() -> shows(renter, "手机开门失败，您的手机开门功能已被房东关闭，请联系房东开启！"));
	}
}
