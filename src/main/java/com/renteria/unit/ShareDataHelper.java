/*
 * Stores the user's login, door favourites, door list, open-door settings, advert, boot time and
 * fee statistics as single text values in SqlHelper rows. Each row is keyed by a type constant
 * and, for five of the eight types, by an account. Read methods open a SqlHelper, select, turn the
 * renteria_Data column of the first row into a value object or list, and close the helper; on an
 * exception they log it and return a default. Write methods delete the old row before inserting
 * the new text. LastLoginInfo, OpenDoorConfig and AdvertInfo each define their own text format.
 * Door favourites are also cached in static fields shared by all callers.
 */
package com.renteria.unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import com.renteria.view.expenses_v2.BuildFeeStatistics;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShareDataHelper {
	private static final String TAG = ShareDataHelper.class.getSimpleName();
	public static final int USER_DATA = 1;		// 保存用户数据
	public static final int DOOR_DATA = 2;		// 保存收藏门禁
	public static final int ALLDOORINFO_DATA = 3;		// 保存所有门禁信息

	public static final int OPEN_DOOR_CONFIRM = 4;	// 保存开门确认
	public static final int LAST_BOOT_TIME = 5;		// 保存最后一次启动程序的时间
	public static final int OPEN_DOOR_CONFIG = 6;	// 保存开门配置
	public static final int ADVERT_INFO = 7;		// 保存广告信息
	public static final int FEE_STATISTICS = 8;		// 保存物业费统计信息

	/**
	 * In-memory copy of the favourite door keys for mCollectAccount. It stays null until
	 * indexOfCollectDoor first loads it.
	 */
	private static List<String> mCollectDoor;
	/**
	 * Account whose favourites are held in mCollectDoor; a call for a different account reloads
	 * the list from the database.
	 */
	private static String mCollectAccount;



	/**
	 * Returns a LastLoginInfo filled from the USER_DATA row. When there is no row, or reading or
	 * parsing throws (for example a non-numeric type field), the result keeps the defaults set by
	 * the LastLoginInfo constructor.
	 */
	public static LastLoginInfo getLastLogin(Context context) {
		LastLoginInfo loginInfo = new LastLoginInfo();
		SqlHelper sqlhelper = null;
		Cursor cursor = null;
		try {
			sqlhelper = new SqlHelper(context);
			sqlhelper.Oncreate();
			cursor = sqlhelper.select(USER_DATA);
			// Only the first row is read. The save side deletes before inserting, so normally
			// there is at most one row.
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					String value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
					loginInfo.fillFromString(value);
				}
			}
			cursor.close();
			sqlhelper.close();
		}
		catch(Exception e) {
			L.e(TAG, e);
			if (cursor != null) {
				cursor.close();
			}
			if (sqlhelper != null) {
				sqlhelper.close();
			}
		}
		return loginInfo;
	}

	/**
	 * When loginInfo is null or lacks a phone number or password, the stored login is only deleted
	 * and the method returns true. A later getLastLogin then yields an empty LastLoginInfo.
	 */
	public static boolean saveLastLogin(Context context, LastLoginInfo loginInfo) {
		boolean result = false;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(USER_DATA); //押正重复信息				
			result = true;
			if (loginInfo != null && !loginInfo.isEmpty()) {
				result = sqlhelper.insert(USER_DATA, loginInfo.toString());
			}
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e("ShareDataHelper.saveLastLogin", e);
			result = false;
		}
		return result;
	}

	/**
	 * Login record stored as one ';'-separated line. The ID card number and internet IP are not
	 * part of toString, so they are not kept by saveLastLogin and getLastLogin.
	 */
	public final static class LastLoginInfo {
		private String mAddress = "";
		private String mPhoneNo = "";
		private String mPassword= "";
		private int mType;

		/**
		 * Defaults to 1; the constructor and clear both set it back to 1.
		 */
		private int mUserVer = 1;
		private String mIdCardNo = "";	// 身份证号码
		private String mInternetIp = "";
		private String mCityCode = "";
		private String mConstellation = "";
		private int mUseFunc = 0;
		private String mPauseTime = "";
		private String mEnAccount = "";

		public LastLoginInfo() {
			mType = 1;
			mUserVer = 1;
			clear();
		}

		public LastLoginInfo(String phoneNo, String password) {
			this();
			setPhoneNo(phoneNo);
			setPassword(password);
		}

		public String getAddress() {
			return mAddress;
		}

		public LastLoginInfo setAddress(String address) {
			if (null == address) {
				mAddress = "";
			} else {
				mAddress = address;
			}
			return this;
		}

		public String getPhoneNo() {
			return mPhoneNo;
		}

		public LastLoginInfo setPhoneNo(String phoneNo) {
			if (null == phoneNo) {
				mPhoneNo = "";
			} else {
				mPhoneNo = phoneNo;
			}
			return this;
		}

		public String getPassword() {
			return mPassword;
		}

		public LastLoginInfo setPassword(String password) {
			if (null == password) {
				mPassword = "";
			} else {
				mPassword = password;
			}
			return this;
		}

		public int getType() {
			return mType;
		}

		public LastLoginInfo setType(int type) {
			mType = type;
			return this;
		}

		public int getUserVer() {
			return mUserVer;
		}

		public LastLoginInfo setUserVer(int userVer) {
			this.mUserVer = userVer;
			return this;
		}

		public String getIdCardNo() {
			return mIdCardNo;
		}

		public LastLoginInfo setIdCardNo(String idCardNo) {
			if (null == idCardNo) {
				mIdCardNo = "";
			} else {
				mIdCardNo = idCardNo;
			}
			return this;
		}

		/**
		 * True when either the phone number or the password is empty; saveLastLogin stores nothing
		 * in that case.
		 */
		public boolean isEmpty() {
			return TextUtils.isEmpty(mPhoneNo) || TextUtils.isEmpty(mPassword);
		}

		public String getInternetIp() {
			return mInternetIp;
		}

		public LastLoginInfo setInternetIp(String internetIp) {
			if (null == internetIp) {
				mInternetIp = "";
			} else {
				mInternetIp = internetIp;
			}
			return this;
		}

		public String getCityCode() {
			return mCityCode;
		}

		public LastLoginInfo setCityCode(String cityCode) {
			if (null == cityCode) {
				mCityCode = "";
			} else {
				mCityCode = cityCode;
			}
			return this;
		}

		public String getConstellation() {
			return mConstellation;
		}

		public LastLoginInfo setConstellation(String constellation) {
			if (null == constellation) {
				mConstellation = "";
			} else {
				mConstellation = constellation;
			}
			return this;
		}

		public int getUseFunc() {
			return mUseFunc;
		}

		public LastLoginInfo setUseFunc(int useFunc) {
			mUseFunc = useFunc;
			return this;
		}

		/**
		 * Returns null when no pause time is set or when the stored text does not parse as
		 * yyyyMMddHHmmss.
		 */
		public Date getPauseTime() {
			Date result = null;

			if (!TextUtils.isEmpty(mPauseTime)) {
				try {
					SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMddHHmmss");
					result = dtFmt.parse(mPauseTime);
				} catch (Exception e) {
				}
			}
			return result;
		}

		/**
		 * Passing null clears the value. The digit-only format never contains ';', so the field
		 * survives toString and fillFromString.
		 */
		public void setPauseTime(Date time) {
			if (null == time) {
				mPauseTime = "";
			} else {
				SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMddHHmmss");
				mPauseTime = dtFmt.format(time);
			}
		}

		public String getEnAccount() {
			return mEnAccount;
		}

		public LastLoginInfo setEnAccount(String enAccount) {
			if (null == enAccount) {
				mEnAccount = "";
			} else {
				mEnAccount = enAccount;
			}
			return this;
		}

		/**
		 * Despite its name, this decodes Base64 text to an ASCII string. If decoding fails, the
		 * input is returned unchanged, and empty input gives "".
		 */
		@SuppressLint("InlinedApi")
		private String toBase64(String text) {
			String result = "";
			if (!TextUtils.isEmpty(text)) {
				result = text;
				try {
					byte[] byteArray = Base64.decode(text, Base64.NO_WRAP);
					result = new String(byteArray, "ASCII");
				} catch (Exception ex) {
				}
			}
			return result;
		}

		/**
		 * Despite its name, this Base64-encodes the ASCII bytes of the text without line wraps. If
		 * encoding fails, the input is returned unchanged.
		 */
		@SuppressLint("InlinedApi")
		private String fromBase64(String text) {
			String result = "";
			if (!TextUtils.isEmpty(text)) {
				result = text;
				try {
					byte[] byteArray = Base64.encode(text.getBytes("ASCII"), Base64.NO_WRAP);
					result = new String(byteArray, "ASCII");
				} catch (Exception ex) {
				}
			}
			return result;
		}

		/**
		 * Resets every field to its default: empty strings, type 1, user version 1 and use-func 0.
		 */
		public void clear() {
			mAddress = "";
			mPhoneNo  = "";
			mPassword = "";
			mType = 1;

			mUserVer = 1;
			mIdCardNo = "";
			mInternetIp = "";
			mCityCode = "";
			mConstellation = "";
			mUseFunc = 0;
			mPauseTime = "";
			mEnAccount = "";
		}

		/**
		 * Field order:
		 * phone;password;type;userVer;address;cityCode;constellation;useFunc;pauseTime;enAccount.
		 * fillFromString reads the fields back in exactly this order, so the two methods must
		 * change together.
		 */
		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "%s;%s;%d;%d;%s;%s;%s;%d;%s;%s",
					escape(mPhoneNo), escape(mPassword), mType, mUserVer,
					escape(mAddress), escape(mCityCode), escape(mConstellation), mUseFunc,
					escape(mPauseTime), escape(mEnAccount));
		}

		/**
		 * Missing trailing fields keep their current values, so strings written with fewer fields
		 * still load.
		 */
		public void fillFromString(String loginString) {
			// split drops trailing empty strings. For example, "138;pw;1;1;;;;0;;" yields only 8
			// parts, so mPauseTime and mEnAccount keep "".
			String[] values = loginString.split(";");
			if (values.length > 0) mPhoneNo = unescape(values[0]);
			if (values.length > 1) mPassword = unescape(values[1]);
			// A non-numeric value throws NumberFormatException here, which is left to the caller;
			// getLastLogin catches and logs it.
			if (values.length > 2) mType = Integer.valueOf(values[2]);

			if (values.length > 3) mUserVer = Integer.valueOf(values[3]);
			if (values.length > 4) mAddress = unescape(values[4]);
			if (values.length > 5) mCityCode = unescape(values[5]);
			if (values.length > 6) mConstellation = unescape(values[6]);
			if (values.length > 7) mUseFunc = Integer.valueOf(values[7]);
			if (values.length > 8) mPauseTime = unescape(values[8]);
			if (values.length > 9) mEnAccount = unescape(values[9]);
		}

		/** A ';' in a field is stored as "%3B" (and '%' as "%25"), so it can't end the field. */
		private static String escape(String text) {
			return text.replace("%", "%25").replace(";", "%3B");
		}

		/**
		 * Replaces "%3B" before "%25", the reverse of escape. A literal "%3B" is written as
		 * "%253B" and comes back as "%3B" instead of ";".
		 */
		private static String unescape(String text) {
			return text.replace("%3B", ";").replace("%25", "%");
		}
	}

	/**
	 * Returns the config stored for this account. When there is no row or reading fails, it
	 * returns a new config with no per-door counts, so every door reports DEF_COUNT.
	 */
	public static OpenDoorConfig getOpenDoorConfig(Context context, String account) {
		OpenDoorConfig result = new OpenDoorConfig(account);
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.Oncreate();
			Cursor cursor = sqlhelper.select(OPEN_DOOR_CONFIG, account);
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					String value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
					result.fillFromString(value);
				}
			}
			cursor.close();
			sqlhelper.close();
		}
		catch(Exception e) {
			L.e("ShareDataHelper.getOpenDoorConfig", e);
		}
		return result;
	}

	/**
	 * Deletes the account's row, then inserts openDoorConfig.toString() under the same account, so
	 * each account has one stored config.
	 */
	public static boolean saveOpenDoorConfig(Context context, OpenDoorConfig openDoorConfig) {
		boolean result;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(OPEN_DOOR_CONFIG, openDoorConfig.getAccount());
			result = true;
			if (openDoorConfig != null) {
				result = sqlhelper.insert(OPEN_DOOR_CONFIG, openDoorConfig.getAccount(), openDoorConfig.toString());
			}
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e("ShareDataHelper.saveOpenDoorConfig", e);
			result = false;
		}
		return result;
	}

	/**
	 * Per-account open-door settings: how many opens remain for each door, and whether to ask
	 * before opening. It is serialized as account;yyyyMMdd;key=count,...;0|1.
	 */
	public final static class OpenDoorConfig {
		private String mAccount = "";				// 帐号信息
		/**
		 * A door with no entry counts as DEF_COUNT. Keys have the form "SERVERID_doorId", with the
		 * server id in upper case.
		 */
		private Map<String, Integer> mRemainCount = new HashMap<>();		// 各门禁可开门次数 key=服务器ID_门禁ID，value=可开门次数
		private boolean mIsConfirm = false;			// 开门前是否提示

		/**
		 * Static, so the value is shared by every OpenDoorConfig. resetRemainCount changes it for
		 * all instances, not just the one it is called on.
		 */
		private static int DEF_COUNT = 6;					// 默认最大可开门次数
		private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
		/**
		 * Set by fillFromString: true when the stored date is missing or earlier than today.
		 */
		private boolean mIsAheadData;				// 是否过期数据

		public OpenDoorConfig(String account) {
			super();
			mAccount = account;
		}

		public String getAccount() {
			return mAccount;
		}

		public OpenDoorConfig setAccount(String account) {
			if (null == account) {
				mAccount = "";
			} else {
				mAccount = account;
			}
			return this;
		}

		/**
		 * 获取可开门次数
		 * @param serverId
		 * @param doorId
		 * @return
		 */
		public int getRemainCount(String serverId, int doorId) {
			int result;
			// Builds the key from the upper-cased server id; for example, serverId "ab" and doorId
			// 7 give "AB_7", so the lookup ignores the case of the server id.
			String doorKey = String.format("%s_%d", serverId.toUpperCase(), doorId);
			if (mRemainCount.containsKey(doorKey)) {
				result = mRemainCount.get(doorKey);
			} else {
				result = DEF_COUNT;
			}
			return result;
		}

		public boolean isConfirm() {
			return mIsConfirm;
		}

		public OpenDoorConfig setConfirm(boolean confirm) {
			mIsConfirm = confirm;
			return this;
		}

		/**
		 * Lowers the door's remaining count by subCount, stores it and returns it. A door not yet
		 * in the map starts from DEF_COUNT.
		 */
		public int subtractOpenCount(String serverId, int doorId, int subCount) {
			String doorKey = String.format("%s_%d", serverId.toUpperCase(), doorId);
			int updateCount = DEF_COUNT;
			if (mRemainCount.containsKey(doorKey)) {
				updateCount = mRemainCount.get(doorKey);
			}
			// Clamped at zero. With DEF_COUNT 6 and no entry, subCount 2 gives 4, and subCount 10
			// gives 0 rather than -4.
			updateCount -= subCount;
			if (updateCount < 0) {
				updateCount = 0;
			}
			L.i("subtractOpenCount", "updateCount:" + doorKey + "=" + updateCount);
			mRemainCount.put(doorKey, updateCount);
			return  updateCount;
		}

		/**
		 * Sets the shared default and drops every per-door entry, so all doors report numValue
		 * until opens are subtracted again.
		 */
		public void resetRemainCount(int numValue) {
			DEF_COUNT = numValue;
			mRemainCount.clear();
		}

		public boolean isAheadData() {
			return mIsAheadData;
		}

		/**
		 * Always writes today's date, so a config saved today loads with isAheadData false until
		 * the day changes.
		 */
		@Override
		public String toString() {
			String dateText = DATE_FORMAT.format(new Date());
			StringBuilder countText = new StringBuilder();
			for (Map.Entry<String, Integer> itemValue : mRemainCount.entrySet()) {
				if (countText.length() > 0) {
					countText.append(",");
				}
				countText.append(String.format("%s=%d", itemValue.getKey(), itemValue.getValue()));
			}

			L.i("saveData", "saveData:" + countText);
			// An empty map leaves the third field empty, as in "acc;day;;0". fillFromString then
			// finds no "=" pair and loads no counts.
			return String.format("%s;%s;%s;%d", mAccount, dateText, countText, mIsConfirm ? 1 : 0);
		}

		/**
		 * Existing counts are cleared first, so doors missing from the string fall back to
		 * DEF_COUNT. A missing confirm field leaves mIsConfirm unchanged.
		 */
		public void fillFromString(String value) {
			mRemainCount.clear();
			String[] values = value.split(";");
			if (values.length > 0) mAccount = values[0];
			if (values.length > 1) {
				String dateValue = values[1];
				if (TextUtils.isEmpty(dateValue)) {
					mIsAheadData = true;
				} else {
					String curValue = DATE_FORMAT.format(new Date());
					// Fixed-width yyyyMMdd strings sort in the same order as the dates, so a
					// string compare is enough to tell an earlier day.
					mIsAheadData = (dateValue.compareTo(curValue) < 0);
				}
			} else {
				mIsAheadData = true;
			}

			if (values.length > 2) {
				String[] countInfo = values[2].split(",");
				for (String itemValue : countInfo) {
					String[] itemInfo = itemValue.split("=");
					// Entries without an '=' are skipped. A non-numeric count throws out of this
					// method.
					if (itemInfo.length >= 2) {
						String doorKey = itemInfo[0];
						int remainCount = Integer.valueOf(itemInfo[1]);
						L.i("loadData", "loadData:" + doorKey + "=" + remainCount);
						mRemainCount.put(doorKey, remainCount);
					}
				}
			}
			if (values.length > 3) {
				// Only "1" means confirm. Any other number gives false, and a non-number throws.
				mIsConfirm = Integer.valueOf(values[3]) == 1;
			}

		}
	}

	/**
	 * Returns true when the account's OPEN_DOOR_CONFIRM row holds any value other than "0". It
	 * returns false when there is no row or reading fails.
	 */
	public static boolean getOpenDoorConfirm(Context context, String account) {
		boolean result = false;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.Oncreate();
			Cursor cursor = sqlhelper.select(OPEN_DOOR_CONFIRM, account);
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					String value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
					if (null != value && !"0".equals(value)) {
						result = true;
					}
				}
			}
			cursor.close();
			sqlhelper.close();
		}
		catch(Exception e) {
			L.e(TAG, e);
		}
		return result;
	}

	public static boolean setOpenDoorConfirm(Context context, String account, boolean isConfirm) {
		boolean result = false;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(OPEN_DOOR_CONFIRM, account); //押正重复信息
			result = true;
			// When confirmation is turned off, no row is written. The deleted row is enough for
			// getOpenDoorConfirm to return false.
			if (isConfirm) {
				result = sqlhelper.insert(OPEN_DOOR_CONFIRM, account, "1");
			}
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e(TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * Advert: image source, link, display time in seconds (default 3), and the day it was last
	 * shown. It is built from an XML stream or from the text made by toString.
	 */
	public static final class AdvertInfo {
		private String mSource;
		private String mGotoUrl;
		private int mDisplayTime = 3;
		private String mShowDate;
		/**
		 * Static and shared by every instance, and also used to compare today's text in isShowed.
		 */
		private static SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyMMdd");

		/**
		 * Reads goto_url, display_time and an image source sized to the screen from the XML. Any
		 * parse failure is printed and leaves the fields at their defaults, with mDisplayTime 3.
		 */
		public AdvertInfo(InputStream stream, Rect rect) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not expand entity references from the parsed document
			factory.setExpandEntityReferences(false);
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document= builder.parse(stream);
				Element root = document.getDocumentElement();
				if (root != null) {
					mGotoUrl = getElementValue(root, "goto_url");
					String displayText = getElementValue(root, "display_time");
					if (!TextUtils.isEmpty(displayText)) {
						try {
							mDisplayTime = Integer.valueOf(displayText);
						} catch (Exception ex) {
							mDisplayTime = 3;
						}
					} else {
						mDisplayTime = 3;
					}

					int screen;
					int height;
					// Chooses a size bucket from the screen area. For example, 480x854 gives
					// 409920, which is above 480*800 (384000) and not above 720*1280, so the image
					// comes from element "720_1280".
					long area = rect.width() * rect.height();
					if (area <= 240 * 640) {
						screen = 320;
						height = 480;
					} else if (area <= 480 * 800) {
						screen = 480;
						height = 800;
					} else if (area <= 720 * 1280) {
						screen = 720;
						height = 1280;
					} else {
						screen = 1080;
						height = 1920;
					}
					// Missing elements, or elements without a value attribute, give null.
					mSource = getElementValue(root, String.format("%d_%d",screen, height));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Restores an advert from the text written by toString. Null or empty text resets every
		 * field.
		 */
		public AdvertInfo(String value) {
			fill(value);
		}

		public String getSource() {
			return mSource;
		}

		public void setSource(String source) {
			mSource = source;
		}

		public String getGotoUrl() {
			return mGotoUrl;
		}

		public void setGotoUrl(String gotoUrl) {
			mGotoUrl = gotoUrl;
		}

		public int getDisplayTime() {
			return mDisplayTime;
		}

		public void setDisplayTime(int displayTime) {
			mDisplayTime = displayTime;
		}

		/**
		 * True only when the stored show date equals today's date in the same format.
		 */
		public boolean isShowed() {
			boolean result;
			if (TextUtils.isEmpty(mShowDate)) {
				result = false;
			} else {
				String todayText = mDateFmt.format(new Date());
				result = mShowDate.equals(todayText);
			}
			return result;
		}

		public void updateShowDate(Date date) {
			if (null == date) {
				mShowDate = null;
			} else {
				mShowDate = mDateFmt.format(date);
			}
		}

		/**
		 * Invalid JSON is ignored and leaves the fields as they were. A missing "showdate" keeps
		 * the current mShowDate.
		 */
		public void fill(String value) {
			if (TextUtils.isEmpty(value)) {
				mSource = null;
				mGotoUrl = null;
				mDisplayTime = 3;
				mShowDate = null;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(value);
					if (jsonObj != null) {
						mSource = jsonObj.optString("image");
						mGotoUrl = jsonObj.optString("url");
						mDisplayTime = jsonObj.optInt("display", 3);
						mShowDate = jsonObj.optString("showdate", mShowDate);
					}
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Writes keys image, url, display and showdate, the ones fill reads. The value is quoted
		 * with single quotes and is not escaped.
		 */
		@Override
		public String toString() {
			String result = "{image='" + (mSource == null ? "" : mSource) + "', url='" + (mGotoUrl == null ? "" : mGotoUrl) + "', display=" + mDisplayTime
					+ ", showdate='" + (mShowDate == null ? "" : mShowDate) + "'}";
			return result;
		}

		/**
		 * Returns the "value" attribute of the first element with this tag name anywhere under
		 * root, or null when there is none.
		 */
		private String getElementValue(Element root, String name) {
			String result = null;
			NodeList childList = root.getElementsByTagName(name);
			if (childList.getLength() > 0) {
				Element childElement = (Element) childList.item(0);
				if (childElement.hasAttribute("value")) {
					result = childElement.getAttribute("value");
				}
			}
			return result;
		}
	}

	/**
	 * Always returns an AdvertInfo. When there is no row or reading fails, the value is null and
	 * every field has its default.
	 */
	public static AdvertInfo getAdvertInfo(Context context) {
		String value = null;
		SqlHelper sqlhelper = null;
		try {
			sqlhelper = new SqlHelper(context);
			sqlhelper.Oncreate();
			Cursor cursor = sqlhelper.select(ADVERT_INFO);
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
				}
			}
			cursor.close();
			sqlhelper.close();
		}
		catch(Exception e) {
			L.e(TAG, e);
			if (sqlhelper != null) {
				sqlhelper.close();
			}
		}
		return new AdvertInfo(value);
	}

	/**
	 * Replaces the single ADVERT_INFO row with advertInfo.toString(), which getAdvertInfo reads
	 * back through AdvertInfo(String).
	 */
	public static boolean setAdvertInfo(Context context, AdvertInfo advertInfo) {
		boolean result;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(ADVERT_INFO); //押正重复信息
			result = sqlhelper.insert(ADVERT_INFO, advertInfo.toString());
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e(TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * True when no LAST_BOOT_TIME row exists, and also when the query throws, because result
	 * starts as true.
	 */
	public static boolean isFirstBoot(Context context) {
		boolean result = true;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.Oncreate();
			Cursor cursor = sqlhelper.select(LAST_BOOT_TIME);
			int count = cursor.getCount();
			if (count > 0) {
				result = false;
			}
			cursor.close();
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e(TAG, e);
		}
		return result;
	}

	/**
	 * Stores the current time as "yyyy-MM-dd HH:mm:ss". Only the presence of the row is read by
	 * isFirstBoot.
	 */
	public static boolean saveLastBootTime(Context context) {
		boolean result;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(LAST_BOOT_TIME); //押正重复信息
			SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			result = sqlhelper.insert(LAST_BOOT_TIME, dateFmt.format(new Date()));
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e(TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * Reads the account's JSON array, building one BuildFeeStatistics from each object element and
	 * skipping elements that are not objects. A parse error ends the read, logs it and returns the
	 * items built so far.
	 */
	public static List<BuildFeeStatistics> getFeeStatistics(Context context, String account) {
		List<BuildFeeStatistics> result = new ArrayList<>();
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.Oncreate();
			Cursor cursor = sqlhelper.select(FEE_STATISTICS, account);
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					String value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
					JSONArray jsonArray = new JSONArray(value);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.optJSONObject(i);
						if (jsonObj != null) {
							BuildFeeStatistics val = new BuildFeeStatistics(jsonObj);
							result.add(val);
						}
					}
				}
			}
			cursor.close();
			sqlhelper.close();
		}
		catch(Exception e) {
			L.e("getFeeStatistics", e);
		}
		return result;
	}

	/**
	 * With a null or empty list, the row is only deleted and the method returns true, so the next
	 * read gives an empty list.
	 */
	public static boolean saveFeeStatistics(Context context, String account, List<BuildFeeStatistics> list) {
		boolean result;
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(FEE_STATISTICS, account);
			result = true;
			if (list != null && list.size() > 0) {
				JSONArray json = new JSONArray();
				for (BuildFeeStatistics item : list) {
					json.put(item.toJsonObject());
				}
				result = sqlhelper.insert(FEE_STATISTICS, account, json.toString());
			}
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e("saveFeeStatistics", e);
			result = false;
		}
		return result;
	}

	/**
	 * 查取内存中的收藏帐号信息下标
	 * @param context   上下文
	 * @param updateAccount  需要判断收藏的帐号信息
	 * @param doorInfo 需要判断是否已收藏的帐号信息
	 * @return
	 */
	private static int indexOfCollectDoor(Context context, String updateAccount, String doorInfo) {
		// Reloads the cache when it has not been loaded yet or the account has changed. After
		// that, lookups for the same account do not touch the database.
		if (mCollectDoor == null || !TextUtils.equals(mCollectAccount, updateAccount)) {
			mCollectDoor = new ArrayList<>();
			SqlHelper sqlhelper = new SqlHelper(context);
			Cursor cursor = sqlhelper.select(DOOR_DATA, updateAccount);
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					String value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
					// The stored text ends with ';'. split drops the trailing empty part, so
					// "A;B;" loads as two keys.
					String[] valueList = value.split(";");
					mCollectDoor.addAll(Arrays.asList(valueList));
				}
			}
			cursor.close();
			sqlhelper.close();
			mCollectAccount = updateAccount;
		}

		// Linear search for an exact match; returns the first index, or -1 when the key is absent.
		int result = -1;
		for (int i = 0; i < mCollectDoor.size(); i++) {
			String value = mCollectDoor.get(i);
			if (value.equals(doorInfo)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Rewrites the account's DOOR_DATA row from the cache. mCollectDoor must be non-null, so
	 * callers load or check it first.
	 */
	private static boolean saveCollect(Context context, String updateAccount) {
		String accountInfos = "";
		// Every key is followed by ';', matching the split in indexOfCollectDoor.
		for (String collect : mCollectDoor) {
			accountInfos += collect + ";";
		}
		SqlHelper sqlhelper = new SqlHelper(context);
		sqlhelper.delete(DOOR_DATA, updateAccount); //押正重复信息

		boolean result = sqlhelper.insert(DOOR_DATA, updateAccount, accountInfos);
		sqlhelper.close();
		return result;
	}

	/**
	 * Returns false when the key is absent and also when loading the favourites throws.
	 */
	public static boolean containsCollect(Context context, String updateAccount, String doorKey) {
		boolean result = false;
		try {
			int index = indexOfCollectDoor(context, updateAccount, doorKey);
			if (index >= 0) {
				result = true;
			}
		}
		catch(Exception e) {
			L.e(TAG, e);
		}
		return result;
	}

	/**
	 * Adds doorKey to the account's favourites and saves the list. Errors are only logged.
	 */
	public static void addCollect(Context context, String updateAccount, String doorKey) {
		try {
			int index = indexOfCollectDoor(context, updateAccount, doorKey);
			// A key that is already present is replaced with an equal string, so adding twice
			// leaves one entry.
			if (index >= 0) {
				mCollectDoor.set(index, doorKey);
			} else {
				mCollectDoor.add(doorKey);
			}
			saveCollect(context, updateAccount);
		}
		catch(Exception e) {
			L.e(TAG, e);
		}
	}

	/**
	 * Removes the key when present. The list is saved even when nothing was removed.
	 */
	public static void removeCollect(Context context, String updateAccount, String doorKey) {
		try {
			int index = indexOfCollectDoor(context, updateAccount, doorKey);
			if (index >= 0) {
				mCollectDoor.remove(index);
			}
			saveCollect(context, updateAccount);
		}
		catch(Exception e) {
			L.e(TAG, e);
		}
	}

	/**
	 * Empties the cached favourites and saves them under updateAccount.
	 */
	public static void clearCollect(Context context, String updateAccount) {
		// When no favourites have been loaded since the process started, nothing is cleared or
		// written.
		if (mCollectDoor != null) {
			mCollectDoor.clear();
			try {
				saveCollect(context, updateAccount);
			}
			catch(Exception e) {
				L.e(TAG, e);
			}
		}
	}

	/**
	 * Parses the account's stored door list into DoorItem objects. Empty entries are skipped, and
	 * an entry whose DoorItem constructor throws is logged and left out, so one bad entry does not
	 * lose the rest.
	 */
	public static List<DoorItem> readBufferDoorItem(Context context, String updateAccount) {
		List<DoorItem> result = new ArrayList<>();
		try {
			SqlHelper sqlhelper = new SqlHelper(context);
			Cursor cursor = sqlhelper.select(ALLDOORINFO_DATA, updateAccount);
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					String value = cursor.getString(cursor.getColumnIndex("renteria_Data"));
					// Entries are separated by ';', and each entry is the text produced by
					// DoorItem.toBase64() in saveBufferDoorItem.
					String[] valueList = value.split(";");
					for (String val : valueList) {
						if (!TextUtils.isEmpty(val)) {
							try {
								DoorItem itemVal = new DoorItem(val);
								result.add(itemVal);
							} catch (Exception ex) {
								L.e(TAG, ex);
							}
						}
					}
				}
			}
			cursor.close();
			sqlhelper.close();
		}
		catch(Exception e) {
			L.e(TAG, e);
		}
		return result;
	}

	/**
	 * Replaces the account's door list with the given items. An empty collection stores an empty
	 * string, which reads back as no items.
	 */
	public static boolean saveBufferDoorItem(Context context, String updateAccount, Collection<DoorItem> doorItemList) {
		boolean result;
		try {
			String value = "";
			for (DoorItem item : doorItemList) {
				// Each entry is ended by ';', so the read side can split on ';' and skip the empty
				// trailing part.
				value += item.toBase64() + ";";
			}
			SqlHelper sqlhelper = new SqlHelper(context);
			sqlhelper.delete(ALLDOORINFO_DATA, updateAccount); //押正重复信息
			result = sqlhelper.insert(ALLDOORINFO_DATA, updateAccount, value);
			sqlhelper.close();
		}
		catch (Exception e) {
			L.e(TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * Empties the cached favourites and deletes the stored login, plus this account's favourites
	 * and door list. The open-door settings, advert, boot time and fee statistics are kept.
	 */
	public static void clearAll(Context context, String updateAccount) {
		if (mCollectDoor != null) {
			mCollectDoor.clear();
		}
		SqlHelper sqlhelper = new SqlHelper(context);
		sqlhelper.delete(USER_DATA); //押正重复信息
		sqlhelper.delete(DOOR_DATA, updateAccount); //押正重复信息
		sqlhelper.delete(ALLDOORINFO_DATA, updateAccount); //押正重复信息
		sqlhelper.close();
	}
}
