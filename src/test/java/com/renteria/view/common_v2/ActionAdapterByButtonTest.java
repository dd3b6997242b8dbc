/*
 * Compares two kinds of ActionAdapter. ActionAdapterByButton gives each row a button labelled with
 * its string resource and fires the action listener from that button; ActionAdapterByGoImg has no
 * such button and fires from the whole row. row() registers a listener that records the item acted
 * on, adds one item and builds that item's view.
 */
package com.renteria.view.common_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionAdapterByButtonTest
{
	/**
	 * Written by the listener that row() registers; the assertions read it after each click.
	 */
	private ActionItem mActed;

	private View row(ActionAdapter adapter)
	{
		adapter.setOnActionListener(new ActionAdapter.OnActionListener() {
			@Override
			public void onAction(int actionResId, ActionItem actionItem) {
				mActed = actionItem;
			}
		});
		ActionItem item = new ActionItem("s1", 1, "一号楼");
		item.setUserName("李四");
		adapter.addItem(item);
		// Cleared after the new listener is set, so each assertion only sees the item from its own
		// click.
		mActed = null;
		return adapter.getView(0, null, null);
	}

	@Test
	public void checkOutRowsActThroughTheirButtonOtherRowsThroughTheWholeRow()
	{
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();

		View buttonRow = row(new ActionAdapterByButton(activity, R.string.card_action_check_out));
		Button button = buttonRow.findViewById(R.id.btnAction);
		// The row's button carries the text of the resource the adapter was given.
		assertEquals(activity.getString(R.string.card_action_check_out), button.getText().toString());
		assertEquals("李四", ((TextView) buttonRow.findViewById(R.id.txvName)).getText().toString());
		button.performClick();
		assertEquals("李四", mActed.getUserName());

		View goRow = row(new ActionAdapterByGoImg(activity, R.string.message_contact));
		// Rows of this adapter have no action button, so the listener has to fire from a click on
		// the row itself.
		assertNull(goRow.findViewById(R.id.btnAction));
		goRow.performClick();
		assertEquals("李四", mActed.getUserName());
	}
}
