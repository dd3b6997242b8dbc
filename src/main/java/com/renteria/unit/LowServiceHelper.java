/*
 * Keeps a process-wide, in-memory map from an order id to contractor details parsed from a JSON
 * string. putContractors creates or overwrites an order's Type, Name and PhoneNo entries. The
 * three readers return false or "" for an unknown order id or a missing entry. Nothing in this
 * class ever removes an entry.
 */
package com.renteria.unit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 服务助手
 */
public class LowServiceHelper {
	public final static int TYPE_NONE = 0;
	public final static int TYPE_CLIENT_SELF = 1;// 自行处理
	public final static int TYPE_TRUSTEESHIP = 2;// 委托处理

	private final static String KEY_TYPE = "Type";
	private final static String KEY_NAME = "Name";
	private final static String KEY_PHONE_NO = "PhoneNo";

	/**
	 * Each inner map holds the KEY_TYPE, KEY_NAME and KEY_PHONE_NO strings written by
	 * putContractors.
	 */
	private final static Map<String, Map<String, String>> expMap;// 服务扩展<服务ID,扩展数据>

	static {
		expMap = new HashMap<>();
	}

	/**
	 * 类型是否为TYPE_CLIENT_SELF
	 * @param orderId
	 * @return
	 */
	public static boolean isContractors(String orderId) {
		if (!expMap.containsKey(orderId)) {
			return false;
		}

		Map<String, String> exp = expMap.get(orderId);
		if (exp == null || !exp.containsKey(KEY_TYPE)) {
			return false;
		}

		String type = exp.get(KEY_TYPE);
		// The type is stored as text, so it is compared with "1".
		if (String.valueOf(TYPE_CLIENT_SELF).equals(type)) {
			return true;
		}

		return false;
	}

	/**
	 * 获取负责单位名称
	 * @param orderId
	 * @return
	 */
	public static String getContractorsName(String orderId) {
		if (!expMap.containsKey(orderId)) {
			return "";
		}

		Map<String, String> exp = expMap.get(orderId);
		if (exp == null || !exp.containsKey(KEY_NAME)) {
			return "";
		}
		return exp.get(KEY_NAME);
	}

	/**
	 * 获取负责人电话号码
	 * @param orderId
	 * @return
	 */
	public static String getContractorsPhoneNo(String orderId) {
		if (!expMap.containsKey(orderId)) {
			return "";
		}

		Map<String, String> exp = expMap.get(orderId);
		if (exp == null || !exp.containsKey(KEY_PHONE_NO)) {
			return "";
		}
		return exp.get(KEY_PHONE_NO);
	}

	/**
	 * 添加负责人信息
	 * @param orderId
	 * @param strExp
	 */
	public static void putContractors(String orderId, String strExp) {
		try {
			JSONObject jsonObj = new JSONObject(strExp);

			// A missing OpMethod gives TYPE_NONE (0). optString returns "" for a missing key, so
			// name and phone are never null here.
			int value = jsonObj.optInt("OpMethod", TYPE_NONE);
			String contacts = jsonObj.optString("InChargerPhoneNO");
			String company = jsonObj.optString("InChargerCompany");

			Map<String, String> exp = null;
			// An order's existing inner map is reused, so calling this again overwrites the three
			// values in place.
			if (expMap.containsKey(orderId))
				exp = expMap.get(orderId);
			if (exp == null) {
				exp = new HashMap<>();
				expMap.put(orderId, exp);
			}

			exp.put(KEY_TYPE, String.valueOf(value));
			exp.put(KEY_NAME, company == null ? "" : company);
			exp.put(KEY_PHONE_NO, contacts == null ? "" : contacts);
		} catch (Exception e) {
			// Unparsable or null input throws before the map is touched, so this order's data
			// stays as it was.
			L.e("convertContractors", e);
		}
	}
}
