/*
 * A signed-in renter opens UserRegisterDialog from the last tab in its password-change mode, asks
 * for an SMS code, and enters that code with a new password. The test then logs in twice more: the
 * old password must give RESULT_CODE_PASSWORD_ERROR and the new one must give 0.
 */
package com.renteria.view.user;

import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.sendLogin;
import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.stub.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aRenterChangesHisPasswordWithTheSmsCode() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000006", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();

		shown(activity.getWindow().getDecorView(), R.id.btnChgPassword).performClick();
		UserRegisterDialog dialog = top(activity, UserRegisterDialog.class);
		// The title tells the password-change mode apart from registration.
		assertEquals(activity.getString(R.string.chgpsd_title), dialog.getTitle());
		((EditText) dialog.findViewById(R.id.edtPassword)).setText("654321");
		View getCode = dialog.findViewById(R.id.btnGetSecurityCode);
		getCode.performClick();
		// The get-code button turning disabled marks that the code request was sent, so
		// Backend.smsCode can be read afterwards.
		AppDriver.waitFor(() -> !getCode.isEnabled());

		((EditText) dialog.findViewById(R.id.edtSecurityCode)).setText(String.valueOf(Backend.smsCode("13800000006")));
		// a second tap within half a second is taken for a double tap
		tap(dialog.findViewById(R.id.btnOk));
		AppDriver.waitFor(() -> findText(activity.getWindow().getDecorView(), "修改密码成功！") != null);
		assertTrue(!dialog.isShown());

		// Logging out before each login attempt makes every attempt a fresh login rather than
		// reusing the session.
		ConnectHelper.logout();
		assertEquals(MAMessageHead.RESULT_CODE_PASSWORD_ERROR, sendLogin("13800000006", "123456"));
		ConnectHelper.logout();
		assertEquals(0, sendLogin("13800000006", "654321"));
	}
}
