/*
 * An empty success notice: fill consumes nothing from the buffer and toBytes returns null, so the
 * message carries only its MessageHead and has no PRO_ keys.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x0001005F】成功通知消息类<br>
 * 消息说明：客户端成功通知消息<br>
 */
public class MAMsg0x0001005F extends MessageBag {

    /**
     * 消息ID
     */
    public static final int ID = 0x0001005F;

    /**
     * 接收消息类型
     *
     * @param msgHead 消息头
     */
    public MAMsg0x0001005F(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public void fill(ByteBuffer bb) throws ParseException {
        bb.position();
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
