package com.renteria.serialize;

/**
 * Android client 用于访问OSS的STS验证信息
 */
public interface IStsAccessInfo {

    /**
     * 返回AccessKeyID
     * @return
     */
    public String getAccessKey();

    /**
     * 返回AccessKeySecret
     * @return
     */
    public String getAccessSecret();

    /**
     * 返回StsToken<SecurityToken>
     * @return
     */
    public String getAccessToken();
}
