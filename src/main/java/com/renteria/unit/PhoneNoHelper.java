/*
 * Cleans, checks, groups and masks phone numbers. Each formatting method first strips spaces and
 * hyphens through parsePhoneNo, so these methods accept input that is already grouped.
 */
package com.renteria.unit;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

/**
 * 手机号辅助类。显示格式为 3-4-4 分组，如 "138 0013 8000"
 */
public class PhoneNoHelper {

    /**
     * Eleven digits, starting with 1 and then a digit from 3 to 9.
     */
    private static final Pattern MOBILE_NO = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 去掉输入中的空白字符和连字符
     */
    public static String parsePhoneNo(CharSequence text) {
        if (text == null) {
            return "";
        }
        return text.toString().replaceAll("[\\s-]", "");
    }

    /**
     * 是否为11位的中国大陆手机号
     */
    public static boolean IsValidMobileNo(String phoneNo) {
        return phoneNo != null && MOBILE_NO.matcher(phoneNo).matches();
    }

    /**
     * 按 3-4-4 分组，不完整的号码也按已有的位数分组
     */
    public static String formatPhoneNo(String phoneNo) {
        String no = parsePhoneNo(phoneNo);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < no.length(); i++) {
            // Spaces go before the 4th and 8th digits, so "13800" gives "138 00".
            if (i == 3 || i == 7) {
                sb.append(' ');
            }
            sb.append(no.charAt(i));
        }
        return sb.toString();
    }

    /**
     * 本机SIM卡的手机号（去掉国家码86），取不到时为null
     */
    public static String getCurrentMobileNo(Context context) {
        String phoneNo = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNo = tm.getLine1Number();
        } catch (SecurityException e) {
            L.e("PhoneNoHelper.getCurrentMobileNo", e);
        }
        if (phoneNo == null) {
            return null;
        }
        phoneNo = phoneNo.replaceAll("\\D", "");
        // "+86 138 0013 8000" becomes "8613800138000", which has 13 digits and loses the 86.
        if (phoneNo.length() == 13 && phoneNo.startsWith("86")) {
            phoneNo = phoneNo.substring(2);
        }
        return phoneNo;
    }

    /**
     * 隐藏手机号中间四位，如 "138****8000"
     */
    public static String phoneNoAddStar(String phoneNo) {
        String no = parsePhoneNo(phoneNo);
        // Shorter input is returned unmasked; longer input keeps everything from the 8th digit on.
        if (no.length() < 11) {
            return no;
        }
        return no.substring(0, 3) + "****" + no.substring(7);
    }
}
