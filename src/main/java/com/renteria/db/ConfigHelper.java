/*
 * Gives static access to app settings kept in two places. The "Config" SharedPreferences file
 * holds the device id, the low-server flag and version markers. The popup message id is stored per
 * account through a shared ConfigDb, keyed by the login phone number. The device id is loaded once
 * when the class loads and cached in a static field that saveDeviceId keeps in step.
 */
package com.renteria.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renteria.MainApplication;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.VersionHelper;

public class ConfigHelper {

	// ------------------------------------------------------------
	// DeviceId
	// ------------------------------------------------------------
	/**
	 * 设备唯一ID
	 */
	private static String deviceId;

	static {
		// Runs once on class load; a missing entry yields an empty string, not null.
		SharedPreferences sp = MainApplication.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		deviceId = sp.getString("DeviceId", "");
	}

	private static ConfigDb configDb = new ConfigDb();

	/**
	 * 获取设备唯一ID
	 * 
	 * @return 设备ID
	 */
	public static String getDeviceId() {
		// Returns the cached value without rereading preferences.
		return deviceId;
	}

	/**
	 * 保存设备唯一ID
	 * 
	 * @param deviceId
	 */
	public static void saveDeviceId(String deviceId) {
		SharedPreferences sp = MainApplication.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		se.putString("DeviceId", deviceId);
		// apply writes asynchronously, but the static field is set right away, so getDeviceId
		// returns the new id even before the write reaches storage.
		se.apply();
		ConfigHelper.deviceId = deviceId;
	}

	/**
	 * 保存低质量服务器配置
	 * 
	 * @param lowServerConfig
	 *            true=低配置
	 * @return true=成功
	 */
	public static boolean saveLowServerConfig(boolean lowServerConfig) {
		SharedPreferences sp = MainApplication.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		se.putBoolean("LowServerConfig", lowServerConfig);
		// commit writes synchronously and returns whether it succeeded, unlike the apply calls
		// elsewhere in this class.
		return se.commit();
	}

	/**
	 * 获取低质量服务器配置,默认是否定的
	 * 
	 * @return true=低配置
	 */
	public static boolean getLowServerConfig() {
		SharedPreferences sp = MainApplication.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		boolean result = sp.getBoolean("LowServerConfig", false);
		return result;
	}

	// ------------------------------------------------------------
	// IsFirstRun
	// ------------------------------------------------------------

	/**
	 * 判断版本首次启动,true=表示首次启动否则否
	 * 
	 * @return boolean
	 */
	public static boolean isFirstRun() {
		String oldVersion = null;
		String newVersion = null;
		SharedPreferences sp = MainApplication.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		try {
			oldVersion = sp.getString("Version", "");
		} catch (Exception exce) {
			L.e("getVersion", exce);
		}

		try {
			SharedPreferences.Editor se = sp.edit();
			// The current version is written on every call, so true is returned when no version
			// was stored yet or the stored version differs from the current one.
			newVersion = VersionHelper.getVersion();
			se.putString("Version", newVersion);
			se.apply();
		} catch (Exception exce) {
			L.e("saveVersion", exce);
		}
		// If VersionHelper throws, newVersion stays null, and only an empty stored version yields
		// true.
		return TextUtils.isEmpty(oldVersion) || (newVersion != null && !newVersion.equals(oldVersion));
	}

	/**
	 * 判断指定状态是否首次使用,true=表示首次使用否则否
	 * 
	 * @param key
	 *            状态key
	 * @param readOnly
	 *            true=只读
	 * @return boolean
	 */
	public static boolean isFirstUse(String key, boolean readOnly) {
		String oldVersion = null;
		SharedPreferences sp = MainApplication.getContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		try {
			oldVersion = sp.getString(key, "");
		} catch (Exception exce) {
			L.e("getFirstUse" + key, exce);
		}

		// Unless readOnly is set, the current version is stored under the key, so only the first
		// such call for that key returns true; readOnly checks without consuming it.
		if (!readOnly) {
			try {
				SharedPreferences.Editor se = sp.edit();
				se.putString(key, VersionHelper.getVersion());
				se.apply();
			} catch (Exception exce) {
				L.e("saveFirstUse" + key, exce);
			}
		}
		return TextUtils.isEmpty(oldVersion);
	}

	// ------------------------------------------------------------
	// LastPopupId
	// ------------------------------------------------------------

	/**
	 * 获取最后一条弹窗记录ID
	 * 
	 * @return 记录ID
	 */
	public static long getPopupMessageId() {
		String str = configDb.getValue(LoginHelper.getPhoneNo(), "PopupMessageId");
		// A missing row and a stored empty string both read as 0.
		return TextUtils.isEmpty(str) ? 0 : Long.valueOf(str);
	}

	/**
	 * 保存最后一条弹窗记录ID
	 * 
	 * @param notifyId
	 *            消息Id
	 */
	public static void savePopupMessageId(long notifyId) {
		try {
			// 0 is saved as an empty string, which getPopupMessageId reads back as 0. With an
			// empty phone number, saveValue stores nothing. Exceptions are logged, not thrown.
			if (0 == notifyId) {
				configDb.saveValue(LoginHelper.getPhoneNo(), "PopupMessageId", "");
			} else {
				configDb.saveValue(LoginHelper.getPhoneNo(), "PopupMessageId", String.valueOf(notifyId));
			}
		} catch (Exception e) {
			L.e("savePopupMessageId", e);
		}
	}

}
