/*
 * Drives the settings page that the last main tab opens. One test confirms a desktop shortcut
 * through a question dialog and inspects the launcher install broadcasts the app sent. The other
 * drags the open-door confirmation switch across, taps it back, and checks both the switch and the
 * stored preference. touch builds synthetic motion events at a view's vertical middle, and
 * shortcuts filters the application's broadcast history, which keeps every broadcast sent during
 * the test.
 */
package com.renteria.view.navigation;

import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.customview.SwitchButton;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.DismissView;
import com.renteria.view.base.QuestionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void createsTheDesktopShortcutWithTheAppsIcon() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000004", "123456");
		View decor = activity.getWindow().getDecorView();
		// the first start makes one already
		assertEquals(1, shortcuts().size());

		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		shown(decor, R.id.btnSetting).performClick();
		tap(shown(decor, R.id.btnCreateShortcut));
		// The question dialog stands between the button and the creation, and its OK button
		// confirms it.
		tap(top(activity, QuestionDialog.class).findViewById(R.id.btnOk));
		assertNotNull(findText(decor, "快捷方式创建成功！"));

		List<Intent> shortcuts = shortcuts();
		// The history still holds the shortcut from the first start, so the new one is the second
		// matching intent, at index 1.
		assertEquals(2, shortcuts.size());
		Intent.ShortcutIconResource icon = shortcuts.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is compared by resource name because the shortcut carries it as a named
		// resource reference.
		assertEquals(activity.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
	}

	@Test
	public void theOpenDoorQuestionSwitchStillTakesATapAfterItIsDraggedOver() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000004", "123456");
		View decor = activity.getWindow().getDecorView();
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		shown(decor, R.id.btnSetting).performClick();
		SwitchButton question = (SwitchButton) shown(decor, R.id.stbOpenDoorQuer);
		boolean on = question.getSwitchOn();

		// a little toward the side it rests on, then over to the other side
		int toOther = on ? 1 : -1;
		// toOther is +1 when the switch is on and -1 when it is off. For a width of 100 with the
		// switch on, x is 50, the moves go to 45 and then to 90, and the release is at 90.
		float x = question.getWidth() / 2f;
		touch(question, MotionEvent.ACTION_DOWN, x);
		touch(question, MotionEvent.ACTION_MOVE, x - toOther * 5);
		touch(question, MotionEvent.ACTION_MOVE, x + toOther * 40);
		touch(question, MotionEvent.ACTION_UP, x + toOther * 40);
		assertEquals(!on, question.getSwitchOn());

		// The tap comes only after the one-click interval has passed since the drag's release, so
		// the click guard is not what decides whether it is taken.
		Thread.sleep(DismissView.OnOneClick.VALID_CLICK_INTERVAL);
		touch(question, MotionEvent.ACTION_DOWN, x);
		touch(question, MotionEvent.ACTION_UP, x);
		// Idling the main looper runs any work the tap posted before the state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(on, question.getSwitchOn());
		assertEquals(on, ShareDataHelper.getOpenDoorConfirm(activity, "13800000004"));
	}

	private static void touch(View view, int action, float x)
	{
		// downTime and metaState are 0, and y stays at the view's vertical middle for every event
		// while only x changes.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		// Events from obtain come from a pool, so each one is recycled after it is dispatched.
		event.recycle();
	}

	private static List<Intent> shortcuts()
	{
		List<Intent> shortcuts = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()))
				shortcuts.add(intent);
		return shortcuts;
	}
}
