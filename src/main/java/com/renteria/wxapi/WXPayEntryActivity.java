/*
 * Activity that hands its starting intent to the WeChat API; the API calls back onReq or onResp,
 * and each callback forwards its object to PaymentHelper, then closes the activity.
 */
package com.renteria.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mWxApi = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi = WXAPIFactory.createWXAPI(this, null);
        // This activity is passed as the handler, so the API's callbacks for this intent arrive in
        // the methods below.
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        PaymentHelper.req(baseReq);
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        PaymentHelper.resp(baseResp);
        finish();
    }

}
