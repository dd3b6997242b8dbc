/*
 * Exercises login three ways. With no saved login, only a guide button shows at first, and it
 * opens the phone and password form. An account last used on another phone must be released with
 * the SMS code the backend holds for it. An unregistered number is offered the registration dialog
 * with that number filled in.
 */
package com.renteria.view.user;

import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.firstRow;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.stub.Backend;
import com.renteria.unit.PhoneNoHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.QuestionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void withNoSavedLoginTheGuideLeadsToPhonePasswordAndLogin()
	{
		BaseActivity activity = activity();

		LoginDialog dialog = new LoginDialog(activity);
		dialog.show(false);
		// Idling the main looper lets posted work finish, so isShown reflects the dialog's settled
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.findViewById(R.id.btnGuideLogin).isShown());
		assertFalse(dialog.findViewById(R.id.edtPhoneNo).isShown());

		dialog.findViewById(R.id.btnGuideLogin).performClick();

		assertTrue(dialog.findViewById(R.id.edtPhoneNo).isShown());
		assertTrue(dialog.findViewById(R.id.edtPassword).isShown());
		assertTrue(dialog.findViewById(R.id.btnLogin).isShown());
		assertEquals(activity.getString(R.string.login_activity_title), dialog.getTitle());
		// The password field starts empty, so no earlier password is filled in.
		assertEquals("", ((TextView) dialog.findViewById(R.id.edtPassword)).getText().toString());
	}

	@Test
	public void onANewPhoneTheLogInTakesOnlyTheSmsCodeSentToTheAccount() throws Exception
	{
		// 何租客's account was last used on another phone.
		MainActivity activity = AppDriver.enterLogin("13800000009", "123456");
		// Confirming the question dialog is what leads to the SMS unbind dialog picked up next.
		tap(top(activity, QuestionDialog.class).findViewById(R.id.btnOk));
		SmsUnbindDialog sms = top(activity, SmsUnbindDialog.class);
		int code = Backend.smsCode("13800000009");
		EditText edit = sms.findViewById(R.id.edtSecurityCode);
		// A wrong code is made by adding one to the real code and wrapping 9999 to 1000 so it
		// stays four digits: 4521 gives 4522, and 9999 gives 1000.
		edit.setText(String.valueOf(code == 9999 ? 1000 : code + 1));
		tap(sms.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "解除绑定失败，验证码错误，请重新输入验证码！"));
		// The wrong code must leave the account logged out; the same dialog is then reused for the
		// right code.
		assertFalse(ConnectHelper.isLogin());

		edit.setText(String.valueOf(code));
		tap(sms.findViewById(R.id.btnOk));
		waitFor(ConnectHelper::isLogin);
		// After the right code, the account's stored model becomes the device model seen by the
		// test, Build.MODEL.
		assertEquals(Build.MODEL, firstRow("SELECT strModel FROM UserInfo WHERE strPhoneNo = '13800000009'").get("strModel"));
	}

	@Test
	public void anUnregisteredPhoneNumberIsTakenOnToTheRegistration() throws Exception
	{
		MainActivity activity = AppDriver.enterLogin("13900000099", "123456");
		waitFor(() -> shows(activity, "帐号未注册，请先注册帐号！"));
		tap(top(activity, QuestionDialog.class).findViewById(R.id.btnOk));
		UserRegisterDialog register = top(activity, UserRegisterDialog.class);
		// The number typed at login must reappear in the registration dialog's phone field.
		assertEquals("13900000099", PhoneNoHelper.parsePhoneNo(((TextView) register.findViewById(R.id.edtPhoneNo)).getText()));
	}
}
