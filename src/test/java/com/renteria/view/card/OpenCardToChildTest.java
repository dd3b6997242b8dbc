/*
 * Walks the landlord's two-step child-card flow from the home page. The guardian step takes the
 * guardian's ID card number; the card step adds a reader card and takes the child's name and ID.
 * Each step waits for an asynchronous load, first the building name and then the guardian's name,
 * before acting. The test then joins card, authorisation and room rows by that card number to
 * check that the child got the guardian's area and room.
 */
package com.renteria.view.card;

import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.unit.DataTable;
import com.renteria.view.navigation_v2.AddRenterDialog;
import com.renteria.view.navigation_v2.Home_Landlord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCardToChildTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordOpensAChildCardThatLetsTheChildInWhereTheGuardianLives() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000002", "123456");
		top(activity, Home_Landlord.class);
		tap(activity.findViewById(R.id.btnAddRenter));
		tap(top(activity, AddRenterDialog.class).findViewById(R.id.btnAddChild));
		OpenCardToChild_Guardian guardian = top(activity, OpenCardToChild_Guardian.class);
		waitFor(() -> "幸福家园".contentEquals(((TextView) guardian.findViewById(R.id.txvBuild)).getText()));
		((EditText) guardian.findViewById(R.id.edtIdCardNo)).setText("441402198707070023");
		tap(guardian.findViewById(R.id.btnNext));

		OpenCardToChild_Card child = top(activity, OpenCardToChild_Card.class);
		// The guardian's name appearing shows that the ID lookup has finished and the card step is
		// filled.
		waitFor(() -> "郑九".contentEquals(((TextView) child.findViewById(R.id.txvName)).getText()));
		ViewGroup cards = child.findViewById(R.id.layoutCards);
		tap(child.findViewById(R.id.btnAddCard));
		// One tap must add exactly one card row; the test then works on child 0.
		waitFor(() -> cards.getChildCount() == 1);
		View card = cards.getChildAt(0);
		// The text of txvCardTime in the added row is what the query below uses as the card
		// number.
		String cardNo = ((TextView) card.findViewById(R.id.txvCardTime)).getText().toString();
		((EditText) card.findViewById(R.id.edtName)).setText("刘小妹");
		((EditText) card.findViewById(R.id.edtIdCardNo)).setText("441402201909090027");
		tap(child.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "开卡成功！"));

		// Unlike the other card queries, this join does not filter on AreaID, so the area is
		// checked by an assertion instead.
		DataTable.DataRow row = firstRow("SELECT A.FullName, A.AreaID, P.RoomID FROM MJPersonelCardInfo@" + TABLES + " C"
				+ " JOIN MJAreaAuthorInfo@" + TABLES + " A ON A.PersonnelID = C.PersonnelID"
				+ " JOIN PersonnelRoomInfo@" + TABLES + " P ON P.UserID = C.PersonnelID WHERE C.CardNo = " + cardNo);
		assertEquals("刘小妹", row.get("FullName"));
		// The child must land in area 2 and room 6, which the test names as where the guardian
		// lives.
		assertEquals(Integer.valueOf(2), row.getInteger("AreaID", 0));
		assertEquals(Integer.valueOf(6), row.getInteger("RoomID", 0));
	}
}
