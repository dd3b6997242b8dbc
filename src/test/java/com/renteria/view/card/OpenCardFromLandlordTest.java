/*
 * Covers the landlord's direct card form for a new renter. One test opens a card and then cancels
 * it; the other shows that a card already bound to another renter is refused. Both start from the
 * door-management page built by RenterCardActionDialogTest.page and from newRenterInRoom202, which
 * fills every field except the card number. The second test queues a taken card in CardReaderQueue
 * before btnGetCardNo is tapped. Results are read from the joined card, area-1 authorisation and
 * room tables.
 */
package com.renteria.view.card;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.choose;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.loginByMessage;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.unit.DataTable;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.navigation.DoorManageLandlord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCardFromLandlordTest
{
	/**
	 * A prefix completed by appending a card number; the inner joins mean a card without an area-1
	 * authorisation or a room row yields no row.
	 */
	private static final String BY_CARD = "SELECT C.PersonnelID, A.FullName, A.IsEnabled, P.RoomID FROM MJPersonelCardInfo@" + TABLES + " C"
			+ " JOIN MJAreaAuthorInfo@" + TABLES + " A ON A.PersonnelID = C.PersonnelID AND A.AreaID = 1"
			+ " JOIN PersonnelRoomInfo@" + TABLES + " P ON P.UserID = C.PersonnelID WHERE C.CardNo = ";

	@After
	public void logout()
	{
		ConnectHelper.logout();
	}

	@Test
	public void opensACardForANewRenterWhomTheLandlordThenCancels() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		DoorManageLandlord page = RenterCardActionDialogTest.page(activity);
		OpenCardFromLandlord dialog = newRenterInRoom202(activity, page, "孙七");
		TextView cardNo = dialog.findViewById(R.id.edtCardNo);
		tap(dialog.findViewById(R.id.btnGetCardNo));
		// The number arrives asynchronously; pressing OK before it does gives the empty-number
		// refusal shown in the second test.
		waitFor(() -> cardNo.getText().length() > 0);
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "开卡成功！"));

		DataTable.DataRow row = firstRow(BY_CARD + cardNo.getText());
		assertEquals("孙七", row.get("FullName"));
		assertEquals(true, row.getBoolean("IsEnabled", false));
		// Room 202 on the second floor must be stored as RoomID 4, with the authorisation enabled.
		assertEquals(Integer.valueOf(4), row.getInteger("RoomID", 0));

		// Cancelling goes through the renter action dialog opened by btnOffCard.
		RenterCardActionDialog off = RenterCardActionDialogTest.actOnRenter(activity, page, R.id.btnOffCard, "孙七");
		tap(off.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "注销成功！"));
		// After cancelling, both the card row and the renter's authorisation must be gone.
		assertNull(firstRow(BY_CARD + cardNo.getText()));
		assertNull(firstRow("SELECT PersonnelID FROM MJAreaAuthorInfo@" + TABLES + " WHERE FullName = '孙七'"));
	}

	@Test
	public void opensNoCardThatTheReaderFindsBoundToAnotherRenter() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		OpenCardFromLandlord dialog = newRenterInRoom202(activity, RenterCardActionDialogTest.page(activity), "孙八");
		// 张租客's card lies on the reader
		firstRow("INSERT INTO CardReaderQueue (ServerId, BuildId, CardNo, HardwareCardType) VALUES ('" + SERVER_ID + "', 1, 3100000001, 1)");
		tap(dialog.findViewById(R.id.btnGetCardNo));
		waitFor(() -> shows(activity, "该卡已绑定，请更换一张卡！"));
		tap(dialog.findViewById(R.id.btnOk));
		// The refused number is not kept, so OK fails with the empty-number message.
		waitFor(() -> shows(activity, "卡号不能为空！"));
		// No authorisation may exist for this renter after the refusal.
		assertNull(firstRow("SELECT PersonnelID FROM MJAreaAuthorInfo@" + TABLES + " WHERE FullName = '孙八'"));
	}

	/** Opens the landlord's card form from the page and fills it for a new renter of room 202, but for the card. */
	private static OpenCardFromLandlord newRenterInRoom202(BaseActivity activity, DoorManageLandlord page, String name) throws Exception
	{
		// btnOpenCard opens a menu, and mniLandlordOpenCard picks the landlord's form from it.
		tap(page.findViewById(R.id.btnOpenCard));
		tap(top(activity, OpenCardMenu.class).findViewById(R.id.mniLandlordOpenCard));
		OpenCardFromLandlord dialog = top(activity, OpenCardFromLandlord.class);
		((TextView) dialog.findViewById(R.id.edtName)).setText(name);
		((TextView) dialog.findViewById(R.id.edtIdNo)).setText("110105198502030015");
		((TextView) dialog.findViewById(R.id.edtAddress)).setText("北京市朝阳区");
		choose(activity, dialog.findViewById(R.id.edtFloor), "二楼");
		choose(activity, dialog.findViewById(R.id.edtRoom), "202");
		return dialog;
	}
}
