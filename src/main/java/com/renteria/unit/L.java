/*
 * Writes the app's log messages to logcat and, for the more severe levels, appends them to one
 * file per level. Each public level method formats its message and passes it to log with both the
 * logcat priority and the numeric level. log prints when isPrint is set, then saves only if a
 * directory has been set and the level is within saveLevel. The static fields are shared by every
 * caller, so changing them affects all later messages.
 */
package com.renteria.unit;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Levels run from 1 (error) to 5 (verbose); a message whose level is at most
 * saveLevel is appended to the level's file under the log directory, and isPrint also prints it.
 */
public class L
{
    public static boolean isPrint = true;
    /**
     * With the default 2, error and warn messages are saved, while info, debug and verbose are
     * only printed.
     */
    public static int saveLevel = 2;
    /**
     * Stays null until setLogDir is called, and while it is null nothing is written to file.
     */
    private static String mLogDir;
    /**
     * Indexed by level, so index 0 is unused; level 1 writes error.log and level 2 writes
     * warn.log.
     */
    private static final String[] LEVEL_NAMES = { "", "error", "warn", "info", "debug", "verbose" };

    private L()
    {
    }

    public static void setLogDir(String logDir)
    {
        mLogDir = logDir;
    }

    public static void e(String tag, Throwable ex)
    {
        log(Log.ERROR, 1, tag, getMessage(ex) + "\n" + getStackTrace(ex));
    }

    public static void e(String tag, String format, Object... args)
    {
        log(Log.ERROR, 1, tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args)
    {
        log(Log.WARN, 2, tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args)
    {
        log(Log.INFO, 3, tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args)
    {
        log(Log.DEBUG, 4, tag, format(format, args));
    }

    public static void v(String tag, String format, Object... args)
    {
        log(Log.VERBOSE, 5, tag, format(format, args));
    }

    /**
     * The throwable's message, or its class name when it has none.
     */
    public static String getMessage(Throwable ex)
    {
        String message = ex.getMessage();
        return message == null || message.isEmpty() ? ex.getClass().getName() : message;
    }

    public static String getStackTrace(Throwable ex)
    {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String format(String format, Object... args)
    {
        // With no arguments the text is taken as it is, so a '%' in it is not read as a format
        // sign and a null format becomes "null".
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    private static void log(int priority, int level, String tag, String message)
    {
        if (isPrint)
            Log.println(priority, tag, message);
        if (level > saveLevel || mLogDir == null)
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (L.class)
        {
            // The file is opened in append mode and closed after each line; the lock keeps lines
            // from threads in this process from interleaving in the same file.
            try (FileWriter writer = new FileWriter(new File(mLogDir, LEVEL_NAMES[level] + ".log"), true))
            {
                writer.write(String.format("%s\t%s\t%s\n", time, tag, message));
            }
            catch (Exception e)
            {
                // A failed write is reported only to logcat and is never thrown back to the
                // caller.
                if (isPrint)
                    Log.e("L", "save log", e);
            }
        }
    }
}
