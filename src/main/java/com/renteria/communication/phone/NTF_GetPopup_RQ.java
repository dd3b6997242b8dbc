/*
 * Requests the popup settings with a header only. The constructor builds a MAMessageHead with this
 * ID, fill consumes nothing, and toBytes returns null, so no body bytes are supplied.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x00080002】通知消息类<br>
 * 消息说明：获取弹出设置<br>
 */
public class NTF_GetPopup_RQ extends MessageBag {

    /**
     * 消息ID
     */
    public static final int ID = 0x00080002;

    /**
     * 发送消息类型
     */
    public NTF_GetPopup_RQ() {
        super(new MAMessageHead(ID));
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
