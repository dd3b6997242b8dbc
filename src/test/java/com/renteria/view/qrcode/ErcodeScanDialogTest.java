package com.renteria.view.qrcode;

import static com.renteria.AppDriver.activity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.expand.util.IntentData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renteria.R;
import com.renteria.view.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ErcodeScanDialogTest
{
	private int mResultCode;
	private Object mResult;

	/**
	 * An NV21 frame: the QR code drawn into the Y plane (black 0, white 255), the VU plane grey.
	 */
	private static byte[] nv21Frame(String text, int width, int height) throws Exception
	{
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (qr.get(x, y))
					frame[(top + y) * width + left + x] = 0;
		return frame;
	}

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
				mResult = resultData == null ? null : resultData.getExtras();
			}
		};
		dialog.show();
		// the system creates the preview surface once the dialog is on screen
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) dialog.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(dialog, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		String text = "http://weixin.qq.example/q/02_landlord_13800000001";
		shadowOf(camera).invokePreviewCallback(nv21Frame(text, size.width, size.height));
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
