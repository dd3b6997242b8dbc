/*
 * Holds a service's extended charging and notification settings and converts them to and from a
 * versioned binary layout through ISerialize. toBytes always writes version 4 with every field, in
 * the same order that fill reads them. fill reads the leading version and then reads only the
 * notify map for version 2 and up, the three check values for 3 and up, and activeCardMethod for 4
 * and up. An older payload therefore leaves those fields with whatever values the object already
 * held; the map is the only state fill resets.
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
import java.util.HashMap;
import java.util.Map;

/**
 * 服务扩展配置（收费/计费配置)
 * <p/>
 */
public class LowServiceExConfig implements ISerialize {
    /**
     * Attribute bits: 0x1 and 0x2 are separate, so an attribute of 3 means both activation and
     * payment are needed and 0 means neither.
     */
    public static final int ATTRIBUTE_NONE = 0;
    /**
     * 需激活
     */
    public static final int ATTRIBUTE_NEED_ACTIVATE = 0x1;
    /**
     * 需收费
     */
    public static final int ATTRIBUTE_NEED_PAYMENT = 0x2;

    /**
     * 版本，用于扩展
     */
    private static final int VERSION = 4;

    /**
     * ServiceInfo ID
     */
    private String mServerId;

    /**
     * 属性
     */
    private int mAttribute;

    /**
     * 预检出服务时间（天）
     */
    private int preCheckExpireDays;
    /**
     * 默认服务天数
     */
    private int mDefaultCardValidDay;

    /**
     * 激活服务间隔
     */
    private int mActivateCardInterval;

    /**
     * 通知模板，用于发送激活通知
     */
    private String mNotifyMessage;

    /**
     * 模块类型
     */
    private int mSMSModuleType;

    /**
     * 模板号
     */
    private int mSMSTemplateId;


    /**
     * 通知配置
     */
    public Map<String, LowNotifyConfig> notifyConfigDic = new HashMap<String, LowNotifyConfig>();

    /**
     * 开始检测通知时间
     */
    private int startCheckNotifyTime;
    /**
     * 结束检测通知时间
     */
    private int endCheckNotifyTime;
    /**
     * 激活方式
     */
    private int activeCardMethod;


    /**
     * A fresh instance has every int at 0, both strings null and an empty map until fill or the
     * setters supply values.
     */
    public LowServiceExConfig() {

    }

    public String getServiceId() {
        return mServerId;
    }

    /**
     * The setters for the m-prefixed fields return this so calls can be chained; those for the
     * later check and activation fields return void.
     */
    public LowServiceExConfig setServerId(String serverId) {
        this.mServerId = serverId;
        return this;
    }

    public int getAttribute() {
        return mAttribute;
    }

    public LowServiceExConfig setAttribute(int attribute) {
        this.mAttribute = attribute;
        return this;
    }

    public int getDefaultCardValidDay() {
        return mDefaultCardValidDay;
    }

    public LowServiceExConfig setDefaultCardValidDay(int defaultCardValidDay) {
        this.mDefaultCardValidDay = defaultCardValidDay;
        return this;
    }

    public int getActivateCardInterval() {
        return mActivateCardInterval;
    }

    public LowServiceExConfig setActivateCardInterval(int activateCardInterval) {
        this.mActivateCardInterval = activateCardInterval;
        return this;
    }

    public String getNotifyMessage() {
        return mNotifyMessage;
    }

    public LowServiceExConfig setNotifyMessage(String notifyMessage) {
        this.mNotifyMessage = notifyMessage;
        return this;
    }

    public int getSMSModuleType() {
        return mSMSModuleType;
    }

    public LowServiceExConfig setSMSModuleType(int SMSModuleType) {
        this.mSMSModuleType = SMSModuleType;
        return this;
    }

    public int getSMSTemplateId() {
        return mSMSTemplateId;
    }

    /**
     * Takes an argument: it stores the template number and returns this, like the chained setters
     * above.
     */
    public LowServiceExConfig getSMSTemplateId(int SMSTemplateId) {
        this.mSMSTemplateId = SMSTemplateId;
        return this;
    }

    public int getPreCheckExpireDays() {
        return preCheckExpireDays;
    }

    public void setPreCheckExpireDays(int preCheckExpireDays) {
        this.preCheckExpireDays = preCheckExpireDays;
    }

