/*
 * A renter signs in, opens the detail page from the last tab and taps the ID card photo in
 * UserInfoDialog, which must open an ImagePreviewDialog. Robolectric's native graphics mode is
 * used so bitmaps carry real pixel data.
 */
package com.renteria.view.user;

import static com.renteria.AppDriver.shown;
import static com.renteria.AppDriver.tap;
import static com.renteria.AppDriver.top;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.view.common.ImagePreviewDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoDialogTest
{
	@After
	public void logout()
	{
		AppDriver.logout();
	}

	@Test
	public void aRenterOpensHisIdCardPhotoFromHisDetails() throws Exception
	{
		MainActivity activity = AppDriver.login("13800000005", "123456");
		ViewGroup tabs = activity.findViewById(R.id.mainTabHead);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		shown(activity.getWindow().getDecorView(), R.id.btnChgInfo).performClick();

		// tap waits until the ID card photo kept in the bucket is downloaded and shown
		tap(top(activity, UserInfoDialog.class).findViewById(R.id.imgIdCard));
		// The assertion passes only if top finds a preview dialog after the tap.
		assertNotNull(top(activity, ImagePreviewDialog.class));
	}
}
