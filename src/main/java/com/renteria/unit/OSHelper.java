/*
 * Checks for and creates a home-screen shortcut that launches this app, matched and labelled by
 * the app's name. hasShortCut reads the favorites table of several launcher content providers, and
 * addShortcut broadcasts the launcher's install-shortcut action.
 */
package com.renteria.unit;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * 桌面快捷方式辅助类（launcher 的 INSTALL_SHORTCUT 广播与 favorites 表）
 */
public class OSHelper {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String[] LAUNCHER_AUTHORITIES = {
            "com.android.launcher.settings", "com.android.launcher2.settings", "com.android.launcher3.settings"};

    private static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 桌面上是否已有本应用名称的快捷方式
     */
    public static boolean hasShortCut(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String title = getAppName(context);
        for (String authority : LAUNCHER_AUTHORITIES) {
            Uri uri = Uri.parse(String.format("content://%s/favorites?notify=true", authority));
            // A null cursor, as when that launcher's provider is absent or refuses the query,
            // moves on to the next authority; the first authority with any matching title row
            // answers true.
            Cursor cursor = resolver.query(uri, new String[]{"title"}, "title=?", new String[]{title}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        return true;
                    }
                } finally {
                    // Runs on the early return too, so each opened cursor is closed.
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * 在桌面上创建启动本应用的快捷方式
     */
    public static void addShortcut(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getAppName(context));
        // Asks the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        // The icon is the application's own icon resource.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, appInfo.icon));
        context.sendBroadcast(shortcut);
    }
}
