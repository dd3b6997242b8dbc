/*
 * Renders a string as a square black-and-white QR bitmap, optionally with an icon pasted over its
 * center. The string overload encodes with ZXing, crops the code to its black area, then fills
 * each pixel from either the scaled icon or the matrix. The door overload builds the string with
 * DoorKey.toBase64 and renders it without an icon. One writer is created lazily and reused through
 * a static field.
 */
package com.renteria.unit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.renteria.serialize.SerializeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * DoorKey转Bitmap
 */
public class QrCodeHelper {
	/**
	 * Size requested from the writer; the returned bitmap is usually smaller because the white
	 * margin is cropped off.
	 */
	public static final int QRCODE_SIZE = (int)(344*1);
	public static final int ICON_SIZE = (int)(64*1);
	private static QRCodeWriter mQrcodeWriter;
	
	public static final Bitmap createQrBitmap(String serverId, int doorId, String doorName, String lanlordAccount) throws WriterException
	{
	
		String ts = DoorKey.toBase64(serverId, doorId, SerializeHelper.makeString(doorName), SerializeHelper.makeString(lanlordAccount));
		return createQrBitmap(ts, null);
	}
	 //生成的二维码
	public static final Bitmap createQrBitmap(String qrCodeInfo, Bitmap centerIcon) throws WriterException
	{
		if (mQrcodeWriter == null) {
			mQrcodeWriter = new QRCodeWriter();
		}
		Map<EncodeHintType, Object> hints = new HashMap<>();
		//设置编码格式及纠错等级
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		//生成二维码
		BitMatrix matrix = mQrcodeWriter.encode(qrCodeInfo, BarcodeFormat.QR_CODE,  QRCODE_SIZE,  QRCODE_SIZE,hints);

		// Holds left, top, width and height of the area that contains black modules, so the
		// writer's border is dropped.
		int[] rec = matrix.getEnclosingRectangle();
		int left = rec[0];
		int top = rec[1];
		int w = rec[2];
		int h = rec[3];

		//计算图标框
		Rect iconRect = new Rect();
		// The icon is centered in the cropped code; for example, w = 300 gives left 118 and right
		// 182.
		iconRect.left = (w - ICON_SIZE) / 2;
		iconRect.top = (h - ICON_SIZE) / 2;
		iconRect.right = iconRect.left + ICON_SIZE;
		iconRect.bottom = iconRect.top + ICON_SIZE;

		Bitmap tmp = null;
		if (centerIcon != null) {
			// Scales and center-crops the icon to exactly 64 by 64, so the getPixel offsets below
			// stay in range.
			tmp = ThumbnailUtils.extractThumbnail(centerIcon, ICON_SIZE, ICON_SIZE);
		}

		int colorBlack = 0xFF000000;
		int colorWhite = 0xFFFFFFFF;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				if (tmp != null && iconRect.contains(x, y)) {	//图
					pixels[y * w + x] = tmp.getPixel(x - iconRect.left, y - iconRect.top);
				} else {										//码
					if (matrix.get(x + left, y + top)) {
						pixels[y * w + x] = colorBlack;
					} else {
						pixels[y * w + x] = colorWhite;
					}
				}
			}
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		if (tmp != null) {
			try {
				// The thumbnail is no longer needed once its pixels have been copied into the
				// array.
				tmp.recycle();
			} catch (Exception e) {}
		}
		return bmp;
	}
}
