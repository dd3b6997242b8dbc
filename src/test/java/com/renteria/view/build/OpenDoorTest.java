/*
 * Logs in as renters and a landlord through the app, finds a door by its displayed name, taps its
 * open button and waits for the success text. It then confirms through a SQL count of
 * MobilePhoneOpenDoorLog that exactly one phone open was added for that number. A last test checks
 * the order in which the landlord's dialog pages the doors. Counts are read just before each tap,
 * so opens already logged for that number do not matter.
 */
package com.renteria.view.build;

import static com.renteria.AppDriver.SERVER_ID;
import static com.renteria.AppDriver.ancestor;
import static com.renteria.AppDriver.findChild;
import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.sql;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.customview.DoorView;
import com.renteria.unit.DataTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opening a door by phone from each screen that offers it, as renters and landlords reach them. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest
{
	@After
	public void logout()
	{
		// Logs out after each test, so the next test's login starts from no session.
		AppDriver.logout();
	}

	@Test
	public void renterOpensTheDoorFromTheNewHome() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000005", "123456");
		View root = activity.getWindow().getDecorView();
		AppDriver.waitFor(() -> findText(root, "幸福家园大门") != null);
		// ancestor climbs from the name text to the DoorView holding it, so the button and labels
		// come from the same door card.
		DoorView door = ancestor(findText(root, "幸福家园大门"), DoorView.class);
		int opens = phoneOpens("13800000005");

		door.findViewById(R.id.btnDoor).performClick();

		TextView tip = door.findViewById(R.id.txvDoorTip);
		AppDriver.waitFor(() -> "开门成功".equals(tip.getText().toString()));
		// opens were logged before the tap and the tap adds one; with 10 as the limit that leaves
		// 10 - (opens + 1) = 9 - opens, so 3 earlier opens give 6/10.
		assertEquals(String.format("%d/10", 9 - opens), ((TextView) door.findViewById(R.id.txvRemainCount)).getText().toString());
		assertEquals(opens + 1, phoneOpens("13800000005"));
	}

	@Test
	public void renterOpensTheDoorFromTheDoorPage() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000004", "123456");
		View root = activity.getWindow().getDecorView();
		AppDriver.waitFor(() -> findText(root, "阳光公寓后门") != null);
		int opens = phoneOpens("13800000004");

		// parentOf climbs to the nearest group that holds an open button, which is this door's
		// row.
		parentOf(findText(root, "阳光公寓后门"), ViewGroup.class).findViewById(R.id.btnDoor).performClick();

		AppDriver.waitFor(() -> findText(root, "成功打开【阳光公寓后门】！") != null);
		assertEquals(opens + 1, phoneOpens("13800000004"));
	}

	@Test
	public void landlordOpensTheDoorAndSeesItOpen() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000001", "123456");
		View root = activity.getWindow().getDecorView();
		// This button opens the door dialog, and its pages load afterwards, hence the wait.
		activity.findViewById(R.id.btnOpenDoor).performClick();
		AppDriver.waitFor(() -> findText(root, "阳光公寓大门") != null);
		ViewGroup page = parentOf(findText(root, "阳光公寓大门"), ViewGroup.class);
		int opens = phoneOpens("13800000001");

		page.findViewById(R.id.btnDoor).performClick();

		AppDriver.waitFor(() -> findText(root, "成功打开【阳光公寓大门】！") != null);
		TextView state = page.findViewById(R.id.txvState);
		// The state text can change after the success message shows, so it gets its own wait.
		AppDriver.waitFor(() -> activity.getString(R.string.door_open_desc).equals(state.getText().toString()));
		assertEquals(opens + 1, phoneOpens("13800000001"));
	}

	@Test
	public void landlordSeesHisDoorsByBuildingThenName() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000001", "123456");
		View root = activity.getWindow().getDecorView();
		activity.findViewById(R.id.btnOpenDoor).performClick();
		ViewPager pager = findChild(AppDriver.top(activity, OpenDoorLandlordDialog.class), ViewPager.class);
		// Both doors have to be loaded before the pages are walked.
		AppDriver.waitFor(() -> pager.getAdapter().getCount() == 2);

		List<String> names = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
		{
			// Without a smooth scroll the scroll offset is final at once, and the layout below
			// then places the pages for the left-edge check.
			pager.setCurrentItem(i, false);
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			for (int c = 0; c < pager.getChildCount(); c++)
				if (pager.getChildAt(c).getLeft() == pager.getScrollX())
					names.add(((TextView) pager.getChildAt(c).findViewById(R.id.txvName)).getText().toString());
		}
		assertEquals(Arrays.asList("阳光公寓后门", "阳光公寓大门"), names);
	}

	/** The stand-in's phone-open records of a phone number, read as the record screens read them. */
	private static int phoneOpens(String phoneNo) throws Exception
	{
		// COUNT(*) is aliased N so the row can be read by that column name.
		DataTable table = sql(SERVER_ID, String.format("SELECT COUNT(*) N FROM MobilePhoneOpenDoorLog WHERE strPhoneNumber = '%s'", phoneNo));
		// Gives -1 if N is missing, which no real count can equal.
		return table.getRow(0).getInteger("N", -1);
	}

	private static <T extends View> T parentOf(View view, Class<T> type)
	{
		View parent = (View) view.getParent();
		// Starts at the parent, never the view itself, and stops at the first ancestor of the type
		// that contains btnDoor.
		while (!type.isInstance(parent) || parent.findViewById(R.id.btnDoor) == null)
			parent = (View) parent.getParent();
		return type.cast(parent);
	}
}
