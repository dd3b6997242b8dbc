/*
 * Collects usage-log lines and error records in two static in-memory queues and writes them out on
 * background threads. saveUseLog formats a tab-separated line and starts a worker that appends
 * queued lines to an hourly file under the directory set by setLogDir, then uploads and deletes
 * files from earlier hours through PublicOss. saveErrorLog builds a JSON record with createError
 * and starts a worker that sends every queued record in a single PublicOss.appendErrorLog call,
 * while syncSaveErrorLog sends one record on the caller's thread. setLogDir must be called before
 * the first use-log write or history scan, because both build paths from mLogDir.
 */
package com.renteria.unit;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.renteria.oss.PublicOss;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SdCardPath", "DefaultLocale"})
public class UseLogHelper {

    // These queues are shared between callers and worker threads, and each read or change of a
    // list happens inside a block synchronized on that same list.
    private static List<String> mLogs = new ArrayList<>();
    private static List<String> mErrLogs = new ArrayList<>();
    // Non-null while a worker of that kind is running; the start methods check it so that no
    // second worker is created.
    private static Runnable mRunnable;
    private static Runnable mErrRunnable;
    private static String mLogDir;


    private UseLogHelper() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void setLogDir(String logPath) {
        mLogDir = logPath;
    }

    /**
     * @param dlgCls   对话框类。
     * @param dlgTitle 对话框标题。
     */
    public static void saveUseLog(Class<?> dlgCls, CharSequence dlgTitle, CharSequence operate, CharSequence source) {
        // Anonymous classes have an empty simple name, so the superclass name is logged instead;
        // an anonymous subclass of a dialog class therefore logs that dialog class's name.
        String clsName = dlgCls.getSimpleName();
        if (TextUtils.isEmpty(clsName)) {
            clsName = dlgCls.getSuperclass().getSimpleName();
        }
        saveUseLog(clsName, dlgTitle, operate, source);
    }

