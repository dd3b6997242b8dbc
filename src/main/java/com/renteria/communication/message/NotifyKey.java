/*
 * Common base for messages: a long id with a chained setter, plus getType, which each subclass
 * implements to return one of the TYPE_ codes.
 */
package com.renteria.communication.message;

/**
 * 消息主键
 * <p/>
 */

public abstract class NotifyKey {
    /**
     * 未知类型
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * 普通类型，即不特殊处理的类型
     */
    public static final int TYPE_GENERAL = 1;
    /**
     * 弹窗类型，即应用程序需要特殊处理的类型
     */
    public static final int TYPE_POPUP = 2;

    /**
     * 获取消息类型
     *
     * @return 消息类型
     */
    public abstract int getType();

    /**
     * Starts at 0; Notify.fill replaces it with the long read right after the version.
     */
    private long mId;

    public long getId() {
        return mId;
    }

    public NotifyKey setId(long Id) {
        this.mId = Id;
        return this;
    }
}
