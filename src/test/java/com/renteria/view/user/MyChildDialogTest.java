/*
 * A guardian signs in, opens the child page from the tab whose text contains 我的, fills the first
 * child card's name and ID number, and saves. The test then checks the backend's card tables: the
 * holder's name must be stored, and the card's validity must end 100 calendar years on.
 */
package com.renteria.view.user;

import static com.renteria.AppDriver.TABLES;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.unit.DataTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyChildDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aGuardianCompletesHisChildsCard() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000008", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		// The tab is found by its text rather than its position, and every tab that matches is
		// tapped.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (texts(tabs.getChildAt(i)).contains("我的"))
				tap(tabs.getChildAt(i));
		tap(top(activity, com.renteria.view.navigation_v2.MyCenter.class).findViewById(R.id.btnMyChild));
		MyChildDialog dialog = top(activity, MyChildDialog.class);
		// Waiting for the card number text ensures the cards are loaded before the first one is
		// edited.
		waitFor(() -> texts(dialog).contains("3100000007"));
		View card = ((ViewGroup) dialog.findViewById(R.id.layoutCards)).getChildAt(0);
		((EditText) card.findViewById(R.id.edtName)).setText("冯小宝");
		((EditText) card.findViewById(R.id.edtIdCardNo)).setText("441402201805050047");
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "修改成功！"));

		// Years subtracts calendar years only, so 100 is expected whatever day of the year the
		// test runs.
		DataTable.DataRow row = firstRow("SELECT H.strName, YEAR(C.ValidEndTime) - YEAR(CURRENT_DATE) Years FROM LL_" + TABLES + ".CardHolderTable H"
				+ " JOIN MJPersonelCardInfo@" + TABLES + " C ON C.PersonnelID = H.nID WHERE H.nID = 1007");
		assertEquals("冯小宝", row.get("strName"));
		assertEquals("100", row.get("Years"));
	}
}
