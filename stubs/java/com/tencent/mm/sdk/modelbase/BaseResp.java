/*
 * Stand-in for the WeChat SDK (billing service, not to be had here): the base of WeChat's answer
 * to a request. Only the members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String transaction;
}
