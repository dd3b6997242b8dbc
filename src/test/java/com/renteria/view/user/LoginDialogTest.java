package com.renteria.view.user;

import static com.renteria.AppDriver.activity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest
{
	@Test
	public void withNoSavedLoginTheGuideLeadsToPhonePasswordAndLogin()
	{
		BaseActivity activity = activity();

		LoginDialog dialog = new LoginDialog(activity);
		dialog.show(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.findViewById(R.id.btnGuideLogin).isShown());
		assertFalse(dialog.findViewById(R.id.edtPhoneNo).isShown());

		dialog.findViewById(R.id.btnGuideLogin).performClick();

		assertTrue(dialog.findViewById(R.id.edtPhoneNo).isShown());
		assertTrue(dialog.findViewById(R.id.edtPassword).isShown());
		assertTrue(dialog.findViewById(R.id.btnLogin).isShown());
		assertEquals(activity.getString(R.string.login_activity_title), dialog.getTitle());
		assertEquals("", ((TextView) dialog.findViewById(R.id.edtPassword)).getText().toString());
	}
}
