package com.renteria.serialize;

/**
 * OSS存储对象
 */
public interface IOssObject {

    /**
     * 获得Bucket名称
     * @return
     */
    public String getBucket();

    /**
     * 获得Service路径
     * @return
     */
    public String getService();

    /**
     * 获得需要存储的路径
     * @return
     */
    public String getPath();
}
