/*
 * A renter signs in, opens the detail editor from the last tab and changes the address. The test
 * checks that the success text appears and that the UserInfo row holds the new address with the
 * name unchanged. AppDriver.logout runs after each test so tests do not share a login.
 */
package com.renteria.view.user;

import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.sql;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.unit.DataTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditUserInfoDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aRenterChangesHisAddressWithHisIdCardPhotoKept() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000010", "123456");
		View decor = activity.getWindow().getDecorView();
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		// The last child of the tab header is opened, and the test relies on btnChgInfo being
		// shown on that page.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		shown(decor, R.id.btnChgInfo).performClick();

		EditUserInfoDialog edit = top(activity, EditUserInfoDialog.class);
		// the ID card photo kept in the bucket is downloaded and shown
		AppDriver.waitFor(() -> edit.findViewById(R.id.imgIdCardTip).getVisibility() == View.GONE);
		assertEquals("孙租客", ((TextView) edit.findViewById(R.id.edtName)).getText().toString());
		((EditText) edit.findViewById(R.id.edtAddress)).setText("江苏省南京市玄武区中山路18号");
		tap(edit.findViewById(R.id.btnOk));
		// The dialog closing marks that the save has returned, and only then are the screen text
		// and the database read.
		AppDriver.waitFor(() -> !edit.isShown());
		assertNotNull(findText(decor, "详细信息设置成功！"));

		// The row is read back from the database to show that the new address was stored and the
		// name was left as it was.
		DataTable.DataRow row = sql("SELECT strUserName, strAddress FROM UserInfo WHERE strPhoneNo = '13800000010'").getRow(0);
		assertEquals("江苏省南京市玄武区中山路18号", row.get("strAddress"));
		assertEquals("孙租客", row.get("strUserName"));
	}
}
