/*
 * Base class for a protocol message: a MessageHead paired with a body that subclasses serialize
 * through ISerialize. Most head-derived accessors fall back to fixed defaults when the head is
 * null: order id -1, login flag 0, both ended and errored, size 0, result code -1. A bag can also
 * hold the bag it was sent for and a send time. Callback handling returns false by default, so a
 * bag passes a response along unless a subclass claims it. Type checks look through anonymous
 * subclasses to the class they extend.
 */
package com.renteria.communication;

import com.renteria.serialize.ISerialize;

/**
 * <p>包文基类</p>
 *
 */
public abstract class MessageBag implements ISerialize {
    public static final int PRO_PHONE_NUMBER = -1;
    public static final int PRO_SUB_BAG = -2;
    /**
     * <p>包头</p>
     */
    private MessageHead mHead;
    /**
     * <p>发送包</p>
     */
    private MessageBag mSendBag;
    /**
     * <p>发送时间</p>
     */
    private long mSendTime;

    public MessageHead getHead() {
        return mHead;
    }

    public MessageBag getSendBag() {
        return mSendBag;
    }

    public void setSendBag(MessageBag sendBag) {
        this.mSendBag = sendBag;
    }

    public long getSendTime() {
        return mSendTime;
    }

    public void setSendTime(long sendTime) {
        this.mSendTime = sendTime;
    }

    public int getOrderId() {
        return mHead == null ? -1 : mHead.getOrderId();
    }

    /**
     * Without a head the new order id is dropped silently, and getOrderId keeps returning -1.
     */
    public void setOrderId(int orderId) {
        if (mHead != null) {
            mHead.setOrderId(orderId);
        }
    }

    public int getLoginFlag() {
        return mHead == null ? 0 : mHead.getLoginFlag();
    }

    public void setLoginFlag(int loginFlag) {
        if (mHead != null) {
            mHead.setLoginFlag(loginFlag);
        }
    }

    public boolean isEnd() {
        // A bag without a head counts as both ended and errored.
        return mHead == null ? true : mHead.isEnd();
    }

    public boolean isError() {
        return mHead == null ? true : mHead.isError();
    }

    public boolean isCancel() {
        return false;
    }

    /**
     * 获取大包的数据包大小
     */
    public int size() {
        // Wire length is head bytes plus body bytes plus a 4-byte checksum, matching the frame
        // MessageHelper.toBytes builds. For example, a 20-byte head with a 100-byte body gives
        // 124. The body size comes from the head, which toBytes sets before serializing.
        return mHead == null ? 0 : mHead.size() + mHead.getBodySize() + 4;
    }

    public MessageBag(MessageHead msgHead) {
        mHead = msgHead;
    }

    /**
     * Returns null for every property number unless a subclass overrides it. Callers that unbox
     * the result must expect that.
     */
    public <E> E getValue(int propNo) {
        return null;
    }

    /**
     * 判断给定的类型是否为该包体的实现类或该包体
     */
    public boolean isAnyFrom(Class<?>... msgBodyCls) {
        boolean ret = false;
        Class<?> thisCls = getClass();
        // An anonymous subclass such as new X(head){...} is treated as X, so type checks still
        // match the declared message type.
        if (thisCls.isAnonymousClass()) {
            thisCls = thisCls.getSuperclass();
        }
        for (Class<?> cls : msgBodyCls) {
            // The test is whether the argument is this bag's class or a subclass of it. A bag of
            // class A given subclass B returns true, but a bag of B given A returns false.
            if (thisCls.isAssignableFrom(cls)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isFromHead(Class<?> headCls) {
        boolean ret = false;
        if (mHead == null) {
            return ret;
        }
        Class<?> thisHCls = mHead.getClass();
        if (thisHCls.isAnonymousClass()) {
            thisHCls = thisHCls.getSuperclass();
        }
        // Uses the same direction as isAnyFrom: true when headCls is the head's class, with
        // anonymous subclasses unwrapped, or a subclass of it.
        ret = thisHCls.isAssignableFrom(headCls);
        return ret;
    }

    /**
     * <p>包文接收回调函数，当包文被接收成功时，由系统调用该函数</p>
     */
    public interface ICallback {
        void onReceive(MessageBag backBag);
    }

    /**
     * <p>包文回调处理</p>
     *
     * @param backBag 返回该包文的数据包
     * @return 若成功捕获到对应的包文，返回为true，否则返回false继续将数据包传递给下一个监听处理。
     */
    public boolean onCallbackByMsg(MessageBag backBag) {
        // Subclasses return true to stop the response being offered to further listeners.
        return false;
    }

    /**
     * <p>获取该消息的错误码</p>
     *
     * @return 返回该消息的错误码
     */
    public int getResultCode() {
        return mHead == null ? -1 : mHead.getResultCode();
    }

    /**
     * <p>获取应答该消息的返回描述</p>
     *
     * @param args 可选值，当返回描述为占位字符串时，使用该可选值来替换。
     * @return 返回该消息的错误描述
     */
    public String getResultDescribe(String... args) {
        return mHead == null ? "包头为空，无法取得错误信息！" : mHead.getResultDescribe(args);
    }

    /**
     * <p>向客户端返回错误码与错误描述，用于包类重写该方法以方便客户端获取更多的错误信息。</p>
     *
     * @param resultCode 错误码
     * @return 返回错误码描述
     */
    public String getDescribe(int resultCode, String... args) {
        return mHead == null ? "包头为空，无法取得错误信息！" : mHead.getDescribe(resultCode, args);
    }

    @Override
    public String toString() {
        Class<?> thisCls = getClass();
        if (thisCls.isAnonymousClass()) {
            thisCls = thisCls.getSuperclass();
        }
        // The result code is printed in hex so error codes with the high bit set read as 80xxxxxx.
        return mHead == null ? String.format("MessageBag = %s", thisCls.getSimpleName()) :
                String.format("%s,OrderId = %d,ResultCode = %X,Order = %d", thisCls.getSimpleName(), mHead.getOrderId(), mHead.getResultCode(), mHead.getOrder());
    }
}
