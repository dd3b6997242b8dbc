/*
 * Moves a renter to another room through the landlord's replace-room flow. It first picks the
 * renter's current room to get the same-room refusal, then a different room, and finally checks
 * the room id stored for the renter. choose() and item() pick menu entries by the value they hold
 * rather than by position. row() scrolls the result list so the renter's row gets a view, because
 * other tests add renters to that list.
 */
package com.renteria.view.card_v2;

import static com.renteria.AppDriver.find;
import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.sql;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.base.DismissView;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common_v2.ActionItem;
import com.renteria.view.common_v2.QueryRenterDialog;
import com.renteria.view.common_v2.QueryResultDialog;
import com.renteria.view.navigation_v2.MyRenterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenterHouseActionDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void theLandlordMovesARenterToAnotherRoom() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000002", "123456");
		// Dialog views are looked up from the activity's decor view, which find and findText
		// search.
		View decor = activity.getWindow().getDecorView();
		activity.findViewById(R.id.btnMyRenter).performClick();
		top(activity, MyRenterDialog.class).findViewById(R.id.btnReplaceHouse).performClick();
		QueryRenterDialog query = top(activity, QueryRenterDialog.class);
		AppDriver.waitFor(() -> "幸福家园".equals(((TextView) query.findViewById(R.id.txvBuild)).getText().toString()));
		tap(query.findViewById(R.id.btnQuery));

		ListView renters = find(decor, QueryResultDialog.class).findViewById(R.id.lsvResult);
		// row() returns null until the renter's row is laid out, so the wait retries it until the
		// row appears.
		AppDriver.waitFor(() -> row(renters, "周租客") != null);
		tap(row(renters, "周租客"));
		RenterHouseActionDialog move = top(activity, RenterHouseActionDialog.class);
		// The renter starts in room 101, which is the room the first attempt below picks again.
		assertEquals("101", ((TextView) move.findViewById(R.id.txvHouseName)).getText().toString());

		tap(move.findViewById(R.id.txvFloor));
		choose(decor, 1);
		tap(move.findViewById(R.id.txvHouse));
		// Room value 5 together with floor 1 is the renter's current room, so the app answers with
		// the same-room refusal checked next and keeps the dialog open.
		choose(decor, 5);
		tap(move.findViewById(R.id.btnOk));
		assertNotNull(findText(decor, "新的房间不能和现住房间相同！"));

		tap(move.findViewById(R.id.txvFloor));
		choose(decor, 2);
		tap(move.findViewById(R.id.txvHouse));
		choose(decor, 6);
		tap(move.findViewById(R.id.btnOk));
		// A move that succeeds closes the dialog before the success message is looked for.
		AppDriver.waitFor(() -> !move.isShown());
		assertNotNull(findText(decor, "更换房间成功！"));
		// The result list is refreshed after the move, so the wait lasts until the renter's row
		// lists room 201.
		AppDriver.waitFor(() -> row(renters, "周租客") != null && findText(row(renters, "周租客"), "201") != null);

		// The stored room id has to be 6, which is the value picked from the room menu.
		assertEquals(6, (int) sql("SELECT RoomID FROM [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] WHERE UserID = 1020").getRow(0).getInteger("RoomID", 0));
	}

	/** Taps the item of the open menu (floors or rooms) with this floor number or room id. */
	private static void choose(View decor, int value) throws Exception
	{
		// The floor or room menu opens after the tap on its field, so the code waits for it to
		// exist before reading its list.
		AppDriver.waitFor(() -> find(decor, MenuFullScreenDialog.class) != null);
		MenuFullScreenDialog menu = find(decor, MenuFullScreenDialog.class);
		ListView items = menu.findViewById(R.id.lsvResult);
		// The menu's items load after it opens, so the click waits until an item holds the value.
		AppDriver.waitFor(() -> item(items, value) >= 0);
		// Pauses for DismissView.OnOneClick.VALID_CLICK_INTERVAL after the tap that opened the
		// menu, before clicking an item.
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL);
		items.performItemClick(null, item(items, value), 0);
		// Waits for the menu to close so that the next tap does not land on it.
		AppDriver.waitFor(() -> !menu.isShown());
	}

	private static int item(ListView items, int value)
	{
		// Each item's value is compared as a boxed Integer with equals; the position of the first
		// match is returned, and -1 when no item holds the value.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (Integer.valueOf(value).equals(((ValueText) items.getAdapter().getItem(i)).getValue(null)))
				return i;
		return -1;
	}

	/** The shown row of the list that names the renter, after scrolling the list to it (other tests add renters). */
	private static View row(ListView list, String userName)
	{
		// setSelection is called for every matching item, so the last match decides where the list
		// scrolls.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (userName.equals(((ActionItem) list.getAdapter().getItem(i)).getUserName()))
				list.setSelection(i);
		// Only rows that have a view are searched, so null comes back until the list has laid out
		// the row.
		for (int i = 0; i < list.getChildCount(); i++)
			if (findText(list.getChildAt(i), userName) != null)
				return list.getChildAt(i);
		return null;
	}
}