    public int getStartCheckNotifyTime() {
        return startCheckNotifyTime;
    }

    public void setStartCheckNotifyTime(int startCheckNotifyTime) {
        this.startCheckNotifyTime = startCheckNotifyTime;
    }

    public int getEndCheckNotifyTime() {
        return endCheckNotifyTime;
    }

    public void setEndCheckNotifyTime(int endCheckNotifyTime) {
        this.endCheckNotifyTime = endCheckNotifyTime;
    }

    public int getActiveCardMethod() {
        return activeCardMethod;
    }

    public void setActiveCardMethod(int activeCardMethod) {
        this.activeCardMethod = activeCardMethod;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // The start position is kept so that on any failure the buffer is rewound and the caller
        // sees it unconsumed.
        int position = buffer.position();
        try {
            // Clearing first means a payload below version 2 ends with an empty map, and a second
            // fill does not keep keys from an earlier parse.
            this.notifyConfigDic.clear();
            // A version above 4 is read like version 4; any bytes after activeCardMethod stay
            // unread in the buffer.
            int version = buffer.getInt();
            this.mServerId = SerializeHelper.parseGuid(buffer, true);
            this.mAttribute = buffer.getInt();
            this.mDefaultCardValidDay = buffer.getInt();
            this.mActivateCardInterval = buffer.getInt();
            this.mNotifyMessage = SerializeHelper.parseString(buffer);
            this.mSMSModuleType = buffer.getInt();
            this.mSMSTemplateId = buffer.getInt();
            // Version2加入notifyConfigDic数据
            if (version >= 2) {
                // The map is a count followed by that many key/value pairs; a count of 0 or below
                // adds nothing, and a repeated key keeps the later value.
                int Length = buffer.getInt();
                for (int i = 0; i < Length; i++) {
                    String key = SerializeHelper.parseString(buffer);
                    LowNotifyConfig Value = SerializeHelper.parseIMsgSerialize(buffer, LowNotifyConfig.class);
                    notifyConfigDic.put(key, Value);
                }


            }
            // Version3加入检测配置数据
            if (version >= 3) {
                // A version 2 payload skips this block and the next, so these four fields keep
                // their previous values, which are 0 on a new instance.
                preCheckExpireDays = buffer.getInt();
                startCheckNotifyTime = buffer.getInt();
                endCheckNotifyTime = buffer.getInt();
            }
            if (version >= 4) {
                activeCardMethod = buffer.getInt();
            }
        } catch (Exception e) {
            ((Buffer) buffer).position(position);
            // Any failure, such as a BufferUnderflowException from a short buffer, is rethrown as
            // a ParseException whose offset comes from SystemMethod.getLineNumber(e); it copies
            // e's stack trace but takes e's cause, not e itself, as its cause.
            ParseException pe = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pe.setStackTrace(e.getStackTrace());
            pe.initCause(e.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(VERSION);
            byteSerialize.putServerId(mServerId, true);
            byteSerialize.putInt(mAttribute);
            byteSerialize.putInt(mDefaultCardValidDay);
            byteSerialize.putInt(mActivateCardInterval);
            byteSerialize.putString(mNotifyMessage);
            byteSerialize.putInt(mSMSModuleType);
            byteSerialize.putInt(mSMSTemplateId);
            // Entries follow HashMap iteration order, which is unspecified, so two equal maps can
            // produce different bytes, though fill rebuilds the same map from either.
            byteSerialize.putInt(notifyConfigDic.size());
            for (Map.Entry<String, LowNotifyConfig> entry : notifyConfigDic.entrySet()) {
                byteSerialize.putString(entry.getKey());
                // Each value must be written in the form SerializeHelper.parseIMsgSerialize
                // consumes in fill, or every later field would be read from the wrong offset.
                byteSerialize.put(entry.getValue());
            }

            byteSerialize.putInt(preCheckExpireDays);
            byteSerialize.putInt(startCheckNotifyTime);
            byteSerialize.putInt(endCheckNotifyTime);

            byteSerialize.putInt(activeCardMethod);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // Unlike the other toBytes methods in this package, failure is logged and thrown as
            // IllegalStateException, so this method never returns null.
            throw new IllegalStateException(e);
        }
        return byteSerialize.toArray();
    }


}
