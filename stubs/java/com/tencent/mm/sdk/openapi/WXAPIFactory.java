/*
 * Stand-in for the WeChat SDK (billing service, not to be had here): creates the app's handle on
 * the WeChat stand-in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXAppStandIn(context, appId);
    }
}
