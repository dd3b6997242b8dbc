/*
 * Drives the landlord's renter card actions through the real screens under Robolectric and then
 * checks the database rows each action should change. landlord() logs in and looks up the landlord
 * home page. myRenter() opens the renter menu and one card-action button. actOnRenter() runs the
 * renter query for the building, taps the renter's row and returns the action dialog that opens.
 * The tests share seeded data, so they look up rows by renter name, and the @After method logs out
 * so the next login starts fresh.
 */
package com.renteria.view.card_v2;

import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.common_v2.QueryRenterDialog;
import com.renteria.view.common_v2.QueryResultDialog;
import com.renteria.view.navigation_v2.Home_Landlord;
import com.renteria.view.navigation_v2.MyRenterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenterCardActionDialogTest
{
	/**
	 * Callers append a quoted full name to this query prefix. CONVERT style 120 formats ExpireTime
	 * as the 19-character "yyyy-mm-dd hh:mi:ss" text that the validity test compares by prefix.
	 */
	private static final String AUTHOR = "SELECT A.IsEnabled, CONVERT(VARCHAR(19), A.ExpireTime, 120) ExpireTime FROM MJAreaAuthorInfo@" + TABLES
			+ " A WHERE A.AreaID = 2 AND A.FullName = ";

	@After
	public void logout()
	{
		// Runs after every test, so each test begins with its own login instead of a leftover
		// session.
		AppDriver.logout();
	}

	/** 李房东 (UI version 1) on his home page. */
	private static MainActivity landlord() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000002", "123456");
		// The returned view is discarded; the lookup only ties the login to the landlord home page
		// before any of its buttons is tapped.
		top(activity, Home_Landlord.class);
		return activity;
	}

	/** Queries the renters of 幸福家园 from the list dialog just opened and taps the renter's row. */
	private static RenterCardActionDialog actOnRenter(MainActivity activity, String userName) throws Exception
	{
		QueryRenterDialog queryDialog = top(activity, QueryRenterDialog.class);
		// Tapping query before the building field shows the expected building would query the
		// wrong building or none, so the wait holds the tap until that text appears.
		waitFor(() -> "幸福家园".contentEquals(((TextView) queryDialog.findViewById(R.id.txvBuild)).getText()));
		tap(queryDialog.findViewById(R.id.btnQuery));
		ListView list = (ListView) top(activity, QueryResultDialog.class).findViewById(R.id.lsvResult);
		// The result list fills after the query returns, so the scan below only starts once the
		// renter's name appears somewhere in it.
		waitFor(() -> texts(list).contains(userName));
		// Each visible row holding the name is tapped, because the loop does not stop at the first
		// match.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(userName))
			{
				View button = list.getChildAt(i).findViewById(R.id.btnAction);
				// Rows from a button-style adapter act through their own btnAction, and other rows
				// act through the whole row, as ActionAdapterByButtonTest shows; a hidden or
				// absent button falls back to the row.
				tap(button != null && button.isShown() ? button : list.getChildAt(i));
			}
		// The tap above opens the action dialog, which is returned for the caller to confirm.
		return top(activity, RenterCardActionDialog.class);
	}

	/**
	 * buttonId chooses which card action of the renter menu is run, such as pause, continue or
	 * replace.
	 */
	private static RenterCardActionDialog myRenter(MainActivity activity, int buttonId, String userName) throws Exception
	{
		tap(activity.findViewById(R.id.btnMyRenter));
		tap(top(activity, MyRenterDialog.class).findViewById(buttonId));
		return actOnRenter(activity, userName);
	}

	@Test
	public void pausesAndResumesARenter() throws Exception
	{
		MainActivity activity = landlord();
		RenterCardActionDialog dialog = myRenter(activity, R.id.btnPauseCard, "刘租客");
		// The dialog shows the renter's current state; it is only confirmed once that state reads
		// as normal.
		waitFor(() -> texts(dialog).contains("正常"));
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "暂停成功！"));
		// The default of true makes the assertion fail if IsEnabled cannot be read, instead of
		// letting a missing value count as paused.
		assertEquals(false, firstRow(AUTHOR + "'刘租客'").getBoolean("IsEnabled", true));

		// The resume step reuses the renter menu that is still on top after the pause, rather than
		// tapping the home button again.
		RenterCardActionDialog resume = actOnResume(activity);
		waitFor(() -> texts(resume).contains("暂停"));
		tap(resume.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "恢复成功！"));
		// This time the default is false, so an unreadable flag again fails the check.
		assertEquals(true, firstRow(AUTHOR + "'刘租客'").getBoolean("IsEnabled", false));
	}

	/**
	 * Takes the renter menu already open, taps resume and acts on the same renter the pause test
	 * paused.
	 */
	private static RenterCardActionDialog actOnResume(MainActivity activity) throws Exception
	{
		MyRenterDialog myRenter = top(activity, MyRenterDialog.class);
		tap(myRenter.findViewById(R.id.btnResumeCard));
		return actOnRenter(activity, "刘租客");
	}

	@Test
	public void defersARenterToTheChosenValidity() throws Exception
	{
		MainActivity activity = landlord();
		RenterCardActionDialog dialog = myRenter(activity, R.id.btnContinueCard, "郑九");
		TextView newValidity = dialog.findViewById(R.id.txvNewValidity);
		// The new validity is filled in after the dialog opens, so it is read only once it has
		// text.
		waitFor(() -> newValidity.getText().length() > 0);
		String validity = newValidity.getText().toString();
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "延期成功！"));
		// Only the prefix the dialog showed is compared: a 10-character date is checked against
		// the first 10 characters of the 19-character stored time, leaving out the time of day.
		assertEquals(validity, firstRow(AUTHOR + "'郑九'").get("ExpireTime").substring(0, validity.length()));
	}

	@Test
	public void replacesARentersIdCardWithTheOneOnTheReader() throws Exception
	{
		MainActivity activity = landlord();
		// Queues an ID card for this server and building, so that the get-card-info button in the
		// dialog has a card to read.
		firstRow("INSERT INTO CardReaderQueue (ServerId, BuildId, CardNo, HardwareCardType) VALUES ('" + AppDriver.SERVER_ID
				+ "', 2, 441402198707070099, 3)");
		RenterCardActionDialog dialog = myRenter(activity, R.id.btnReplaceCard, "郑九");
		// The get-card-info button appears after the dialog has loaded, so the wait requires it to
		// exist and to be shown.
		waitFor(() -> dialog.findViewById(R.id.btnGetCardInfo) != null && dialog.findViewById(R.id.btnGetCardInfo).isShown());
		tap(dialog.findViewById(R.id.btnGetCardInfo));
		// Confirming is held until the card type shows and the card-state progress message has
		// gone.
		waitFor(() -> texts(dialog).contains("身份证") && !shows(activity, "正在设置开卡状态..."));
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "换卡成功！"));
		// After the replacement the queued card number belongs to personnel 1005, and the renter's
		// old card number has no row left.
		assertEquals("1005", firstRow("SELECT PersonnelID FROM MJPersonelCardInfo@" + TABLES + " WHERE CardNo = 441402198707070099").get("PersonnelID"));
		assertNull(firstRow("SELECT PersonnelID FROM MJPersonelCardInfo@" + TABLES + " WHERE CardNo = 441402198707070023"));
	}

	@Test
	public void checksARenterOut() throws Exception
	{
		MainActivity activity = landlord();
		// Check-out starts from its own home button and narrows the query to one floor and room
		// before actOnRenter runs it.
		tap(activity.findViewById(R.id.btnDelRenter));
		QueryRenterDialog queryDialog = top(activity, QueryRenterDialog.class);
		waitFor(() -> "幸福家园".contentEquals(((TextView) queryDialog.findViewById(R.id.txvBuild)).getText()));
		AppDriver.choose(activity, queryDialog.findViewById(R.id.txvFloor), "一楼");
		AppDriver.choose(activity, queryDialog.findViewById(R.id.txvHouse), "101");
		RenterCardActionDialog dialog = actOnRenter(activity, "钱八");
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "退房成功！"));
		// A check-out removes both the renter's area authorisation row and the renter's room row.
		assertNull(firstRow(AUTHOR + "'钱八'"));
		assertNull(firstRow("SELECT UserID FROM PersonnelRoomInfo@" + TABLES + " WHERE UserID = 1004"));
	}
}
