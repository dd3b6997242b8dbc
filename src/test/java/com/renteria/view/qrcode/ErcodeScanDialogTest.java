/*
 * Shows the scan dialog on a plain activity, feeds its camera a preview frame carrying a code
 * text, and checks that the dialog closes with RESULT_OK, that the text is returned as the result,
 * and that the camera is released. The anonymous subclass calls super and then records the result
 * in fields that the assertions read.
 */
package com.renteria.view.qrcode;

import static com.renteria.AppDriver.activity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.expand.util.IntentData;
import com.renteria.AppDriver;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErcodeScanDialogTest
{
	private int mResultCode;
	private Object mResult;

	@Test
	public void aPreviewFrameWithAQrCodeDismissesWithItsText() throws Exception
	{
		BaseActivity activity = activity();

		ErcodeScanDialog dialog = new ErcodeScanDialog(activity)
		{
			@Override
			protected void onDismissed(int resultCode, IntentData resultData)
			{
				super.onDismissed(resultCode, resultData);
				mResultCode = resultCode;
				// The extras are kept, or null when no data came back.
				mResult = resultData == null ? null : resultData.getExtras();
			}
		};
		dialog.show();
		String text = "http://weixin.qq.example/q/02_landlord_13800000001";
		Camera camera = AppDriver.scan(activity, text);
		// Polls up to 200 times, 20 ms apart, for about 4 s in all, idling the main looper each
		// round so that posted work runs; if the dialog is still open after that, the assertions
		// fail.
		for (int i = 0; i < 200 && !dialog.isDismiss(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Activity.RESULT_OK, mResultCode);
		assertEquals(text, mResult);
		assertTrue(shadowOf(camera).isReleased());
	}
}
