package com.renteria.view.navigation;

import static com.renteria.AppDriver.findText;
import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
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
		tap(top(activity, QuestionDialog.class).findViewById(R.id.btnOk));
		assertNotNull(findText(decor, "快捷方式创建成功！"));

		List<Intent> shortcuts = shortcuts();
		assertEquals(2, shortcuts.size());
		Intent.ShortcutIconResource icon = shortcuts.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(activity.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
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