    // The line holds, separated by tabs, the phone number, app version, class name, dialog title,
    // operation, source and server time to the millisecond. An error while building it drops the
    // entry silently, but the save thread is still started, so lines queued earlier are written.
    public static void saveUseLog(CharSequence clsName, CharSequence dlgTitle, CharSequence operate, CharSequence source) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            StringBuilder iBuider = new StringBuilder(LoginHelper.getPhoneNo());
            iBuider.append('\t');
            iBuider.append(VersionHelper.getVersion());
            iBuider.append('\t');
            iBuider.append(clsName);
            iBuider.append('\t');
            iBuider.append(dlgTitle);
            iBuider.append('\t');
            iBuider.append(operate);
            iBuider.append('\t');
            iBuider.append(source);
            iBuider.append('\t');
            iBuider.append(sdf.format(LoginHelper.getServerTime()));
            String log = iBuider.toString();
            L.i("UseLogHelper.saveUseLog", log);
            synchronized (mLogs) {
                mLogs.add(log);
            }
        } catch (Exception exp) {
        }

        startSaveThread();
    }

    // Errors while building the record are swallowed, and the sender thread is started either way,
    // so earlier queued records still go out.
    public static void saveErrorLog(CharSequence errSource, CharSequence errDesc, CharSequence stackTrace) {
        try {
            JSONObject infoJson = createError(errSource, errDesc, stackTrace);
            String log = infoJson.toString();
            L.i("UseLogHelper.saveErrorLog", log);
            synchronized (mErrLogs) {
                mErrLogs.add(log);
            }
        } catch (Exception exp) {
        }

        startSaveErrorThread();
    }

    // Sends at once on the calling thread and bypasses mErrLogs, so this record neither waits for
    // nor joins a batch; a failed send is swallowed.
    public static void syncSaveErrorLog(CharSequence errSource, CharSequence errDesc, CharSequence stackTrace) {
        try {
            JSONObject infoJson = createError(errSource, errDesc, stackTrace);
            String log = infoJson.toString();
            L.i("UseLogHelper.saveErrorLog", log);
            PublicOss.appendErrorLog(LoginHelper.getPhoneNo(), log);
        } catch (Exception exp) {
        }
    }

    // Returns the .log files from hours before the current server hour, or null when mLogDir does
    // not exist. Names are compared by their date_hour.log key, and two-digit hours make a key
    // ending _09 sort before one ending _10 on the same day. This leaves out the current hour's
    // file, which may still be receiving lines.
    public static File[] findHistoryUseLog() {

        File logDir = new File(mLogDir);
        if (!logDir.exists()) {
            return null;
        }

        return logDir.listFiles(new FilenameFilter() {
            // The cutoff is computed once, when the filter is created, and without a phone number,
            // so it has the same date_hour.log shape that useLogNameToDate returns.
            private String curFileDate = dateToUseLogName(LoginHelper.getServerTime(), null);

            @Override
            public boolean accept(File dir, String filename) {
                if (!filename.endsWith(".log")) {
                    return false;
                }

                String fileDate = useLogNameToDate(filename);
                return fileDate.compareToIgnoreCase(curFileDate) < 0;
            }
        });
    }

    // A file is deleted only after sendUseLog returns without throwing; a failed upload is logged,
    // and the file stays for the next scan.
    public static void updateHistoryUseLog() {
        File[] logs = findHistoryUseLog();
        if (null != logs && logs.length > 0) {
            for (File file : logs) {
                try {
                    String fileOssPath = useLogNameToOssUseLogPath(file.getName());
                    PublicOss.sendUseLog(file, fileOssPath);
                    file.delete();

                } catch (Exception exp) {
                    L.e("UseLogHelper.updateHistoryUseLog", exp);
                }
            }
        }
    }

    // Keys get the following values: A the phone number, C a constant 0, D the server time, E the
    // app version, M the device model, O the Android release, S the source and T the description.
    // Z is added only when stackTrace is non-empty.
    private static JSONObject createError(CharSequence errSource, CharSequence errDesc, CharSequence stackTrace)
            throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        JSONObject infoJson = new JSONObject();
        infoJson.put("A", LoginHelper.getPhoneNo());
        infoJson.put("C", 0);
        infoJson.put("D", sdf.format(LoginHelper.getServerTime()));
        infoJson.put("E", VersionHelper.getVersion());
        infoJson.put("M", android.os.Build.MODEL);
        infoJson.put("O", "Android " + Build.VERSION.RELEASE);
        infoJson.put("S", errSource);
        infoJson.put("T", errDesc);
        if (!TextUtils.isEmpty(stackTrace)) {
            infoJson.put("Z", stackTrace);
        }
        return infoJson;
    }

    private static void startSaveThread() {
        if (null == mRunnable) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // The name is yyyy-MM-dd_phone_HH.log, or yyyy-MM-dd_HH.log when the phone
                    // number is empty, so all lines from one hour go to one file.
                    String fileName = dateToUseLogName(LoginHelper.getServerTime(), LoginHelper.getPhoneNo());
                    String logPath = String.format("%s%s%s", mLogDir, File.separator, fileName);
                    File logFile = new File(logPath);
                    try {
                        if (!logFile.exists()) {
                            File logDir = logFile.getParentFile();
                            logDir.mkdirs();
                            logFile.createNewFile();
                        }

                        FileWriter fileWriter = new FileWriter(logFile, true);

                        try {
                            // Each line is taken under the lock but written outside it, so callers
                            // can keep adding lines while the file is written; the loop ends only
                            // when it finds the queue empty.
                            while (true) {
                                String log = null;
                                synchronized (mLogs) {
                                    if (mLogs.size() > 0) {
                                        log = mLogs.get(0);
                                        mLogs.remove(0);
                                    }
                                }
                                if (null == log) {
                                    break;
                                } else if (null != fileWriter) {
                                    // A newline is written before each entry instead of after it,
                                    // so a new file begins with an empty line and appended batches
                                    // join without blank lines between them.
                                    fileWriter.write("\n");
                                    fileWriter.write(log);
                                }
                            }

                            if (null != fileWriter) {
                                fileWriter.close();
                            }
                        } catch (Exception exp) {
                        }

                    } catch (Exception exp) {
                    }

                    // Cleared before the upload step, so a saveUseLog call made during the upload
                    // can start a new writer.
                    mRunnable = null;

                    try {
                        // Runs after every write batch, so files from earlier hours are uploaded
                        // whenever a new use-log line arrives.
                        updateHistoryUseLog();
                    } catch (Exception exp) {
                        L.e("MainApplication.updateHistoryUseLog", exp);
                    }
                }
            };
            new Thread(mRunnable).start();
        }
    }

    // The whole queue is joined with newlines and cleared in one locked block, then sent outside
    // the lock. If the send throws, those records have already been removed from the queue.
    private static void startSaveErrorThread() {
        if (null == mErrRunnable) {
            mErrRunnable = new Runnable() {
                @Override
                public void run() {
                    StringBuilder logs = new StringBuilder();

                    try {
                        synchronized (mErrLogs) {
                            for (String log : mErrLogs) {
                                if (logs.length() > 0) {
                                    logs.append('\n');
                                }
                                logs.append(log);
                            }
                            mErrLogs.clear();
                        }

                        if (0 < logs.length()) {
                            PublicOss.appendErrorLog(LoginHelper.getPhoneNo(), logs.toString());
                        }

                    } catch (Exception exp) {
                    }

                    mErrRunnable = null;
                }
            };
            new Thread(mErrRunnable).start();
        }
    }

    // The hour comes from Date.getHours in the default time zone, the same zone SimpleDateFormat
    // uses by default; %02d turns 9:00 into the _09 suffix and 14:05 into _14.
    private static String dateToUseLogName(Date time, String phoneNo) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(time);
        int house = time.getHours();
        return TextUtils.isEmpty(phoneNo)
                ? String.format("%s_%02d.log", dateStr, house)
                : String.format("%s_%s_%02d.log", dateStr, phoneNo, house);
    }

    // Reduces a file name to its date_hour.log key: an optional USE_ prefix and the .log suffix
    // are removed, then the rest is split on underscores. Three parts mean date, phone and hour;
    // two mean date and hour; one part gets hour 00. For example, D_P_07.log becomes D_07.log. An
    // empty remainder returns an empty string, which sorts before any cutoff.
    private static String useLogNameToDate(String fileName) {
        if (fileName.startsWith("USE_")) {
            fileName = fileName.substring(4);
        }
        if (fileName.endsWith(".log")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        // 日期_手机号_时.log
        String[] items = fileName.split("_");
        switch (items.length) {
            case 1:
                return String.format("%s_00.log", items[0]);

            case 2:
                return String.format("%s_%s.log", items[0], items[1]);

            default:
                return String.format("%s_%s.log", items[0], items[2]);
        }
    }

    // Turns a file name into the date/phone_hour.log upload path and takes the phone number from
    // LoginHelper when the name has none. For example, D_P_07.log becomes D/P_07.log, while
    // D_07.log becomes D/ followed by the current phone number and _07.log.
    private static String useLogNameToOssUseLogPath(String fileName) {
        if (fileName.startsWith("USE_")) {
            fileName = fileName.substring(4);
        }
        if (fileName.endsWith(".log")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        // 日期_手机号_时.log
        String[] items = fileName.split("_");
        switch (items.length) {
            case 1:
                return String.format("%s/%s_00.log", items[0], LoginHelper.getPhoneNo());

            case 2:
                return String.format("%s/%s_%s.log", items[0], LoginHelper.getPhoneNo(), items[1]);

            default:
                return String.format("%s/%s_%s.log", items[0], items[1], items[2]);
        }
    }
}
