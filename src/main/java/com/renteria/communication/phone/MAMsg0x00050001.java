/*
 * Decodes the unified order result, a single string read by SerializeHelper.parseString. getValue
 * returns that string under PRO_UNIFIED_ORDER_RESULT, or null for unknown keys or before fill has
 * run. toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x00050001】统一下单结果消息类<br>
 * 消息说明：接收统一下单结果<br>
 */
public class MAMsg0x00050001 extends MessageBag {

    /**
     * 消息ID
     */
    public static final int ID = 0x00050001;

    /**
     * 统一下单结果
     */
    public static final int PRO_UNIFIED_ORDER_RESULT = 0x01;

    /**
     * Holds the string exactly as parsed; its format is not checked here.
     */
    private String mUnifiedOrderResult;

    /**
     * 接收消息类型
     */
    public MAMsg0x00050001(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int pro) {
        E e = null;
        switch (pro) {
            case PRO_UNIFIED_ORDER_RESULT:
                e = (E) mUnifiedOrderResult;
                break;
            default:
                break;
        }
        return e;
    }

    @Override
    public void fill(ByteBuffer bb) throws ParseException {
        int index = bb.position();
        try {
            // The whole body is treated as one string, and any bytes after it are left unread by
            // this method.
            mUnifiedOrderResult = SerializeHelper.parseString(bb);
        } catch (Exception e) {
            ((Buffer) bb).position(index);
            // The position has already been restored to its value on entry. The error becomes a
            // ParseException whose offset is SystemMethod.getLineNumber(e) and whose stack trace
            // is copied from e.
            ParseException pExp = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pExp.setStackTrace(e.getStackTrace());
            pExp.initCause(e.getCause());
            throw pExp;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
