/*
 * Keeps the remembered login record, a device id and a server clock offset in static fields, and
 * answers questions about the current account from them. initialization must run first. It loads
 * the last-login record from ShareDataHelper, logs the telephony identifiers and settles a device
 * id that matches the one already stored in ConfigHelper. Most getters return null, 0 or false
 * while no record is loaded, and most setters then do nothing. saveLastLogin copies values from
 * ConnectHelper's session into the record and hands it to ShareDataHelper, and clearLastLogin
 * empties it. Feature checks test bits of the record's type and use-function masks, and the zodiac
 * sign comes from the birthday in the ID card number.
 */
package com.renteria.unit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renteria.communication.ConnectHelper;
import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.LoginExInfo;
import com.renteria.db.ConfigHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class LoginHelper {
    private static final int ADVERT_SHOW_INTERVAL = 10000;// 广告显示时间间隔(10秒)

    /**
     * Set by initialization and read by saveLastLogin, clearLastLogin and getExpandJson, so those
     * need initialization to have run.
     */
    private static Context mContext;
    /**
     * Null until initialization loads it; clearLastLogin creates an empty record if it is still
     * null.
     */
    private static ShareDataHelper.LastLoginInfo mLoginInfo;
    /**
     * Zero means no correction; getServerTime adds it to the local clock.
     */
    private static long mTimeDiff = 0;// 服务器时间与本地时间的差值
    /**
     * Either "" or the telephony device id; getExpandJson sends it under the "IMEI" key.
     */
    private static String mDeviceId;

    public static void initialization(Context context) {
        mContext = context;
        mLoginInfo = ShareDataHelper.getLastLogin(mContext);

        // The identifiers are read once at startup; the device id and SIM serial are kept for the
        // comparison below.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        String simSerialNo = telephonyManager.getSimSerialNumber();
        // Any failure while building or saving this log entry is only printed, so the device id
        // logic below still runs.
        try {
            JSONObject json = new JSONObject();
            json.put("DeviceId", deviceId);
            json.put("SubscriberId", telephonyManager.getSubscriberId());
            json.put("SimSerialNumber", simSerialNo);
            json.put("SimState", telephonyManager.getSimState());
            UseLogHelper.saveUseLog(LoginHelper.class.getSimpleName(),
                    Build.MODEL, "TelephonyManager", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null device id, or one equal to the SIM serial number, is not used as an identity, and
        // "" is stored instead.
        if (deviceId == null || deviceId.equals(simSerialNo)) {
            mDeviceId = "";
        } else {
            mDeviceId = deviceId;
        }
        // 确保mDeviceId始终一致
        String oldDeviceId = ConfigHelper.getDeviceId();
        // On first run the current id is saved. Later, on a mismatch, the stored id replaces the
        // fresh one and both are written to the error log, so the id does not change between
        // launches.
        if (TextUtils.isEmpty(oldDeviceId)) {
            ConfigHelper.saveDeviceId(mDeviceId);
        } else if (!oldDeviceId.equals(mDeviceId)) {
            String desc = String.format("DeviceId = %s,OldDeviceId = %s",
                    mDeviceId, oldDeviceId);
            mDeviceId = oldDeviceId;
            UseLogHelper.saveErrorLog("LoginHelper.initialization", desc, null);
        }
    }

    /**
     * update() stores "" as the address in release builds, so after that this falls through to the
     * manifest address from MetaDataHelper.
     */
    public static String getAddress() {
        if (mLoginInfo != null
                && !TextUtils.isEmpty(mLoginInfo.getAddress())) {
            // 优先使用上次登录的地址
            return mLoginInfo.getAddress();
        }
        return MetaDataHelper.getAddress();
    }

    /**
     * 获取登录手机号
     *
     * @return
     */
    public static String getPhoneNo() {
        return mLoginInfo == null ? null : mLoginInfo.getPhoneNo();
    }

    /**
     * 获取登录密码
     *
     * @return
     */
    public static String getPassword() {
        return mLoginInfo == null ? null : mLoginInfo.getPassword();
    }

    /**
     * 获取登录的外网IP
     *
     * @return
     */
    public static String getInternetIp() {
        return mLoginInfo == null ? null : mLoginInfo.getInternetIp();
    }

    /**
     * 设置互联网IP
     *
     * @param ip
     */
    public static void setInternetIp(String ip) {
        // Changes made by setters like this live only in memory until saveLastLogin passes the
        // whole record to ShareDataHelper.
        if (mLoginInfo != null) {
            mLoginInfo.setInternetIp(ip);
        }
    }

    /**
     * 设置服务器时间值<br>
     *
     * @param date 服务器时间;空为取消校正
     */
    public static void setServerTime(Date date) {
        // A null date clears any earlier correction.
        if (date == null) {
            mTimeDiff = 0;
            return;
        }
        long millis = System.currentTimeMillis();
        long diff = date.getTime() - millis;

        // Only gaps over 600000 ms (10 minutes) replace the offset. For example, a server 15
        // minutes ahead stores 900000, while a server 5 minutes ahead leaves the previous offset
        // unchanged.
        if (Math.abs(diff) > 600000L) {
            // 时间相差10分钟才校正
            mTimeDiff = diff;
            L.i("LoginHelper", "校正时间成功：" + mTimeDiff);
        }
    }

    /**
     * 获取服务器当前时间
     *
     * @return
     */
    public static Date getServerTime() {
        // With an offset of 900000 this returns local time plus 15 minutes; before any correction
        // it returns plain local time.
        long millis = System.currentTimeMillis();
        return new Date(millis + mTimeDiff);
    }

    public static String getCityCode() {
        return mLoginInfo == null ? null : mLoginInfo.getCityCode();
    }

    public static void setCityCode(String code) {
        if (mLoginInfo != null) {
            mLoginInfo.setCityCode(code);
        }
    }

    public static String getEnAccount() {
        return mLoginInfo == null ? null : mLoginInfo.getEnAccount();
    }

    /**
     * Returns the cached sign first. Otherwise it derives the sign from the ID card birthday and
     * caches it on the record, so the work happens once per record.
     */
    public static String getConstellation() {
        if (mLoginInfo == null) {
            return null;
        }

        String constellation = mLoginInfo.getConstellation();
        if (TextUtils.isEmpty(constellation)) {
            String idCardNo = mLoginInfo.getIdCardNo();
            Date birthday = null;
            if (!TextUtils.isEmpty(idCardNo)) {
                // If no ID number or no birthday is available, the private overload returns "leo",
                // and that value is cached as well.
                birthday = IdCardNoHelper.getBirthday(idCardNo);
                constellation = getConstellation(birthday);
            } else {
                // 如果为空也要缓存起来，防止每次都判断一次
                constellation = getConstellation(birthday);
            }
            mLoginInfo.setConstellation(constellation);
        }
        return constellation;
    }

    public static void setConstellation(String constellation) {
        if (mLoginInfo != null) {
            mLoginInfo.setConstellation(constellation);
        }
    }

    public static String getIdCardNo() {
        return mLoginInfo == null ? null : mLoginInfo.getIdCardNo();
    }

    public static int getUseFunc() {
        return mLoginInfo == null ? 0 : mLoginInfo.getUseFunc();
    }

    /**
     * func is a bit mask and every one of its bits must be set. For example, with useFunc 26
     * (0x1A), func 8 gives 26 & 8 = 8, so true. Func 4 also requires the landlord bit, and with no
     * record useFunc is 0, so any nonzero func gives false.
     */
    public static boolean haveUseFunc(int func) {
        if (func == 4) {
            // 该功能只对房东判断
            if (!isLandlord()) {
                return false;
            }
        }

        int useFunc = getUseFunc();
        return (useFunc & func) == func;
    }

    /**
     * 设置登录暂停时间
     *
     * @param time
     */
    public static void setPauseTime(Date time) {
        if (mLoginInfo != null) {
            mLoginInfo.setPauseTime(time);
        }
    }

    /**
     * 启动时是否显示广告
     *
     * @return
     */
    public static boolean isShowAdvert() {
        // Needs bit 8 of the use-function mask and a saved, non-empty account.
        return haveUseFunc(8) && !isEmpty();
    }

    /**
     * Unlike the sign, the birthday is parsed again from the ID number on every call and is never
     * cached.
     */
    public static Date getBirthday() {
        Date birth = null;
        if (mLoginInfo != null) {
            String idCardNo = mLoginInfo.getIdCardNo();
            if (!TextUtils.isEmpty(idCardNo)) {
                birth = IdCardNoHelper.getBirthday(idCardNo);
            }
        }
        return birth;
    }

    /**
     * 是否未保存账号
     *
     * @return
     */
    public static boolean isEmpty() {
        return mLoginInfo == null ? true : mLoginInfo.isEmpty();
    }

    /**
     * Reads ConnectHelper's current session objects, so it belongs after a login has filled them.
     * Type and feature bits are copied only when base account info exists; UI version, ID number
     * and EnAccount come from the detail and extended login info.
     */
    public static void saveLastLogin() {
        if (mLoginInfo == null) {
            return;
        }

        AccountBaseInfo baseInfo = ConnectHelper.getBaseAccount();
        AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
        LoginExInfo loginEx = ConnectHelper.getLoginExInfo();

        if (baseInfo != null) {
            mLoginInfo.setType(baseInfo.getType());
            mLoginInfo.setUseFunc(baseInfo.getUseFunc());
        }

        mLoginInfo.setUserVer(detailInfo.getUiVersion());
        mLoginInfo.setIdCardNo(detailInfo.getIdNo());
        mLoginInfo.setEnAccount(loginEx.getEnAccount());

        ShareDataHelper.saveLastLogin(mContext, mLoginInfo);
    }

    /**
     * 清除登录凭据
     */
    public static void clearLastLogin() {
        // The phone number is captured before clear() so ShareDataHelper.clearAll still receives
        // it. If no record existed, an empty one is created and clearAll gets null.
        String phone = null;
        if (mLoginInfo == null) {
            mLoginInfo = new ShareDataHelper.LastLoginInfo();
        } else {
            phone = getPhoneNo();
            mLoginInfo.clear();
        }
        ShareDataHelper.clearAll(mContext, phone);
    }

    /**
     * While logged in, the live session's UI version is used, defaulting to 1 if detail info is
     * missing; otherwise the value saved in the record is used.
     */
    public static int getUserVer() {
        int ver = 1;
        if (ConnectHelper.isLogin()) {
            AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
            if (detailInfo != null) {
                ver = detailInfo.getUiVersion();
            }
        } else {
            ver = mLoginInfo.getUserVer();
        }
        return ver;
    }

    /**
     * Defaults to 1 with no record. isLandlord tests bit 2 of this value and isAssistManage tests
     * bit 8.
     */
    public static int getType() {
        return mLoginInfo == null ? 1 : mLoginInfo.getType();
    }

    public static boolean isAssistManage() {
        return mLoginInfo == null ? false
                : ((mLoginInfo.getType() & 8) == 8);
    }

    public static boolean isLandlord() {
        return mLoginInfo == null ? false
                : ((mLoginInfo.getType() & 2) == 2);
    }

    /**
     * 是不是可以从房东切换租客
     *
     * @return
     */
    public static boolean isSwitchToRenter() {
        // 0x10 and 16 are the same value, so this tests bit 16 of the use-function mask.
        return mLoginInfo == null ? false
                : ((mLoginInfo.getUseFunc() & 0x10) == 16);
    }

    /**
     * 判断是否是登录的手机号
     *
     * @param checkPhoneNo
     * @return
     */
    public static boolean isLoginPhoneNo(String checkPhoneNo) {
        // Exact, case-sensitive match against the saved phone number; it is false when no record
        // or no saved number exists, and also for a null argument.
        boolean isFlag = false;
        if (mLoginInfo != null) {
            String phoneNo = mLoginInfo.getPhoneNo();
            if (!TextUtils.isEmpty(phoneNo)) {
                isFlag = phoneNo.equals(checkPhoneNo);
            }
        }
        return isFlag;
    }

    /**
     * 判断是否是登录的身份证号
     *
     * @param checkIdCardNo
     * @return
     */
    public static boolean isLoginIdCardNo(String checkIdCardNo) {
        // The record only gates the check. The comparison uses the live session's ID number,
        // ignoring letter case, not the ID number saved in the record.
        boolean isFlag = false;
        if (mLoginInfo != null) {
            AccountDetailInfo detailInfo = ConnectHelper.getDetailAccount();
            String idCardNo = detailInfo == null ? null : detailInfo.getIdNo();
            if (!TextUtils.isEmpty(idCardNo)) {
                isFlag = idCardNo.equalsIgnoreCase(checkIdCardNo);
            }
        }
        return isFlag;
    }

    /**
     * 更新用户名和密码
     *
     * @param phoneNo
     * @param password
     */
    public static void update(String phoneNo, String password) {
        // Does nothing without a record. Debug builds pin the current manifest address into the
        // record.
        if (mLoginInfo != null) {
            mLoginInfo.setPhoneNo(phoneNo);
            mLoginInfo.setPassword(password);

            if (VersionHelper.isDebugVersion()) {
                mLoginInfo.setAddress(MetaDataHelper.getAddress());
            } else {
                // 空地址时使用默认配置
                mLoginInfo.setAddress("");
            }
        }
    }

    /**
     * Builds the device and network description as JSON text. It returns null if anything throws,
     * including when mContext is still null before initialization.
     */
    public static String getExpandJson() {
        try {
            String netType = "Invalid";
            ConnectivityManager manager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            // NetType stays "Invalid" unless an active network is connected.
            if (network != null && network.isConnected()) {
                String subtype = network.getSubtypeName();
                if (TextUtils.isEmpty(subtype)) {
                    netType = network.getTypeName();
                } else {
                    // Gives type plus subtype, such as "MOBILE(LTE)"; without a subtype only the
                    // type name, such as "WIFI", is used.
                    netType = String.format("%s(%s)", network.getTypeName(),
                            network.getSubtypeName());
                }
            }

            JSONObject json = new JSONObject();
            json.put("AppType", "2");
            json.put("Version", VersionHelper.getVersion());
            json.put("Model", Build.MODEL);
            json.put("OS", "Android " + Build.VERSION.RELEASE);
            json.put("IMEI", mDeviceId);
            json.put("NetType", netType);
            // With no record this is null, and org.json's put with a null value leaves the "IP"
            // key out.
            json.put("IP", getInternetIp());

            return json.toString();
        } catch (Exception e) {
            L.e("LoginHelper.getExpandJson", e);
        }
        return null;
    }

    /**
     * 获取星座
     *
     * @param birthday
     * @return
     */
    private static String getConstellation(Date birthday) {
        // A missing birthday maps to "leo", which is the value getConstellation() caches when no
        // birthday is known.
        String constellation = null;
        if (birthday == null) {
            return "leo";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthday);

        // Uses the default time zone of Calendar.getInstance(). For example, March 21 gives month
        // 3 with date 21 > 20, so "aries", while March 20 gives "pisces".
        int month = calendar.get(Calendar.MONTH) + 1;// java里月份是从0开始的
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        switch (month) {
            case 1:
                constellation = (date <= 19) ? "capricorn" : "aquarius";
                break;
            case 2:
                constellation = (date <= 18) ? "aquarius" : "pisces";
                break;
            case 3:
                constellation = (date <= 20) ? "pisces" : "aries";
                break;
            case 4:
                constellation = (date <= 19) ? "aries" : "taurus";
                break;
            case 5:
                constellation = (date <= 20) ? "taurus" : "gemini";
                break;
            case 6:
                constellation = (date <= 21) ? "gemini" : "cancer";
                break;
            case 7:
                constellation = (date <= 22) ? "cancer" : "leo";
                break;
            case 8:
                constellation = (date <= 22) ? "leo" : "virgo";
                break;
            case 9:
                constellation = (date <= 22) ? "virgo" : "libra";
                break;
            case 10:
                constellation = (date <= 23) ? "libra" : "scorpio";
                break;
            case 11:
                constellation = (date <= 22) ? "scorpio" : "sagittarius";
                break;
            // Months 1 to 11 all have cases, so this branch handles December: the 21st or earlier
            // is sagittarius and later days are capricorn.
            default:
                constellation = (date <= 21) ? "sagittarius" : "capricorn";
                break;
        }
        return constellation;
    }
}
