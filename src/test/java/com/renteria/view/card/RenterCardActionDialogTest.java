/*
 * Exercises each action of the renter card dialog on one seeded renter: pause, resume, extend,
 * replace and take back. It also checks that a reader card bound to another renter is refused.
 * page builds the landlord's door-management page by hand and attaches it to the activity.
 * actOnRenter goes from a page button through the renter query to that renter's action dialog, and
 * OpenCardFromLandlordTest in this package reuses both helpers. Effects are read through
 * ZHAO_AUTHOR.
 */
package com.renteria.view.card;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.inRow;
import static com.renteria.AppDriver.loginByMessage;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AreaInfo;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.common.QueryRenterDialog;
import com.renteria.view.common.QueryResultDialog;
import com.renteria.view.navigation.DoorManageLandlord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RenterCardActionDialogTest
{
	/**
	 * The LEFT JOIN keeps the authorisation row when personnel 1003 has no CardType 0 card,
	 * leaving CardNo null. CONVERT style 120 renders ExpireTime as a 19-character yyyy-mm-dd
	 * hh:mi:ss string.
	 */
	private static final String ZHAO_AUTHOR = "SELECT A.IsEnabled, CONVERT(VARCHAR(19), A.ExpireTime, 120) ExpireTime, C.CardNo FROM MJAreaAuthorInfo@" + TABLES
			+ " A LEFT JOIN MJPersonelCardInfo@" + TABLES + " C ON C.PersonnelID = A.PersonnelID AND C.CardType = 0 WHERE A.PersonnelID = 1003";

	@After
	public void logout()
	{
		ConnectHelper.logout();
	}

	/** 王房东's page of building 1 (阳光公寓) in the door management tab. */
	static DoorManageLandlord page(BaseActivity activity)
	{
		// The page is given only building 1 on this server, with two floors.
		AreaInfo building = new AreaInfo().setServerId(SERVER_ID).setId(1).setName("阳光公寓").setFloorCount(2);
		DoorManageLandlord page = new DoorManageLandlord(activity, Collections.singletonList(building));
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(page);
		// After the page is added to the content view, idling the main looper runs the work it
		// posted, so its views are ready when page returns.
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** Taps a card button of the page, queries every renter and taps the action of the renter's row. */
	static RenterCardActionDialog actOnRenter(BaseActivity activity, DoorManageLandlord page, int buttonId, String userName) throws Exception
	{
		// Each call opens a fresh query and action dialog, so a test can call it once per action.
		tap(page.findViewById(buttonId));
		top(activity, QueryRenterDialog.class).findViewById(R.id.btnQuery).performClick();
		ListView list = (ListView) top(activity, QueryResultDialog.class).findViewById(R.id.lsvResult);
		// The row is found by the user-name text, and its btnAction opens the action dialog.
		inRow(list, userName, R.id.btnAction).performClick();
		return top(activity, RenterCardActionDialog.class);
	}

	@Test
	public void pausesAndResumesARentersCard() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		DoorManageLandlord page = page(activity);

		RenterCardActionDialog dialog = actOnRenter(activity, page, R.id.btnPauseCard, "赵六");
		// Before pausing, the dialog shows the card state as 正常; the resume dialog below must show
		// 暂停.
		assertEquals("正常", ((TextView) dialog.findViewById(R.id.txvCardState)).getText().toString());
		dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> shows(activity, "暂停成功！"));
		// The default passed to getBoolean is the opposite of the expected value, so a missing row
		// or null column fails the assertion.
		assertEquals(false, firstRow(ZHAO_AUTHOR).getBoolean("IsEnabled", true));

		dialog = actOnRenter(activity, page, R.id.btnResumeCard, "赵六");
		assertEquals("暂停", ((TextView) dialog.findViewById(R.id.txvCardState)).getText().toString());
		dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> shows(activity, "恢复成功！"));
		assertEquals(true, firstRow(ZHAO_AUTHOR).getBoolean("IsEnabled", false));
	}

	@Test
	public void defersARentersCardByHalfAYear() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		RenterCardActionDialog dialog = actOnRenter(activity, page(activity), R.id.btnContinueCard, "赵六");
		String newValidity = ((TextView) dialog.findViewById(R.id.txvNewValidity)).getText().toString();
		// The proposed validity must differ from the current one before it is submitted.
		assertNotEquals(((TextView) dialog.findViewById(R.id.txvValidity)).getText().toString(), newValidity);

		dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> shows(activity, "延期成功！"));
		// The dialog's text is compared with the same-length prefix of the 19-character
		// ExpireTime; for example, a 10-character date is checked against the first 10 characters.
		assertEquals(newValidity, firstRow(ZHAO_AUTHOR).get("ExpireTime").substring(0, newValidity.length()));
	}

	@Test
	public void replacesARentersCardWithTheOneOnTheReader() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		RenterCardActionDialog dialog = actOnRenter(activity, page(activity), R.id.btnReplaceCard, "赵六");
		TextView newCardNo = dialog.findViewById(R.id.txvNewCardNo);
		dialog.findViewById(R.id.btnGetCardNo).performClick();
		// The new card number is filled in asynchronously after btnGetCardNo.
		waitFor(() -> newCardNo.getText().length() > 0);

		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "换卡成功！"));
		// The renter's CardType 0 card must now carry the number the dialog showed.
		assertEquals(newCardNo.getText().toString(), firstRow(ZHAO_AUTHOR).get("CardNo"));
	}

	@Test
	public void takesBackARentersCard() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		RenterCardActionDialog dialog = actOnRenter(activity, page(activity), R.id.btnBackCard, "赵六");
		// The card number is captured before the action, because afterwards no row holds it.
		String cardNo = ((TextView) dialog.findViewById(R.id.txvCardNo)).getText().toString();

		dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> shows(activity, "退卡成功！"));
		// The number is appended unquoted, so the text read from the dialog must be numeric.
		assertNull(firstRow("SELECT PersonnelID FROM MJPersonelCardInfo@" + TABLES + " WHERE CardNo = " + cardNo));
	}

	@Test
	public void refusesACardOnTheReaderThatIsAnotherRenters() throws Exception
	{
		loginByMessage("13800000001", "123456");
		BaseActivity activity = activity();
		// The queued card is bound to another renter, so fetching it for this renter must be
		// refused.
		firstRow("INSERT INTO CardReaderQueue (ServerId, BuildId, CardNo, HardwareCardType) VALUES ('" + SERVER_ID + "', 1, 3100000001, 1)");
		RenterCardActionDialog dialog = actOnRenter(activity, page(activity), R.id.btnReplaceCard, "赵六");
		tap(dialog.findViewById(R.id.btnGetCardNo));
		waitFor(() -> shows(activity, "该卡已绑定，请更换一张卡！"));
		// A refused number is not shown, so the field must stay empty.
		assertEquals("", ((TextView) dialog.findViewById(R.id.txvNewCardNo)).getText().toString());
	}
}
