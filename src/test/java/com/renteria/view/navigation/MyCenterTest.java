/*
 * Checks that the personal-centre page registers its connection listener with ConnectHelper while
 * it is on screen and no longer holds it once another tab replaces it. Both the static listener
 * list and the page's own listener are read by reflection, so renaming either private field breaks
 * the test before any behaviour changes.
 */
package com.renteria.view.navigation;

import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCenterTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void thePageListensToTheConnectionOnlyWhileItShows() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000004", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		// The last tab header opens the page, and tab 0 below leaves it.
		tap(tabs.getChildAt(tabs.getChildCount() - 1));
		MyCenter page = top(activity, MyCenter.class);
		assertTrue(listens(page));

		tap(tabs.getChildAt(0));
		// The page is hidden only after the tab switch has been processed, so the test waits for
		// that before it looks at the list again.
		waitFor(() -> !page.isShown());
		assertFalse(listens(page));
	}

	private static boolean listens(MyCenter page) throws Exception
	{
		Field listeners = ConnectHelper.class.getDeclaredField("mListeners");
		Field own = MyCenter.class.getDeclaredField("mConnListener");
		listeners.setAccessible(true);
		own.setAccessible(true);
		// get(null) works because mListeners is static; contains then looks for the page's own
		// listener instance in it.
		return ((List<?>) listeners.get(null)).contains(own.get(page));
	}
}
