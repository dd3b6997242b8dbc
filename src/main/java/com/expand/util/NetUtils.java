package com.expand.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class NetUtils
{
    /**
     * Opens the system's network settings for a result.
     */
    public static void openSetting(Activity activity, int requestCode)
    {
        activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
    }
}
