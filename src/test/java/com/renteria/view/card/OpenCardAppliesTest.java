/*
 * Tests the card-request flow end to end across two accounts: a renter scans a building's QR code
 * to create a request, and the landlord agrees and opens the card. Each stage is checked against
 * the server tables. These are the area authorisation created by the scan, the SetCardRequestInfo
 * row and its State, and finally the card, authorisation and room rows joined by card number.
 * scanBuilding1 is public and static so the card_v2 test can reuse it for the same first step.
 */
package com.renteria.view.card;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.choose;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.inRow;
import static com.renteria.AppDriver.loginByMessage;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.DataTable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.QuestionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OpenCardAppliesTest
{
	/**
	 * Newest first, so firstRow reads the latest request for this phone; its State reads 1 after
	 * the renter's request and -1 after the landlord opens the card.
	 */
	private static final String APPLY = "SELECT ID, CardNo, State FROM SetCardRequestInfo WHERE TenantPhoneNO = '13800000007' ORDER BY ID DESC";

	@After
	public void logout()
	{
		AppDriver.logout();
	}

	/**
	 * 吴租客, who has no room yet, scans building 1's QR code on 我的 → 扫一扫, which makes him a
	 * person of its server and authorises him there; his request (the code names no expiry) then
	 * reaches 王房东, who opens the card.
	 */
	@Test
	public void aRenterScansTheBuildingsCodeAppliesWithTheCardOnTheReaderAndTheLandlordOpensIt() throws Exception
	{
		MainActivity renter = AppDriver.login("13800000007", "123456");
		ReadCardDialog read = scanBuilding1(renter);
		// The scan alone must already have created an area-1 authorisation whose personnel
		// NotifyPhoneNumber is the renter's phone; TABLES is concatenated into every table name
		// the queries reach.
		assertEquals("13800000007", firstRow("SELECT E.v_String FROM MJAreaAuthorInfo@" + TABLES + " A JOIN LL_" + TABLES + ".ObjectExtData E"
				+ " ON E.nID = A.PersonnelID AND E.strFieldName = 'NotifyPhoneNumber' WHERE A.AreaID = 1 AND A.PhoneNo = '13800000007'").get("v_String"));
		tap(read.findViewById(R.id.btnReadCard));
		// Reading the card first asks a question; confirming it sends the request, and the read
		// dialog then closes.
		tap(top(renter, QuestionDialog.class).findViewById(R.id.btnOk));
		waitFor(() -> !read.isShown());
		DataTable.DataRow apply = firstRow(APPLY);
		// The card number is kept so the opened card can be found by it at the end.
		String cardNo = apply.get("CardNo");
		assertEquals(Integer.valueOf(1), apply.getInteger("State", 0));
		AppDriver.logout();

		loginByMessage("13800000001", "123456");
		BaseActivity landlord = activity();
		// The applies dialog is built directly, with a hand-made AreaInfo for building 1 on this
		// server, instead of being reached through menus.
		AreaInfo build = new AreaInfo().setServerId(SERVER_ID).setId(1).setName("阳光公寓").setFloorCount(2);
		OpenCardApplies applies = new OpenCardApplies(landlord, Collections.singletonList(build));
		applies.show();
		ListView list = applies.findViewById(R.id.lsvResult);
		String text = "租客【13800000007】申请开卡！";
		// Taps the agree button in the row that holds this request's text.
		tap(inRow(list, text, R.id.btnAgree));
		OpenCardFromApply open = top(landlord, OpenCardFromApply.class);
		choose(landlord, open.findViewById(R.id.edtFloor), "一楼");
		choose(landlord, open.findViewById(R.id.edtRoom), "102");
		tap(open.findViewById(R.id.btnOk));
		waitFor(() -> shows(landlord, "开卡成功！"));
		// A handled request leaves the list, so waiting for its text to vanish confirms the list
		// was refreshed.
		waitFor(() -> !texts(list).contains(text));

		assertEquals(Integer.valueOf(-1), firstRow(APPLY).getInteger("State", 0));
		// Joins card, area-1 authorisation and room on PersonnelID and UserID; the card number is
		// appended unquoted, as a numeric literal.
		DataTable.DataRow card = firstRow("SELECT A.FullName, A.PhoneNo, P.RoomID FROM MJPersonelCardInfo@" + TABLES + " C"
				+ " JOIN MJAreaAuthorInfo@" + TABLES + " A ON A.PersonnelID = C.PersonnelID AND A.AreaID = 1"
				+ " JOIN PersonnelRoomInfo@" + TABLES + " P ON P.UserID = C.PersonnelID WHERE C.CardNo = " + cardNo);
		assertEquals("吴租客", card.get("FullName"));
		assertEquals("13800000007", card.get("PhoneNo"));
		// Choosing 102 on the first floor must store RoomID 2 for the renter.
		assertEquals(Integer.valueOf(2), card.getInteger("RoomID", 0));
	}

	/** 我的 → 扫一扫 on building 1's QR code, which opens the renter's card request. */
	public static ReadCardDialog scanBuilding1(MainActivity renter) throws Exception
	{
		ViewGroup tabs = renter.findViewById(R.id.mainTabHead);
		// The last tab is the one that holds the scan button.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		tap(AppDriver.shown(renter.getWindow().getDecorView(), R.id.btnScanQrCode));
		AppDriver.scan(renter, "http://weixin.qq.com/q/renteria-building-1");
		return top(renter, ReadCardDialog.class);
	}
}
