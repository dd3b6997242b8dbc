/*
 * Starts a payment in the WeChat app and routes the events that come back. pay builds and signs a
 * PayReq, keeps the caller's handler in the static sHandler and sends the request; req and resp
 * pass incoming events to that handler, and resp clears it, so each payment's result reaches its
 * handler at most once. Only one handler is held: a second pay before the first result replaces
 * it. checkWeixinPayment throws with a user-facing message when the app is missing or lacks API
 * support, and getErrorDes reads an order reply.
 */
package com.renteria.wxapi;

import android.text.TextUtils;

import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Random;

/**
 * 微信支付：发起支付请求，并把 WXPayEntryActivity 收到的结果交给发起支付时给出的处理者
 */
public class PaymentHelper {

    private static final String TAG = PaymentHelper.class.getSimpleName();
    private static final String SUCCESS = "SUCCESS";

    /**
     * Handler of the payment in progress; set by pay, cleared by resp or by a failed send.
     */
    private static IWXAPIEventHandler sHandler;

    public static void checkWeixinPayment(BaseActivity activity) throws Exception {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
        if (!api.isWXAppInstalled()) {
            throw new Exception("您手机未安装微信，请先安装微信！");
        }
        if (!api.isWXAppSupportAPI()) {
            throw new Exception("您手机安装的微信不支持支付功能，请将微信升级到最新版本！");
        }
    }

    /**
     * 统一下单结果的错误描述：通信失败时为 return_msg，业务失败时为 err_code_des，成功时为 null
     */
    public static String getErrorDes(JSONObject json) {
        // return_code is checked before result_code. Example:
        // {"return_code":"SUCCESS","result_code":"FAIL","err_code":"X"} with no err_code_des gives
        // "X"; with err_code missing too it gives "下单失败".
        if (!SUCCESS.equals(json.optString("return_code"))) {
            String msg = json.optString("return_msg");
            return TextUtils.isEmpty(msg) ? "下单失败" : msg;
        }
        if (!SUCCESS.equals(json.optString("result_code"))) {
            String des = json.optString("err_code_des");
            return TextUtils.isEmpty(des) ? json.optString("err_code", "下单失败") : des;
        }
        return null;
    }

    public static void pay(BaseActivity activity, String appId, String appKey, String mchId, String prepayId,
                           String timeStamp, IWXAPIEventHandler handler) throws Exception {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = mchId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        // Long.toHexString treats the value as unsigned, so a negative long still gives a hex
        // string, at most 16 digits.
        req.nonceStr = Long.toHexString(new Random().nextLong());
        req.timeStamp = timeStamp;
        // 参数按名称的字母顺序连接，末尾加上商户密钥，MD5 后转大写
        String params = String.format("appid=%s&noncestr=%s&package=%s&partnerid=%s&prepayid=%s&timestamp=%s",
                req.appId, req.nonceStr, req.packageValue, req.partnerId, req.prepayId, req.timeStamp);
        // md5 returns lowercase hex, upper-cased here; the signed string uses exactly the fields
        // set on req, so changing one after this line would leave the sign not matching.
        req.sign = md5(params + "&key=" + appKey).toUpperCase();
        req.transaction = String.valueOf(System.currentTimeMillis());

        IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
        api.registerApp(appId);
        // Stored before sending so the handler is in place for any response, and cleared on a
        // failed send so a later response does not reach it.
        sHandler = handler;
        if (!api.sendReq(req)) {
            sHandler = null;
            throw new Exception("启动微信支付失败");
        }
    }

    public static void req(BaseReq req) {
        if (sHandler != null) {
            sHandler.onReq(req);
        }
    }

    public static void resp(BaseResp resp) {
        L.d(TAG, "resp errCode:%d", resp.errCode);
        // Read and cleared before calling, so a repeated response is not passed to the same
        // handler again.
        IWXAPIEventHandler handler = sHandler;
        sHandler = null;
        if (handler != null) {
            handler.onResp(resp);
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // The mask makes each byte unsigned, so -1 becomes "ff" rather than a sign-extended value;
        // 16 bytes give 32 hex digits.
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
