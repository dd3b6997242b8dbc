/*
 * Broadcast receiver that, for each broadcast it gets, creates a WeChat API object for that
 * context without keeping it.
 */
package com.renteria.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WXAPIFactory.createWXAPI(context, null);

    }
}
