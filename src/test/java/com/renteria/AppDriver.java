package com.renteria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renteria.communication.ConnectHelper;
import com.renteria.stub.Backend;
import com.renteria.view.base.DismissView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity as a user does, for the tests: starts the backend stand-in and the app,
 * closes the newbie guide and logs in through the login dialog.
 */
public class AppDriver
{
	/** Starts MainActivity and types the phone and password into its login dialog, then taps login. */
	public static MainActivity enterLogin(String phoneNo, String password) throws Exception
	{
		Backend.ensureStarted();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager guide = activity.findViewById(R.id.pagerGuide);
		if (guide != null)
		{
			guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
			waitFor(() -> activity.findViewById(R.id.btnTryExperience) != null && activity.findViewById(R.id.btnTryExperience).isShown());
			activity.findViewById(R.id.btnTryExperience).performClick();
		}
		View guideLogin = activity.findViewById(R.id.btnGuideLogin);
		waitFor(guideLogin::isShown);
		guideLogin.performClick();
		((EditText) activity.findViewById(R.id.edtPhoneNo)).setText(phoneNo);
		((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL); // a second tap sooner is ignored
		activity.findViewById(R.id.btnLogin).performClick();
		return activity;
	}

	/** Logs in as a seeded account and waits until MainActivity shows its tabs. */
	public static MainActivity login(String phoneNo, String password) throws Exception
	{
		MainActivity activity = enterLogin(phoneNo, password);
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		waitFor(() -> ConnectHelper.isLogin() && tabs.getChildCount() > 0 && tabs.isShown());
		return activity;
	}

	/** Lets the main looper (and its clock) run while the app's threads work, until done or 30 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** For @After: the next test starts logged out. */
	public static void logout()
	{
		ConnectHelper.logout();
	}
}
