/*
 * Stand-in for the WeChat SDK (billing service, not to be had here): WeChat's answer to a pay
 * request.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String prepayId;
}
