/*
 * Base class for a message header carrying version, login flag, message id, body size, group
 * order, group order id and result code. Subclasses supply their own byte length, the body class
 * for a message id, and result descriptions. The end and error checks derive purely from order and
 * result code. MessageHelper creates subclasses through their public no-argument constructor and
 * fills them from the head bytes. It then uses getBodyType(getId()) to choose the body class.
 */
package com.renteria.communication;

import com.renteria.serialize.ISerialize;

/**
 * <p>通绎包文中包头模板类，用于判断传输数据包的有效性。</p>
 *
 */
public abstract class MessageHead implements ISerialize {
    /**
     * 固定包头 0X00000000
     */
    public static final int REQUEST_HEAD = 0x00000000;
    /**
     * 最终结果包头 0X00010000
     */
    public static final int RESPONSE_HEAD = 0x00010000;
    /**
     * 最终耗费结果包头 0X00050000
     */
    public static final int RESPONSE_EXPENSE_HEAD = 0x00050000;
    /**
     * 耗费包头 0X00040000
     */
    public static final int REQUEST_EXPENSE_HEAD = 0x00040000;
    /**
     * 最终消息通知包头 0x00090000
     */
    public static final int RESPONSE_NOTIFYMESSAGE_HEAD = 0x00090000;
    /**
     * 消息通知包头 0X00080000
     */
    public static final int REQUEST_NOTIFYMESSAGE_HEAD = 0x00080000;
    /**
     * 固定正确回复 0X00000000
     */
    public static final int RESULT_CODE_OK_FIX = 0x00000000;
    /**
     * 固定错误回复 0X80000000
     */
    public static final int RESULT_CODE_ERROR_FIX = 0x80000000;
    /**
     * Version defaults to 1 until set or filled from data.
     */
    private float mVersion = 1;
    /**
     * Login flag defaults to 0, the same value MessageBag reports when it has no head.
     */
    private int mLoginFlag = 0;
    /**
     * <p>包文ID</p>
     */
    private int mId;
    /**
     * <p>包体大小</p>
     */
    private int mBodySize;
    /**
     * <p>包文消息顺序，一组消息共享同一个消息顺序。</p>
     */
    private int mOrder;
    /**
     * <p>包文标识ID，一组消息共享同一个标识ID，用于判断消息为同一组消息。</p>
     */
    private int mOrderId;
    /**
     * <p>包文结果返回码</p>
     */
    private int mResultCode;

    public MessageHead() {
    }

    public float getVersion() {
        return mVersion;
    }

    public void setVersion(float mVersion) {
        this.mVersion = mVersion;
    }

    public int getLoginFlag() {
        return mLoginFlag;
    }

    public void setLoginFlag(int mLoginFlag) {
        this.mLoginFlag = mLoginFlag;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public int getOrderId() {
        return mOrderId;
    }

    public void setOrderId(int orderId) {
        this.mOrderId = orderId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    public int getBodySize() {
        return mBodySize;
    }

    public void setBodySize(int mBodySize) {
        this.mBodySize = mBodySize;
    }

    public boolean isEnd() {
        // Any order of zero or more marks the last message of a group. A negative order, for
        // example -1, means more messages follow.
        return mOrder >= 0;
    }

    public boolean isOK() {
        return !isError();
    }

    public boolean isError() {
        // A result code of exactly 1 or any code with the high bit set is an error. So 0x80000003
        // and 1 are errors, while 0 and 2 are OK.
        return 1 == mResultCode || (mResultCode & 0x80000000) == 0x80000000;
    }

    /**
     * <p>创建包文包头类</p>
     *
     * @param id 包文ID
     */
    public MessageHead(int id) {
        this();
        // The id set here is what getBodyType is later asked about when a body is created for this
        // head.
        mId = id;
    }

    /**
     * <p>获取包文ID对应的包体类型</p>
     * @param id 包头中的菜单ID
     * @return id对应的包体类型
     */
    public abstract Class<?> getBodyType(int id);

    /**
     * <p>应答对方的返回描述，生成该返回结果的描述信息。</p>
     *
     * @param args 可选值，当返回描述为占位字符串时，使用该可选值来替换。
     * @return 返回给对方的错误描述
     */
    public abstract String getResultDescribe(String... args);

    /**
     * <p>向客户端返回错误码与错误描述，用于包类重写该方法以方便客户端获取更多的错误信息。</p>
     *
     * @param resultCode 错误码
     * @return 返回错误码描述
     */
    public abstract String getDescribe(int resultCode, String... args);

    /**
     * Byte length of this header alone. MessageBag.size adds body size and 4 checksum bytes to it.
     */
    public abstract int size();
}
