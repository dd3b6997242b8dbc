/*
 * Tests the change-phone flow from the "my" tab: the change-phone dialog leads to a password step.
 * A wrong password leaves the user on that step with an error, while the right one opens the
 * new-number dialog. The forgot-password link replaces the password with a security code and, once
 * the code is accepted, also goes on to the new-number dialog.
 */
package com.renteria.view.changePhone;

import static com.renteria.AppDriver.find;
import static com.renteria.AppDriver.shows;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.texts;
import static com.renteria.AppDriver.top;
import static com.renteria.AppDriver.waitFor;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.EditText;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePhoneDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	/** 我的 → 更换手机号 → OK: the password step of 冯租客. */
	private static PasswordVerifyDialog passwordStep(MainActivity activity) throws Exception
	{
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		// Tabs are found by their text rather than their position, and every tab whose text
		// contains the label gets tapped.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (texts(tabs.getChildAt(i)).contains("我的"))
				tap(tabs.getChildAt(i));
		tap(top(activity, com.renteria.view.navigation_v2.MyCenter.class).findViewById(R.id.btnChangePhone));
		tap(top(activity, ChangePhoneDialog.class).findViewById(R.id.btnOk));
		return top(activity, PasswordVerifyDialog.class);
	}

	@Test
	public void onlyHisOwnPasswordTakesTheUserOnToTheNewNumber() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000008", "123456");
		PasswordVerifyDialog dialog = passwordStep(activity);
		((EditText) dialog.findViewById(R.id.edtPassword)).setText("654321");
		tap(dialog.findViewById(R.id.btnOk));
		waitFor(() -> shows(activity, "密码错误，请重新输入密码"));
		// After the rejected password the new-number dialog must not be in the view tree.
		assertNull(find(activity.getWindow().getDecorView(), NewPhoneDialog.class));

		((EditText) dialog.findViewById(R.id.edtPassword)).setText("123456");
		tap(dialog.findViewById(R.id.btnOk));
		// No assertion follows; looking up the new-number dialog on top is the check that the
		// right password got through.
		top(activity, NewPhoneDialog.class);
	}

	@Test
	public void theForgottenPasswordIsReplacedByACodeToTheOldNumberAndThenTheNewNumberIsAsked() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000008", "123456");
		PasswordVerifyDialog dialog = passwordStep(activity);
		tap(dialog.findViewById(R.id.txvForgetPw));
		NewPhoneVerifyDialog verify = top(activity, NewPhoneVerifyDialog.class);
		((EditText) verify.findViewById(R.id.edtSecurityCode)).setText("1234");
		tap(verify.findViewById(R.id.btnOk));
		top(activity, NewPhoneDialog.class);
		// Both earlier dialogs have to close, and the success dialog must not be there yet, since
		// the new number has not been entered.
		waitFor(() -> !dialog.isShown() && !verify.isShown());
		assertNull(find(activity.getWindow().getDecorView(), ChangeSuccessDialog.class));
	}
}
