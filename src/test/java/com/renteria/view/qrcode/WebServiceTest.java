/*
 * Checks a round trip of the WeChat-QR helpers against the started backend. A code drawn for a
 * landlord's phone number with a red icon is decoded back to a weixin.qq.com URL, and that URL is
 * looked up to the same landlord, while an unknown URL is looked up as not valid.
 */
package com.renteria.view.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.renteria.stub.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The WeChat-QR service: the codes a landlord makes, and what a scanned code is looked up as. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebServiceTest
{
	@Test
	public void aLandlordsCodeIsScannedBackToTheLandlord() throws Exception
	{
		Backend.ensureStarted();
		Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		// as AddRenterDialog makes the code renters scan
		Bitmap code = WebService.createQrBitmap("13800000001", icon);

		// The whole bitmap is given as the region to scan, so the icon passed to createQrBitmap
		// must not stop the code from decoding.
		String url = WebService.parseQrBitmap(code, new Rect(0, 0, code.getWidth(), code.getHeight()));
		assertTrue(url, url.startsWith("http://weixin.qq.com/q/"));
		QrBuildInfo info = WebService.parseWeiXinUrl(url);
		assertEquals("13800000001", info.getLanlordAccount());
	}

	@Test
	public void anUnknownCodeGivesNoBuilding() throws Exception
	{
		Backend.ensureStarted();
		assertFalse(WebService.parseWeiXinUrl("http://weixin.qq.com/q/not-a-building").isValid());
	}
}
