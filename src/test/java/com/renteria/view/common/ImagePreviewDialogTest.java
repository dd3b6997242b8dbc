package com.renteria.view.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewDialogTest
{
	private int mResultCode;
	private Object mResult;

	@Test
	public void sendReturnsThePreviewedPath()
	{
		ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).create();
		BaseActivity activity = controller.get();
		activity.setContentView(new FrameLayout(activity));
		controller.start().resume().visible();
		ImagePreviewDialog dialog = new ImagePreviewDialog(activity, "/sdcard/a.jpg", R.layout.button_image_preview_send) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				mResultCode = resultCode;
				mResult = resultData.getExtras();
			}
		};
		dialog.show();

		dialog.findViewById(R.id.btnSend).performClick();

		assertEquals(Activity.RESULT_OK, mResultCode);
		assertEquals("/sdcard/a.jpg", mResult);
	}
}
