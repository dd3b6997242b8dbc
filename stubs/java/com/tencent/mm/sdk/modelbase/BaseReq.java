/*
 * Stand-in for the WeChat SDK (billing service, not to be had here): the base of a request that
 * the app sends to WeChat. Only the members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    /** Whether every field the request needs is filled. */
    public abstract boolean checkArgs();
}
