package com.renteria.unit;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The update server's Config.xml (UTF-8):
 * <pre>
 * &lt;config&gt;
 *     &lt;version&gt;3.0.1&lt;/version&gt;          newest version (a.b.c)
 *     &lt;minVersion&gt;3.0.0&lt;/minVersion&gt;    oldest version that may still log in
 *     &lt;updateDesc&gt;...&lt;/updateDesc&gt;      what the update brings, may be empty
 *     &lt;maintenance&gt;false&lt;/maintenance&gt;  true while the system is under maintenance
 *     &lt;startTime&gt;2026-01-01 02:00:00&lt;/startTime&gt;  maintenance window, yyyy-MM-dd HH:mm:ss
 *     &lt;endTime&gt;2026-01-01 04:00:00&lt;/endTime&gt;
 * &lt;/config&gt;
 * </pre>
 * Missing elements give 0, "", false and null.
 */
public class UpdateInfo {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private int mVersion;
    private int mMinVersion;
    private String mUpdateDesc;
    private boolean mMaintenance;
    private Date mStartTime;
    private Date mEndTime;

    public UpdateInfo(InputStream stream) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        Element root = doc.getDocumentElement();

        String version = getText(root, "version");
        String minVersion = getText(root, "minVersion");
        mVersion = version.isEmpty() ? 0 : VersionHelper.versionToInt(version);
        mMinVersion = minVersion.isEmpty() ? 0 : VersionHelper.versionToInt(minVersion);
        mUpdateDesc = getText(root, "updateDesc");
        mMaintenance = Boolean.parseBoolean(getText(root, "maintenance"));
        mStartTime = parseDate(getText(root, "startTime"));
        mEndTime = parseDate(getText(root, "endTime"));
    }

    private static String getText(Element root, String name) {
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static Date parseDate(String text) throws ParseException {
        return text.isEmpty() ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
    }

    public int getVersion() {
        return mVersion;
    }

    public int getMinVersion() {
        return mMinVersion;
    }

    public String getUpdateDesc() {
        return mUpdateDesc;
    }

    public boolean isMaintenance() {
        return mMaintenance;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }
}
