/*
 * Abstract base for messages: on top of NotifyKey's id and type it carries content, creation and
 * expiry times, an attribute bit set and a send platform. It reads and writes them as version, id,
 * content, creation time, attribute, expiry time and platform. Each subclass wraps these bytes in
 * a length-prefixed section of its own and calls super.fill on just that section. toBytes returns
 * null on failure, which makes the subclasses' toBytes return null as well.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 消息实体类，实现ISerialize接口，支持Byte模式反序列化和序列化
 */
public abstract class Notify extends NotifyKey implements ISerialize {
    /**
     * Attribute bits; a new Notify starts with ATTRIBUTE_WILL_EXPIRE, which is 1.
     */
    public static final int ATTRIBUTE_NONE = 0;
    public static final int ATTRIBUTE_WILL_EXPIRE = 0x1;

    /**
     * 版本
     */
    private static final int VERSION = 1;

    /**
     * 消息内容
     */
    private String mContent;

    /**
     * 消息创建时间
     */
    private Date mCreateTime;

    /**
     * 消息超时时间
     */
    private Date mExpiredTime;

    /**
     * 消息属性
     */
    private int mAttribute;

    public String getContent() {
        return mContent;
    }

    public Notify setContent(String content) {
        this.mContent = content;
        return this;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public Notify setCreateTime(Date createTime) {
        this.mCreateTime = createTime;
        return this;
    }

    public Date getExpiredTime() {
        return mExpiredTime;
    }

    public Notify setExpiredTime(Date expiredTime) {
        this.mExpiredTime = expiredTime;
        return this;
    }

    public int getAttribute() {
        return mAttribute;
    }

    public Notify setAttribute(int attribute) {
        this.mAttribute = attribute;
        return this;
    }

    public static final int SEND_PLATFORM_UNKNOWN = 0;
    public static final int SEND_PLATFORM_APP = 1;

    /**
     * 发送平台
     */
    private int mSendPlatform;

    /**
     * There is no setter, so the platform changes only through the constructor or fill.
     */
    public int getSendPlatform() {
        return mSendPlatform;
    }

    /**
     * Defaults: id 0, empty content, both times set to the moment of construction, attribute
     * WILL_EXPIRE and platform APP.
     */
    public Notify() {
        this.setId(0);
        this.mContent = "";
        this.mCreateTime = new Date();
        this.mExpiredTime = new Date();
        this.mAttribute = ATTRIBUTE_WILL_EXPIRE;
        this.mSendPlatform = SEND_PLATFORM_APP;
    }

    public Notify(String content) {
        this();
        this.mContent = content;
    }

    /**
     * Does nothing here, and NotifyByGeneral, NotifyByPopup and NotifyByUnknown do not override
     * it.
     */
    public void onSendFinish(String Error) {
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int position = buffer.position();
        try {
            // The version is read only to move past it; every field below is read whatever its
            // value.
            int version = buffer.getInt();
            this.setId(buffer.getLong());
            this.mContent = SerializeHelper.parseString(buffer);
            // The attribute sits between the two dates, matching toBytes rather than the field
            // declaration order.
            this.mCreateTime = SerializeHelper.parseStringDate(buffer);
            this.mAttribute = buffer.getInt();
            this.mExpiredTime = SerializeHelper.parseStringDate(buffer);
            this.mSendPlatform = buffer.getInt();
        } catch (Exception e) {
            ((Buffer) buffer).position(position);
            ParseException pe = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pe.setStackTrace(e.getStackTrace());
            pe.initCause(e.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        byte[] result = null;
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(VERSION);
            byteSerialize.putLong(this.getId());
            byteSerialize.putString(this.mContent);
            byteSerialize.putDateToString(this.mCreateTime);
            byteSerialize.putInt(this.mAttribute);
            byteSerialize.putDateToString(this.mExpiredTime);
            byteSerialize.putInt(this.mSendPlatform);

            result = byteSerialize.toArray();
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return result;
    }
}
