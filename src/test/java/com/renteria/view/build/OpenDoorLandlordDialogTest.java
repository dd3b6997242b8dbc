/*
 * Opens the landlord's door dialog for building 5 with two doors saved in the door cache. Without
 * any server reply, it checks that the dialog pages both doors, starts on that building's door and
 * shows its name and closed state.
 */
package com.renteria.view.build;

import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.findChild;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.DoorItem;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorLandlordDialogTest
{
	private static DoorItem door(int id, int buildId, String name, int state)
	{
		DoorItem door = new DoorItem();
		// The id is appended to a fixed prefix, so each single-digit id gives a distinct server
		// id.
		door.setServerId("8d2f4c1e-0000-4000-8000-00000000000" + id);
		door.setId(id);
		door.setBuildId(buildId);
		door.setName(name);
		door.setFullName("一号楼");
		door.setState(state);
		return door;
	}

	@Test
	public void showsTheBufferedDoorsAsPagesAndTurnsToTheBuildsDoor()
	{
		BaseActivity activity = activity();
		// 0x05: online and open; 0x04: online and closed
		ShareDataHelper.saveBufferDoorItem(activity, LoginHelper.getPhoneNo(),
				Arrays.asList(door(1, 3, "东门", 0x05), door(2, 5, "西门", 0x04)));

		// Building 5 belongs to the second cached door, so the dialog should open on position 1.
		OpenDoorLandlordDialog dialog = new OpenDoorLandlordDialog(activity, 5);
		dialog.show();
		// The cached doors show at once; the reload that show() starts answers later through the
		// main looper, which is left unrun here.
		View root = activity.getWindow().getDecorView();
		// An explicit 480 by 800 measure and layout gives the pager's pages their left edges and
		// scroll offset, which the page search below compares.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);

		DoorLayout doors = findChild(dialog, DoorLayout.class);
		ViewPager pager = findChild(doors, ViewPager.class);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, doors.position());
		ViewGroup points = doors.findViewById(R.id.layoutPoint);
		assertEquals(2, points.getChildCount());
		// Two dots for two pages; the one for the current page is selected.
		assertTrue(points.getChildAt(1).isSelected());

		View page = null;
		// The pager keeps neighbouring pages as children too; the one whose left edge equals the
		// scroll offset is the page on screen.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				page = pager.getChildAt(i);
		assertEquals("西门", ((TextView) page.findViewById(R.id.txvName)).getText().toString());
		assertEquals(activity.getString(R.string.door_close_desc), ((TextView) page.findViewById(R.id.txvState)).getText().toString());
	}
}
