/*
 * Checks that the send button of an image preview dialog closes the dialog with RESULT_OK and the
 * previewed path as its result. An anonymous subclass overrides onDismissed to copy both values
 * into fields, and the test reads those fields after the click.
 */
package com.renteria.view.common;

import static com.renteria.AppDriver.activity;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewDialogTest
{
	/**
	 * These fields are written by the dialog's onDismissed override and read by the assertions
	 * after the click.
	 */
	private int mResultCode;
	private Object mResult;

	@Test
	public void sendReturnsThePreviewedPath()
	{
		BaseActivity activity = activity();
		ImagePreviewDialog dialog = new ImagePreviewDialog(activity, "/sdcard/a.jpg", R.layout.button_image_preview_send) {
			@Override
			protected void onDismissed(int resultCode, IntentData resultData) {
				super.onDismissed(resultCode, resultData);
				mResultCode = resultCode;
				// The path arrives as the extras object itself, so the assertion compares it
				// directly with the path string.
				mResult = resultData.getExtras();
			}
		};
		dialog.show();

		dialog.findViewById(R.id.btnSend).performClick();

		assertEquals(Activity.RESULT_OK, mResultCode);
		assertEquals("/sdcard/a.jpg", mResult);
	}
}
