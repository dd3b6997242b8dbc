/*
 * Stand-in for the ID-card recognition library (com.idcard). It recognises nothing: the fields
 * of a photo are read from a small UTF-8 text file beside it (photo.jpg -> photo.jpg.txt), one
 * "key=value" a line with the keys name, cardNum and address. Without that file the result is
 * empty (isEmpty() true), never null. Not the real library.
 */
package com.idcard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IdCardHelper {

	public static IdCardInfo templateRecog(Context context, String imagePath) {
		if (imagePath == null || !new File(imagePath).isFile()
				|| !new File(imagePath + ".txt").isFile()) {
			return new IdCardInfo();
		}
		Map<String, String> values = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(imagePath + ".txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int split = line.indexOf('=');
				if (split > 0) {
					values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
				}
			}
		} catch (Exception e) {
			return new IdCardInfo();
		}
		return new IdCardInfo(values.get("name"), values.get("cardNum"), values.get("address"),
				imagePath, imagePath);
	}
}
