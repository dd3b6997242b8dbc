/*
 * Decodes the general configuration pushed down by the property side. fill reads a count and, when
 * it is positive, a GUID and then a JSON string that Gson turns into a LowServerConfigInfo.
 * getValue returns that object under PRO_LOW_SERVER_CONFIG_CONFIG, or null when nothing was parsed
 * or the key is unknown. toBytes returns null.
 */
package com.renteria.communication.phone;

import android.text.TextUtils;

import com.expand.util.SystemMethod;
import com.google.gson.Gson;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.LowServerConfigInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【MAMsg0x0001005E】物业下发的通用配置<br>
 * 消息说明：接收物业下发的通用配置（JSON格式）<br>
 */
public class MAMsg0x0001005E extends MessageBag {

    /**
     * 消息ID
     */
    public static final int ID = 0x0001005E;

    public static final int PRO_LOW_SERVER_CONFIG_CONFIG = 0x01; // 通用配置

    /**
     * Stays null when the body is empty, the count is zero or less, or the JSON string is empty.
     */
    private LowServerConfigInfo mLowServerConfigInfo;

    /**
     * 接收消息类型
     *
     * @param msgHead 消息头
     */
    public MAMsg0x0001005E(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public void fill(ByteBuffer bb) throws ParseException {
        int index = bb.position();
        try {
            // An empty body is accepted and leaves no config, because getInt is never reached.
            if (bb.remaining() > 0) {
                int count = bb.getInt();
                // Only one GUID-and-string entry is read, even when the count is above 1.
                if(count > 0) {
                    // The GUID is read only to move the position past it; its value is not stored.
                    SerializeHelper.parseGuid(bb, true);
                    String data = SerializeHelper.parseString(bb);
                    if (!TextUtils.isEmpty(data)) {
                        mLowServerConfigInfo = new Gson().fromJson(data, LowServerConfigInfo.class);
                    }
                }
            }
        } catch (Exception e) {
            ((Buffer) bb).position(index);
            e.printStackTrace();
            // Any failure, including malformed JSON from Gson, prints the stack trace, resets the
            // buffer and surfaces as ParseException.
            ParseException pExp = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pExp.setStackTrace(e.getStackTrace());
            pExp.initCause(e.getCause());
            throw pExp;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int pro) {
        E e = null;
        switch (pro) {
            case PRO_LOW_SERVER_CONFIG_CONFIG:
                e = (E) mLowServerConfigInfo;
                break;
            default:
                break;
        }
        return e;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
