/*
 * Saves and reads the chosen build id as an int in a private SharedPreferences file; apply()
 * writes in the background and reports no result.
 */
package com.renteria.unit;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    private static final String SP_NAME = "spName";

    public static void setChosenBuildId(Context context, int ChosenBuildId) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("ChosenBuildId",ChosenBuildId);
        edit.apply();
    }

    public static int getChosenBuildId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no id has been saved yet.
        return sp.getInt("ChosenBuildId", 0);
    }
}
