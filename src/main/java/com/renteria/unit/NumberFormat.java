/*
 * Spells a whole number in Chinese numerals. It splits the number into four-digit sections, which
 * sectionToChinese spells and SECTION_UNITS names, and inserts 零 wherever zeros fall between
 * spelled digits.
 */
package com.renteria.unit;

/**
 * 数字格式化
 */
public class NumberFormat {

    private static final char[] DIGITS = {'零', '一', '二', '三', '四', '五', '六', '七', '八', '九'};
    private static final String[] UNITS = {"", "十", "百", "千"};
    private static final String[] SECTION_UNITS = {"", "万", "亿", "万亿", "亿亿"};

    /**
     * 整数转为小写中文数字，如 "10" 为 "一十"，"105" 为 "一百零五"，"20003" 为 "二万零三"
     */
    public static String toChineseCharI(String value) {
        // A negative value gives an empty string, since no section is counted; text that is not a
        // long throws NumberFormatException.
        long number = Long.parseLong(value.trim());
        if (number == 0) {
            return String.valueOf(DIGITS[0]);
        }

        StringBuilder sb = new StringBuilder();
        // Four-digit sections from the highest down; a gap of zeros before a section gives one 零.
        int sectionCount = 0;
        for (long n = number; n > 0; n /= 10000) {
            sectionCount++;
        }
        boolean zero = false;
        for (int i = sectionCount - 1; i >= 0; i--) {
            int section = (int) (number / pow10000(i) % 10000);
            if (section == 0) {
                zero = true;
                continue;
            }
            // A lower section under 1000 has leading zeros, so 10500 becomes 一万, then 零, then 五百.
            if (zero || (i < sectionCount - 1 && section < 1000)) {
                sb.append(DIGITS[0]);
            }
            sb.append(sectionToChinese(section)).append(SECTION_UNITS[i]);
            zero = false;
        }
        return sb.toString();
    }

    /**
     * Returns 10000 to the power n; n is at most 4 for a long, and 10000^4 still fits.
     */
    private static long pow10000(int n) {
        long value = 1;
        for (int i = 0; i < n; i++) {
            value *= 10000;
        }
        return value;
    }

    private static String sectionToChinese(int section) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int pos = 3; pos >= 0; pos--) {
            int digit = section / (int) Math.pow(10, pos) % 10;
            if (digit == 0) {
                // Only a zero after a spelled digit counts, and trailing zeros add nothing: 1050
                // gives 一千零五十.
                zero = sb.length() > 0;
            } else {
                if (zero) {
                    sb.append(DIGITS[0]);
                    zero = false;
                }
                sb.append(DIGITS[digit]).append(UNITS[pos]);
            }
        }
        return sb.toString();
    }
}
