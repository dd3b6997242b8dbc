/*
 * Wraps text in HTML tags for bold, colored, white, underlined or title-styled display; the text
 * is inserted without escaping, so any markup it holds stays markup.
 */
package com.renteria.unit;

public class HtmlHelper {
    public static String getStressTip(CharSequence text) { return String.format("<b><font color=#000000>%s</font></b>", text); }
    public static String getStressTip(int number) { return String.format("<b><font color=#000000>%d</font></b>", number); }
    public static String getWhiteTip(CharSequence text) { return String.format("<font color=#FFFFFF>%s</font>", text); }
    public static String getDialogTitle(String title) { return String.format("<font color='#0069BA' size='30' align='center'>%s</font>", title); }
    public static String getHyperLinkTip(CharSequence text) { return String.format("<u><font color=#0069BA>%s</font></u>", text); }
    /**
     * The color is inserted as given, for example "#FF0000".
     */
    public static String getColorText(String color, CharSequence text) { return String.format("<font color=%s>%s</font>", color, text); }
}
