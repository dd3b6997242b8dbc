/*
 * Logs into the app through its login screen as accounts of different roles and UI versions. For
 * each account it checks which page first fills the tab frame and which tab buttons the tab head
 * shows. It also checks that a wrong password leaves the app logged out. assertTabs drives each
 * case: AppDriver.login, then a wait on the frame, then a depth-first text read of every tab head
 * child through firstText.
 */
package com.renteria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteria.communication.ConnectHelper;
import com.renteria.view.navigation.DoorManageLandlord;
import com.renteria.view.navigation.DoorManageRenter;
import com.renteria.view.navigation_v2.Home_Landlord;
import com.renteria.view.navigation_v3.Home_Renter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Logs out after each test, so the next test's login starts from no session.
	 */
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	/** Logs in through the dialog and checks the first page that shows and the texts of the tab buttons. */
	private static void assertTabs(String phoneNo, Class<?> firstPage, String... tabs) throws Exception
	{
		MainActivity activity = AppDriver.login(phoneNo, "123456");
		ViewGroup frame = activity.findViewById(R.id.mainTabFrame);
		// Only exactly one child of the expected class counts as done, so a frame still holding
		// another page or more than one child keeps the wait going.
		AppDriver.waitFor(() -> frame.getChildCount() == 1 && firstPage.isInstance(frame.getChildAt(0)));
		ViewGroup head = activity.findViewById(R.id.mainTabHead);
		String[] texts = new String[head.getChildCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = firstText(head.getChildAt(i));
		assertArrayEquals(tabs, texts);
	}

	@Test
	public void landlordOfUiVersion0GetsTheDoorPageContactsExpensesAndMyCenter() throws Exception
	{
		assertTabs("13800000001", DoorManageLandlord.class, "门禁", "通讯录", "费用", "我的");
	}

	@Test
	public void landlordOfUiVersion1GetsTheNewHome() throws Exception
	{
		assertTabs("13800000002", Home_Landlord.class, "门禁", "通讯录", "费用", "我的");
	}

	@Test
	public void assistantManagerGetsTheNewHome() throws Exception
	{
		// Same first page as a version-1 landlord, but the third tab differs.
		assertTabs("13800000003", Home_Landlord.class, "门禁", "通讯录", "临时租客", "我的");
	}

	@Test
	public void renterOfUiVersion0GetsTheDoorPageExpensesAndMyCenter() throws Exception
	{
		assertTabs("13800000004", DoorManageRenter.class, "门禁", "费用", "我的");
	}

	@Test
	public void renterOfUiVersion1GetsTheNewHome() throws Exception
	{
		assertTabs("13800000005", Home_Renter.class, "门禁", "费用", "我的");
	}

	@Test
	public void wrongPasswordShowsThePasswordErrorAndStaysLoggedOut() throws Exception
	{
		MainActivity activity = AppDriver.enterLogin("13800000004", "654321");
		// Waits until the password error text appears anywhere under the activity's decor view.
		AppDriver.waitFor(() -> AppDriver.findText(activity.getWindow().getDecorView(), "您输入的密码不正确！") != null);
		assertFalse(ConnectHelper.isLogin());
	}

	private static String firstText(View view)
	{
		// Depth first in child order: a TextView gives its own text and a ViewGroup gives the
		// first non-null text of its children. Any other view, or a group with no TextView inside,
		// gives null.
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null)
				return text;
		}
		return null;
	}
}
