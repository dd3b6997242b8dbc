/*
 * Opens the not-activated list from the landlord home's renter menu for the second landlord
 * account and checks its contents by text. It first waits for one expected renter to appear, which
 * marks the list as loaded. Only then does it assert that two renters without an account are
 * absent, since those checks would also pass on an empty list.
 */
package com.renteria.view.card_v2;

import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertFalse;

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
public class NoActivateRecordDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void listsTheRentersWithAnAccountWhoseCardIsNotActivated() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000002", "123456");
		top(activity, Home_Landlord.class);
		tap(activity.findViewById(R.id.btnMyRenter));
		tap(top(activity, MyRenterDialog.class).findViewById(R.id.btnNoActivate));
		NoActivateRecordDialog dialog = top(activity, NoActivateRecordDialog.class);
		// This wait is what makes the absence checks below meaningful.
		waitFor(() -> texts(dialog).contains("刘租客"));
		// 郑九 and 钱八 have no account
		assertFalse(texts(dialog).contains("郑九"));
		assertFalse(texts(dialog).contains("钱八"));
	}
}
