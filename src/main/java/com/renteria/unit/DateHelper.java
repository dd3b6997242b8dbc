/*
 * Formats and parses dates with a new default-locale SimpleDateFormat per call, so no formatter is
 * shared between threads. Three methods format a given date or the current instant with a caller
 * pattern; the two parsers read fixed patterns and fall back to one fixed instant on failure;
 * getMonth turns a millisecond string into a month.
 */
package com.renteria.unit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

	/**
	 * 格式化日期
	 *
	 * @param tiemFormat
	 * 日期类型
	 * @param time
	 * 日期
	 * @return 日期
	 */

	public static String formatDate(String tiemFormat, Date time) {
		// A null date gives an empty string, not null.
		if (time == null) {
			return "";
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(tiemFormat, Locale.getDefault());
		return simpleDateFormat.format(time);
	}


	/**
	 * 获取日期
	 *
	 * @param tiemFormat
	 * 日期类型
	 * @return 日期
	 */
	public static String getNowDate(String tiemFormat) {
		Date nowDate = new Date();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(tiemFormat, Locale.getDefault());
		return simpleDateFormat.format(nowDate);
	}


	/**
	 * 获取现在的时间
	 *
	 * @return 时间
	 */
	public static String getNowTime(String tiemFormat) {
		Date nowDate = new Date();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(tiemFormat, Locale.getDefault());

		return simpleDateFormat.format(nowDate);
	}



	/**
	 * "yyyy-MM-dd HH:mm:ss.SSS"
	 */
	public static Date parseServerTimeToDate(String serverTime){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		// When serverTime is null or does not match, parse throws and this fixed fallback instant
		// is returned instead.
		long millionSeconds = 1493382273000L;
		try {
			millionSeconds = sdf.parse(serverTime).getTime();
		} catch (Exception e) {
			e.printStackTrace();
			L.e("parseServerTimeToDate", e);
		}
		return new Date(millionSeconds);
	}

	/**
	 * "yyyy-MM-dd'T'HH:mm:ssZ"
	 */
	public static Date parseDatabaseTimeToDate(String databaseTime){
		// Z expects a numeric offset such as +0800.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		long millionSeconds = 1493382273000L;
		try {
			millionSeconds = sdf.parse(databaseTime).getTime();
		} catch (Exception e) {
			e.printStackTrace();
			L.e("parseServerTimeToDate", e);
		}
		return new Date(millionSeconds);
	}

	/**
	 * 根据毫秒得到月份
	 **/
	public static int getMonth(String milli) {
		int month = 0;
		try {
			long timeMilli = Long.parseLong(milli);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeMilli);
			// Calendar.MONTH counts from 0, hence the +1; an unparseable string returns 0.
			int m = calendar.get(Calendar.MONTH);
			month = m + 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return month;
	}

}
