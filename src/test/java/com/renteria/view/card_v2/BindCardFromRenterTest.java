/*
 * Checks that a renter account can bind the card its landlord opened, and that the binding
 * survives. The card is first opened through the card_v2 wizard helper, whose camera step needs
 * the IdCardCamera shadow; hence the @Config here. The renter then logs in, a reader row is queued
 * for building 2, and the bind dialog adds and confirms the card. A second opening of the same
 * card by the landlord must leave the holder's account unchanged.
 */
package com.renteria.view.card_v2;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.unit.DataTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenCardFromLandlordTest.IdCardCamera.class)
public class BindCardFromRenterTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aRenterBindsTheCardHisLandlordOpenedInTheWizardAndStaysBound() throws Exception
	{
		// openCard returns the validity the wizard showed; it is kept to check ExpireTime below.
		String validity = OpenCardFromLandlordTest.openCard(AppDriver.login("13800000002", "123456"), "一楼", "101", "冯租客", "441402199202020033", "13800000008");
		AppDriver.logout();
		MainActivity activity = AppDriver.login("13800000008", "123456");
		// The queued number and hardware type 3 are the same values openCard queued for this
		// renter, so the bind reads the same card.
		firstRow("INSERT INTO CardReaderQueue (ServerId, BuildId, CardNo, HardwareCardType) VALUES ('" + SERVER_ID + "', 2, 441402199202020033, 3)");
		tap(activity.findViewById(R.id.btnBindCard));
		BindCardFromRenter dialog = top(activity, BindCardFromRenter.class);
		waitFor(() -> "幸福家园".contentEquals(((TextView) dialog.findViewById(R.id.txvBuild)).getText()));
		tap(dialog.findViewById(R.id.tipAddCard));
		// The card-type text fills in once the queued card has been read.
		waitFor(() -> ((TextView) dialog.findViewById(R.id.txvCardType)).getText().length() > 0);
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "绑定门禁卡成功！"));

		// Joins the card holder with the area authorisation on nID and PersonnelID, for personnel
		// 1006.
		String bound = "SELECT H.strAccount, A.PhoneNo, CONVERT(VARCHAR(19), A.ExpireTime, 120) ExpireTime FROM LL_" + TABLES + ".CardHolderTable H"
				+ " JOIN MJAreaAuthorInfo@" + TABLES + " A ON A.PersonnelID = H.nID WHERE H.nID = 1006";
		DataTable.DataRow row = firstRow(bound);
		assertEquals("13800000008", row.get("strAccount"));
		assertEquals("13800000008", row.get("PhoneNo"));
		// The validity is a date only, so the stored value must be the wizard's text followed by
		// midnight.
		assertEquals(validity + " 00:00:00", row.get("ExpireTime"));

		// 李房东 opens his card again: he stays bound.
		AppDriver.logout();
		OpenCardFromLandlordTest.openCard(AppDriver.login("13800000002", "123456"), "一楼", "101", "冯租客", "441402199202020033", "13800000008");
		// strAccount still holding the renter's phone shows that opening the card again did not
		// unbind it.
		assertEquals("13800000008", firstRow(bound).get("strAccount"));
	}
}
