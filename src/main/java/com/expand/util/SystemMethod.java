package com.expand.util;

import android.content.Context;
import android.content.Intent;

public class SystemMethod
{
    /**
     * The line of the caller.
     */
    public static int getLineNumber()
    {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /**
     * The line where the throwable was made, or -1 when it has no stack.
     */
    public static int getLineNumber(Throwable e)
    {
        StackTraceElement[] stack = e.getStackTrace();
        return stack.length == 0 ? -1 : stack[0].getLineNumber();
    }

    public static int dp2px(Context context, float dp)
    {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp)
    {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Starts the app's launch activity anew.
     */
    public static void restart(Context context)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
