/*
 * Copies connection and service settings from the application manifest's meta-data into static
 * fields and serves them through getters. initializtion must run before the getters, or they
 * return null, 0 or false. Debug builds read a separate address list. The first entry of the list
 * becomes the current address, which setAddress can later replace. Two helpers fetch app-level or
 * activity-level meta-data and return an empty Bundle when the package or component lookup fails.
 */
package com.renteria.unit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renteria.R;

public class MetaDataHelper {
    private static String[] mAddressList;
    private static String mAddress;
    private static int mPort;
    private static int mTimeout;
    private static boolean mKeepAlive;
    private static String mUrl;
    private static String mTicket;
    private static String mHostId;
    private static String mImgHostId;
    private static String mBucket;
    private static String mServicePhone;
    private static int mNotifiesRefMinute;

    public static void initializtion(Context context) {
        boolean isDebug = VersionHelper.isDebugVersion();
        Bundle meta = getAppMeta(context);
        String addressList;
        if (isDebug) {
            addressList = meta.getString("service_address_debug");
        } else {
            addressList = meta.getString("service_address");
        }
        // Entries are separated by ";"; for example, "a;b" gives the list ["a","b"] and the
        // current address "a".
        mAddressList = addressList.split(";");
        mAddress = mAddressList[0];
        // Bundle returns 0 for a missing int key and false for a missing boolean key, so absent
        // settings read as zero or false.
        mPort = meta.getInt("service_port");
        mTimeout = meta.getInt("service_timeout");
        mKeepAlive = meta.getBoolean("service_keepAlive");
        mUrl = meta.getString("weixin_qrcode_url");
        mTicket = meta.getString("weixin_qrcode_ticket");
        mHostId = meta.getString("oss_hostid");
        mImgHostId = meta.getString("img_hostid");
        mBucket = meta.getString("oss_bucket");
        mNotifiesRefMinute = meta.getInt("notifies_refresh_minute");
        // Unlike the other settings, the service phone comes from a string resource rather than
        // meta-data.
        mServicePhone = context.getString(R.string.feedback_phone_no);
    }

    public static Bundle getAppMeta(Context context) {
        Bundle meta;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            meta = new Bundle();
        }
        return meta;
    }

    public static Bundle getActivityMeta(Activity context) {
        Bundle meta;
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(context.getComponentName(),
                    PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            meta = new Bundle();
        }
        return meta;
    }

    public static String[] getAddressList() {
        return mAddressList;
    }

    public static String getAddress() {
        return mAddress;
    }

    public static void setAddress(String address) {
        mAddress = address;
    }

    public static int getPort() {
        return mPort;
    }

    public static int getTimeout() {
        return mTimeout;
    }

    public static boolean getKeepAlive() {
        return mKeepAlive;
    }

    public static String getWeiXinQrcodeUrl() {
        return mUrl;
    }

    public static String getWeixinQrcodeTicket() {
        return mTicket;
    }

    public static String getOssHostId() {
        return mHostId;
    }

    public static String getImgHostId() {
        return mImgHostId;
    }

    public static String getOssBucket() {
        return mBucket;
    }

    public static String getServicePhone() {
        return mServicePhone;
    }

    /**
     * Converts minutes to milliseconds; for example, 5 gives 5 × 60 × 1000 = 300000.
     */
    public static int getNRInterval() {
        return mNotifiesRefMinute * 60 * 1000;
    }

    /**
     * Picks one of two fixed bill-server base URLs by build type.
     */
    public static final String getBillServerAddress(){
        return VersionHelper.isDebugVersion()?"http://203.0.113.10:8118/":"http://bill.example:8118/";
    }
}
