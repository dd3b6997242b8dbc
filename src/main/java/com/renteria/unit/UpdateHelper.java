/*
 * Fetches update metadata and installer packages over HTTP, and keeps locally cached dialog tips
 * and name/value switches in static state. getUpdateInfo reads a remote config through HttpHelper
 * into an UpdateInfo, and hasNewVersion compares that version with the installed one from
 * VersionHelper. Both downloadApk overloads stream a package to a local file in 4 KB chunks and
 * report a fraction between 0 and 1 to an optional IProgressReport. downloadSwitch saves two files
 * with one JSON object per line into a directory, then calls loadLocalSwitchTip, which fills the
 * four DialogInfo fields and switchMap that the getters read; each getter returns null until a
 * load has set its value.
 */
package com.renteria.unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateHelper {

    /**
     * Callback that receives download progress as bytes saved divided by the reported total,
     * capped at 1; any exception it throws is logged and does not stop the download.
     */
    public interface IProgressReport {
        void onReport(double progress);
    }

    /**
     * Every remote address below is this base with a path appended by plain string formatting; the
     * paths already have their inner slashes percent-encoded as %2F, and new URL keeps them
     * encoded.
     */
    private static final String CFG_SERVER = "http://config.example";
    private static final String CFG_PATH = "/app%2Fandroid%2FConfig.xml";
    private static final String APK_PATH = "/app%2Fandroid%2Fupdate%2FMaxODApp.apk";
    private static final String APK_D_PATH = "/app%2Fandroid%2Fupdate%2FMaxODApp_D.apk";

    /**
     * Any failure is replaced by one IOException with a fixed message, so the original cause is
     * not kept. This covers a malformed address, a connection error, a null StreamInfo from
     * getStream (which fails on getStream()) and an error thrown by the UpdateInfo constructor.
     */
    public static UpdateInfo getUpdateInfo() throws IOException {
        try {
            String ossPath = String.format("%s%s", CFG_SERVER, CFG_PATH);
            URL url = new URL(ossPath);

            HttpHelper.StreamInfo streamInfo = HttpHelper.getStream(url);
            InputStream stream = streamInfo.getStream();
            return new UpdateInfo(stream);

        } catch (Exception exp) {
            throw new IOException("连接更新服务器失败");
        }
    }

    /**
     * @param downPath 下载安装包保存的路径
     * @return 返回下载的安装包文件
     * @throws IOException
     */
    public static File downloadApk(String downPath, long freeSize, IProgressReport pr) throws IOException,
            ArrayStoreException {
        // Chooses the debug or release package with VersionHelper.isDebugVersion, streams it into
        // downPath, and returns that File.
        File file = new File(downPath);
        HttpHelper.StreamInfo streamInfo = null;
        FileOutputStream fos = null;
        long tSize = 0;
        long sSize = 0;

        try {
            // isDebugVersion also returns true when reading the version throws, so in that case
            // the debug package is selected.
            String ossPath = VersionHelper.isDebugVersion()
                    ? String.format("%s%s", CFG_SERVER, APK_D_PATH)
                    : String.format("%s%s", CFG_SERVER, APK_PATH);
            URL url = new URL(ossPath);
            streamInfo = HttpHelper.getStream(url);

        } catch (Exception exp) {
            L.e("UpdateHelper.downloadApk", exp);
            throw new IOException("下载安装包失败，请重试");
        }

        // This branch runs only when getStream returned null without throwing; checking here keeps
        // the later getSize and read calls from failing.
        if (streamInfo == null) {
            throw new IOException("下载安装包失败，请重试");
        }
        // tSize is the total that HttpHelper reports for the response, and it is the denominator
        // of every progress value below.
        tSize = streamInfo.getSize();

        try {
            {
                // Parent directories are created first because FileOutputStream does not create
                // them. A downPath with no directory part makes getParentFile null, and the
                // resulting exception is caught below as a save failure.
                File pFile = file.getParentFile();
                if (!pFile.exists()) pFile.mkdirs();
            }

            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024 * 4];
            // read returns -1 at end of stream; each chunk of len bytes is written before the next
            // read, so the file grows in the order the stream delivers it.
            int len = streamInfo.read(buffer);
            while (len != -1) {
                fos.write(buffer, 0, len);
                sSize += len;
                if (null != pr) {
                    // For example, 6144 bytes saved of a reported 10240 gives 0.6. If more bytes
                    // arrive than were reported, the ratio passes 1 and is clamped; a reported
                    // size of 0 gives Infinity, which the clamp also turns into 1.
                    double progress = (double) sSize / tSize;
                    if (progress > 1) {
                        progress = 1;
                    }
                    // Errors from the listener are caught here so that they cannot abort the copy
                    // loop.
                    try {
                        pr.onReport(progress);
                    } catch (Exception exp) {
                        L.e("UpdateHelper.updateApk", exp);
                    }
                }
                len = streamInfo.read(buffer);
            }
            fos.flush();

        } catch (Exception exp) {
            // A read or write failure is rethrown as an IOException carrying the text from
            // L.getMessage; the partly written file is left at downPath.
            throw new IOException(String.format("保存安装包失败，%s！", L.getMessage(exp)));

        } finally {
            // Both streams are closed whether or not the copy succeeded, and a close error is only
            // logged.
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != streamInfo) {
                    streamInfo.close();
                }
            } catch (Exception exp) {
                L.e("UpdateHelper.updateApk", exp);
            }
        }
        // Null is returned only when nothing exists at downPath after the copy.
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    /**
     * Uses the same copy loop as the overload above, but downloads from the url the caller passes
     * in instead of choosing a package. A malformed url is reported as a download failure from the
     * first try block.
     */
    public static File downloadApk(String downPath, String url, IProgressReport pr) throws IOException,
            ArrayStoreException {
        File file = new File(downPath);
        HttpHelper.StreamInfo streamInfo = null;
        FileOutputStream fos = null;
        long tSize = 0;
        long sSize = 0;

        try {
            streamInfo = HttpHelper.getStream(new URL(url));

        } catch (Exception exp) {
            L.e("UpdateHelper.downloadApk", exp);
            throw new IOException("下载安装包失败，请重试");
        }

        if (streamInfo == null) {
            throw new IOException("下载安装包失败，请重试");
        }
        // The reported size drives the progress ratio here exactly as in the other overload,
        // including the clamp to 1.
        tSize = streamInfo.getSize();

        try {
            {
                File pFile = file.getParentFile();
                if (!pFile.exists()) pFile.mkdirs();
            }

            fos = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int len = streamInfo.read(buffer);
            while (len != -1) {
                fos.write(buffer, 0, len);
                sSize += len;
                if (null != pr) {
                    double progress = (double) sSize / tSize;
                    if (progress > 1) {
                        progress = 1;
                    }
                    try {
                        pr.onReport(progress);
                    } catch (Exception exp) {
                        L.e("UpdateHelper.updateApk", exp);
                    }
                }
                len = streamInfo.read(buffer);
            }
            fos.flush();

        } catch (Exception exp) {
            throw new IOException(String.format("保存安装包失败，%s！", L.getMessage(exp)));

        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != streamInfo) {
                    streamInfo.close();
                }
            } catch (Exception exp) {
                L.e("UpdateHelper.updateApk", exp);
            }
        }
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    /**
     * Returns true whenever LoginHelper.isSwitchToRenter is true, whatever the versions are.
     * Otherwise the remote version must be strictly greater than the installed packed integer; for
     * example, remote 0x01020004 beats local 0x01020003. A failed fetch is logged and leaves info
     * null, which counts as no update. Because versionToInt() returns 0 when it fails, any
     * positive remote version then counts as newer.
     */
    public static boolean hasNewVersion() {
        UpdateInfo info = null;
        try {
            info = UpdateHelper.getUpdateInfo();

        } catch (Exception exp) {
            L.e("UpdateHelper.hasNewVersion", exp);
        }
        return LoginHelper.isSwitchToRenter() ||
                (null != info && info.getVersion() > VersionHelper.versionToInt());
    }

    /**
     * Holds the text and target url of one dialog button. optString yields an empty string for a
     * missing key, so neither field is null after construction.
     */
    public static class ButtonInfo {

        private String _text;
        private String _url;

        public String getText() {
            return _text;
        }

        public void setText(String value) {
            this._text = value;
        }

        public String getUrl() {
            return _url;
        }

        public void setUrl(String value) {
            this._url = value;
        }

        public ButtonInfo(JSONObject jsonObj) {
            this._text = jsonObj.optString("text");
            this._url = jsonObj.optString("url");
        }
    }

    /**
     * Dialog settings read from one JSON line. "enabled" defaults to true when it is absent, while
     * a missing "okButton" or "cancelButton" object leaves that button null, so callers must check
     * before using it.
     */
    public static class DialogInfo {

        private boolean _enabled;
        private String _describe;
        private ButtonInfo _okButton;
        private ButtonInfo _cancelButton;

        public boolean isEnabled() {
            return _enabled;
        }

        public void setEnabled(boolean value) {
            this._enabled = value;
        }

        public String getDescribe() {
            return _describe;
        }

        public void setDescribe(String value) {
            this._describe = value;
        }

        public ButtonInfo getOkButton() {
            return _okButton;
        }

        public void setOkButton(ButtonInfo value) {
            this._okButton = value;
        }

        public ButtonInfo getCancelButton() {
            return _cancelButton;
        }

        public void setCancelButton(ButtonInfo value) {
            this._cancelButton = value;
        }

        public DialogInfo(JSONObject jsonObj) {
            JSONObject okButton = jsonObj.optJSONObject("okButton");
            JSONObject cancelButton = jsonObj.optJSONObject("cancelButton");

            this._enabled = jsonObj.optBoolean("enabled", true);
            this._describe = jsonObj.optString("describe");

            if (null != okButton) {
                this._okButton = new ButtonInfo(okButton);
            }
            if (null != cancelButton) {
                this._cancelButton = new ButtonInfo(cancelButton);
            }
        }
    }

    /**
     * Static state shared by loadLocalSwitchTip, downloadSwitch and the getters below; each tip is
     * null until a line of its type has been loaded.
     */
    private static DialogInfo _registerTip;
    private static DialogInfo _switchTip;
    private static DialogInfo _checkTip;
    private static DialogInfo _loginTip;
    private static Map<String, String> switchMap = new HashMap<>();

    /**
     * Reads switch_tip.txt and switch_cfg.txt from localDir, each holding one JSON object per
     * line. If a file is missing, the state it feeds is left as it was. If the tip file exists,
     * all four tips are reset to null first, so a type that the new file lacks stays null.
     */
    public static void loadLocalSwitchTip(String localDir) {
        String switchTipPath = String.format("%s/switch_tip.txt", localDir);
        String switchCfgPath = String.format("%s/switch_cfg.txt", localDir);

        try {
            File file = new File(switchTipPath);
            if (file.exists()) {
                _registerTip = null;
                _switchTip = null;
                _checkTip = null;
                _loginTip = null;
                TextFileReader reader = new TextFileReader(file);
                String content;
                while (true) {
                    content = reader.readLine();
                    if (null == content) {
                        break;
                    }
                    // A line that is not valid JSON throws and ends the loop through the outer
                    // catch; tips parsed from earlier lines stay set, and later lines are skipped.
                    JSONObject json = new JSONObject(content);
                    int type = json.optInt("type");
                    boolean enabled = json.optBoolean("enabled", false);
                    // The "type" value chooses which tip the line fills: 1 register, 2 switch, 3
                    // check, 4 login. Any other value, including 0 when the key is absent, is
                    // ignored, and for a repeated type the last line wins.
                    switch (type) {
                        case 1:
                            _registerTip = new DialogInfo(json);
                            break;

                        case 2:
                            _switchTip = new DialogInfo(json);
                            break;

                        case 3:
                            _checkTip = new DialogInfo(json);
                            break;

                        case 4:
                            _loginTip = new DialogInfo(json);

                        default:
                            break;
                    }
                }
            }
        } catch (Exception exp) {
            L.e("loadLocalSwitchTip", exp);
        }

        try {
            File file = new File(switchCfgPath);
            if (file.exists()) {
                // The map is cleared only when the config file exists, then rebuilt line by line.
                // A duplicate name keeps the value from the later line, and a line without "name"
                // is stored under the empty string.
                switchMap.clear();
                TextFileReader reader = new TextFileReader(file);
                String content;
                while (true) {
                    content = reader.readLine();
                    if (null == content) {
                        break;
                    }
                    JSONObject json = new JSONObject(content);
                    String name = json.optString("name");
                    String value = json.optString("value");
                    switchMap.put(name, value);
                }
            }
        } catch (Exception exp) {
            L.e("loadLocalSwitchCfg", exp);
        }
    }

    /**
     * Downloads both files into localDir and then reloads them from disk. If either download
     * throws, the reload is skipped, the in-memory values stay as they were, and the error is only
     * logged.
     */
    public static void downloadSwitch(String localDir) {
        try {
            String CFG_SWITCH_TIP_PATH = "/Demo_Client%2FMaxOD%2Fswitch_tip.txt";
            String CFG_SWITCH_CFG_PATH = "/Demo_Client%2FMaxOD%2Fswitch_cfg.txt";

            String switchTipPath = String.format("%s/switch_tip.txt", localDir);
            String switchCfgPath = String.format("%s/switch_cfg.txt", localDir);

            HttpHelper.download(new URL(String.format("%s%s", CFG_SERVER, CFG_SWITCH_TIP_PATH)), switchTipPath);
            HttpHelper.download(new URL(String.format("%s%s", CFG_SERVER, CFG_SWITCH_CFG_PATH)), switchCfgPath);

            loadLocalSwitchTip(localDir);

        } catch (Exception exp) {
            L.e("downloadSwitch", exp);
        }
    }

    public static DialogInfo getRegisterTip() {
        return _registerTip;
    }

    public static DialogInfo getSwitchTip() {
        return _switchTip;
    }

    public static DialogInfo getCheckTip() {
        return _checkTip;
    }

    public static DialogInfo getLoginTip() {
        return _loginTip;
    }

    /**
     * Returns null for a name that was never loaded. A name loaded without a "value" key maps to
     * the empty string that optString returns, which is not the same as null.
     */
    public static String getSwitchCfg(String name) {
        String value = null;
        if (switchMap.containsKey(name)) {
            value = switchMap.get(name);
        }
        return value;
    }
}
