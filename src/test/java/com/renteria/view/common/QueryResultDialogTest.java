/*
 * Checks that the renter query matches names containing the typed text. A landlord opens the
 * continue-card query, enters one character and runs it. The result list must then include a
 * renter whose name contains that character and leave out one whose name does not.
 */
package com.renteria.view.common;

import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryResultDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void findsTheRentersWhoseNameHoldsTheText() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000001", "123456");
		tap(shown(activity.getWindow().getDecorView(), R.id.btnContinueCard));
		QueryRenterDialog query = top(activity, QueryRenterDialog.class);
		((EditText) query.findViewById(R.id.edtName)).setText("赵");
		query.findViewById(R.id.btnQuery).performClick();
		ListView list = (ListView) top(activity, QueryResultDialog.class).findViewById(R.id.lsvResult);
		// The absence check that follows only means something once the list has loaded, so it
		// waits for a matching name first.
		waitFor(() -> texts(list).contains("赵六"));
		assertFalse(texts(list).contains("张租客"));
	}
}
