/*
 * Cleans, checks, reads and formats ID card numbers; all methods are static and keep no state.
 * parseIdCardNoToUpperCase normalises input for formatIdCardNo. verify combines a pattern check,
 * getBirthday's strict date parse and the weighted checksum, and getSex reads the digit at index
 * 16.
 */
package com.renteria.unit;

import com.renteria.communication.message.AccountDetailInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18位居民身份证号辅助类：6位地址码、8位出生日期、3位顺序码（末位奇数为男）、1位校验码（ISO 7064 MOD 11-2）。
 * 显示格式为 6-8-4 分组，如 "110105 19491001 0011"
 */
public class IdCardNoHelper {

    /**
     * WEIGHTS[i] equals 2^(17-i) mod 11 for each of the first 17 digits. CHECK_CODES maps sum % 11
     * to the expected last character.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 过滤掉所有空白字符，并将所有英文字符转为大写
     */
    public static String parseIdCardNoToUpperCase(CharSequence text) {
        if (text == null) {
            return "";
        }
        // \s matches ASCII whitespace only, so a full-width space stays. Locale.US keeps
        // upper-casing independent of the device language.
        return text.toString().replaceAll("\\s", "").toUpperCase(Locale.US);
    }

    /**
     * 校验18位身份证号：前17位为数字，出生日期有效，末位与校验码相符
     */
    public static boolean verify(String idCardNo) {
        // A lower-case x is accepted in the last place and upper-cased for the comparison below.
        if (idCardNo == null || !idCardNo.matches("^\\d{17}[0-9Xx]$") || getBirthday(idCardNo) == null) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // For example, a sum of 100 gives 100 % 11 = 1, so the last character must be '0'.
            sum += (idCardNo.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(idCardNo.charAt(17)) == CHECK_CODES[sum % 11];
    }

    /**
     * 第7至14位的出生日期，无效时为null
     */
    public static Date getBirthday(String idCardNo) {
        if (idCardNo == null || idCardNo.length() < 14) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects dates such as 19490230 instead of rolling them into March.
        format.setLenient(false);
        try {
            // Only indexes 6 to 13 are read, so any text of 14 or more characters with a valid
            // date there yields a birthday.
            return format.parse(idCardNo.substring(6, 14));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 第17位奇数为男，偶数为女，无法判断时为未知
     */
    public static int getSex(String idCardNo) {
        if (idCardNo == null || idCardNo.length() < 17 || !Character.isDigit(idCardNo.charAt(16))) {
            return AccountDetailInfo.SEX_UNKNOWN;
        }
        // Index 16 is the last digit of the sequence code, so 1 there gives male and 2 gives
        // female.
        return (idCardNo.charAt(16) - '0') % 2 == 1 ? AccountDetailInfo.SEX_MALE : AccountDetailInfo.SEX_FEMALE;
    }

    public static String formatIdCardNo(String idCardNo) {
        return formatIdCardNo(idCardNo, false);
    }

    /**
     * 按 6-8-4 分组，不完整的号码也按已有的位数分组
     * @param hideBirthday 为true时出生日期显示为*
     */
    public static String formatIdCardNo(String idCardNo, boolean hideBirthday) {
        String no = parseIdCardNoToUpperCase(idCardNo);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < no.length(); i++) {
            // Spaces go before indexes 6 and 14, so "11010519491001" becomes "110105 19491001"
            // while it is still being typed.
            if (i == 6 || i == 14) {
                sb.append(' ');
            }
            // With hideBirthday, the 8 date digits become *, as in "110105 ******** 0011".
            sb.append(hideBirthday && i >= 6 && i < 14 ? '*' : no.charAt(i));
        }
        return sb.toString();
    }
}
