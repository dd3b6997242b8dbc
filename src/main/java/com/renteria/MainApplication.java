/*
 * Application subclass whose onCreate stores the application context for static use, starts
 * MessageService, installs a default uncaught-exception handler that saves an error log, sets up
 * log folders and helpers in a fixed order, then sends the boot log and history use log on a
 * background thread. restart relaunches the app's launch activity from any context.
 */
package com.renteria;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import com.expand.util.SDCardUtils;
import com.renteria.communication.ConnectHelper;
import com.renteria.oss.PublicOss;
import com.renteria.service.MessageService;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.UpdateHelper;
import com.renteria.unit.UseLogHelper;
import com.renteria.unit.VersionHelper;

import java.util.Date;

public class MainApplication extends Application
{
    private static Context mContext;

    public static Context getContext()
    {
        return mContext;
    }

    public static String getResString(int resId)
    {
        // Returns an empty string rather than failing when called before onCreate has stored the
        // context.
        return mContext == null ? "" : mContext.getString(resId);
    }

    public static final void restart(Context context)
    {
        PackageManager pagManager = context.getPackageManager();
        Intent intent = pagManager.getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is required because the given context need not be an activity; CLEAR_TOP
        // removes activities above the launch activity if it is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        System.gc();
    }
       
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first so getContext and getResString work for everything below, including the helper
        // set-up.
        mContext = getApplicationContext();

        mContext.startService(new Intent(mContext, MessageService.class));

        // Passes on to any earlier default handler. The error log is saved synchronously before the
        // exception is logged.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    String errMsg = L.getMessage(ex);
                    String errStack = L.getStackTrace(ex);
                    UseLogHelper.syncSaveErrorLog("UncaughtExceptionHandler", errMsg, errStack);
                    L.e("UncaughtExceptionHandler", ex);
                } finally {
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            }
        });

        // Runs before the switch-tip load and the background thread, so the log folders and
        // helpers are set before those steps.
        initializtion(mContext);

        try
        {
            String localDir = SDCardUtils.formatFilePath(mContext, "data");
            UpdateHelper.loadLocalSwitchTip(localDir);
        }
        catch(Exception e)
        {
            L.e("getSwitchTipLocalPath", e);
        }

        // Each upload has its own try, so a failure in the boot log does not skip the history use
        // log, and neither one holds up onCreate.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    PublicOss.sendBootLog();
                } catch (Exception e)
                {
                    L.e("MainApplication.sendBootLog", e);
                }

                try
                {
                    UseLogHelper.updateHistoryUseLog();
                } catch (Exception e)
                {
                    L.e("MainApplication.updateHistoryUseLog", e);
                }
            }
        }).start();
    }

    private void initializtion(Context context)
    {
        // The yyyy-MM-dd format gives one log subfolder per day.
        CharSequence curDate = DateFormat.format("yyyy-MM-dd", new Date());

        // Folder set-up errors are swallowed so the remaining helpers are still initialised.
        try
        {
            L.setLogDir(SDCardUtils.formatDirPath(context, "log", curDate));
            UseLogHelper.setLogDir(SDCardUtils.formatDirPath(context, "UseLog"));
        }
        catch(Exception e) { }

        VersionHelper.initializtion(context);
        // Read only after VersionHelper.initializtion has run; debug sets isPrint true and
        // saveLevel 5 on L, release sets false and 2.
        boolean isDebug = VersionHelper.isDebugVersion();
        if(isDebug)
        {
            L.isPrint = true;
            L.saveLevel = 5;
        }
        else
        {
            L.isPrint = false;
            L.saveLevel = 2;
        }

        MetaDataHelper.initializtion(context);

        LoginHelper.initialization(context);

        BitmapLoader.initializtion(context);
        
        ConnectHelper.initializtion();
        
        // Done after MetaDataHelper and LoginHelper are both initialised, since it moves the
        // address from one to the other; debug versions only.
        if(VersionHelper.isDebugVersion())
        {
            MetaDataHelper.setAddress(LoginHelper.getAddress());
        }
        
        BitmapLoader.deleteCache();
   }
}
