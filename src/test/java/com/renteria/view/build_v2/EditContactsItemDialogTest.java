/*
 * Drives the contacts tab through the app's own screens to change a renter's phone number, then
 * checks the result in three places: a toast, the detail dialog's text, and the server's database
 * row. The two private helpers find the ListView inside the lsvResult view and scan its
 * ContactsAdapter by UserName. This lets the test wait until the list has loaded before it clicks
 * the right row. AppDriver.logout runs after each test, so every test starts logged out.
 */
package com.renteria.view.build_v2;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.find;
import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.sql;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.unit.DataTable;
import com.renteria.view.navigation.ContactsAdapter;
import com.renteria.view.user.ContactsDetailDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditContactsItemDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordGivesARenterANewPhoneNumber() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000001", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		// Child 1 of the tab header is the second tab; the helpers below expect lsvResult to be
		// present once it is clicked.
		tabs.getChildAt(1).performClick();
		// The list fills asynchronously, so position is polled until the renter appears; the index
		// is then looked up again for the click.
		AppDriver.waitFor(() -> position(activity, "赵六") >= 0);
		// performItemClick calls the list's item listener with no row view; the position is the
		// adapter index that position found.
		contacts(activity).performItemClick(null, position(activity, "赵六"), 0);
		ContactsDetailDialog detail = top(activity, ContactsDetailDialog.class);

		detail.findViewById(R.id.btnEdit).performClick();
		EditContactsItemDialog edit = top(activity, EditContactsItemDialog.class);
		((EditText) edit.findViewById(R.id.edtPhoneNo)).setText("13700000016");
		tap(edit.findViewById(R.id.btnOk));
		// The edit dialog closing marks the end of the save, so the toast and the detail text are
		// checked only after it.
		AppDriver.waitFor(() -> !edit.isShown());
		assertNotNull(findText(activity.getWindow().getDecorView(), "修改电话号码成功！"));
		// The detail dialog shows the 11 digits grouped 3-4-4 with spaces, while the database
		// below keeps them unformatted.
		assertEquals("137 0000 0016", ((TextView) detail.findViewById(R.id.txvPhoneNo)).getText().toString());

		// Reads ObjectExtData directly for object 1003, class 58, field NotifyPhoneNumber;
		// getRow(0) expects exactly that row to exist.
		DataTable phone = sql(SERVER_ID, "SELECT v_String FROM ObjectExtData WHERE nID = 1003 AND nClassID = 58 AND strFieldName = 'NotifyPhoneNumber'");
		assertEquals("13700000016", phone.getRow(0).get("v_String"));
	}

	/** Where the renter stands in the contacts list, -1 when not there. */
	private static int position(MainActivity activity, String userName)
	{
		ListView contacts = contacts(activity);
		// Before the contacts page is inflated there is no list, and returning -1 lets waitFor
		// keep polling instead of throwing.
		if (contacts == null)
			return -1;
		ContactsAdapter adapter = (ContactsAdapter) contacts.getAdapter();
		// Returns the first matching index, so a UserName that appears twice resolves to its
		// earliest row.
		for (int i = 0; i < adapter.getCount(); i++)
			if (userName.equals(adapter.getItem(i).UserName))
				return i;
		return -1;
	}

	/** The list inside the contacts page's TipListView. */
	private static ListView contacts(MainActivity activity)
	{
		View tip = activity.findViewById(R.id.lsvResult);
		// A missing lsvResult short-circuits to null; otherwise find searches below it for the
		// ListView.
		return tip == null ? null : find(tip, ListView.class);
	}
}
