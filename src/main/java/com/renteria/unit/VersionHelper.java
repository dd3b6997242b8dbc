/*
 * Reads the installed app's version name through a Context that is handed in once by
 * initializtion, and converts dotted version strings to packed integers and back so they can be
 * compared. getVersion must be called after initializtion because it uses mContext; versionToInt()
 * and isDebugVersion wrap it and fall back to 0 and true when it throws.
 */
package com.renteria.unit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;

public class VersionHelper {

    private static Context mContext;

    public static void initializtion(Context context) {
        mContext = context;
    }

    public static String getVersion()
    {
        PackageManager packageManager = mContext.getPackageManager();
        // This fallback text is returned unchanged when the package lookup fails.
        String version = "未知版本";
        try {
            PackageInfo info = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName;
        }
        catch (Exception ex)
        {
        }
        return version;
    }

    public static int versionToInt(String strVer) {

        int index = strVer.indexOf('/');
        String[] vers;
        if (index >= 0) {
            vers = strVer.substring(0, index).split("\\.");
        } else {
            vers = strVer.split("\\.");
        }

        if (vers.length == 4)
            return ((Integer.valueOf(vers[0]) << 24) | (Integer.valueOf(vers[1]) << 16) | (Integer.valueOf(vers[2]) << 8) | (Integer.valueOf(vers[3])));
        return ((Integer.valueOf(vers[0]) << 24) | (Integer.valueOf(vers[1]) << 16) | (Integer.valueOf(vers[2])));
    }

    public static int versionToInt() {
        int version = 0;
        try {
            version = versionToInt(getVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Reverses the three-part packing: 0x01020003 gives 1.2.3.
     */
    public static String intToVersion(int versionCode) {
        ByteBuffer buff = SerializeHelper.createBuffer(4);
        buff.putInt(versionCode);

        int ver1 = (versionCode >> 24) & 0xFF;
        int ver2 = (versionCode >> 16) & 0xFF;
        int ver3 = versionCode & 0xFFFF;

        return String.format("%d.%d.%d", ver1, ver2, ver3);
    }

    /**
     * Defaults to true, so an exception from getVersion marks the build as debug; otherwise the
     * build counts as debug only when the version name contains /D.
     */
    public static boolean isDebugVersion() {
        boolean isDebug = true;
        try {
            isDebug = getVersion().contains("/D");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDebug;
    }
}
