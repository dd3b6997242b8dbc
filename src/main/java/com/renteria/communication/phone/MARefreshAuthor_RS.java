/*
 * The reply to the third-level door refresh. fill leaves the buffer untouched and toBytes returns
 * null, so only the MessageHead carries information, and the class defines no PRO_ keys.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【MARefreshAuthor_RS】更新小区三级门信息<br> 消息说明：更新小区三级门信息<br>
 * 返回。<br>
 */
public class MARefreshAuthor_RS extends MessageBag { // RS

    /**
     * 消息ID
     */
    public static final int ID = 0x00010057;

    public MARefreshAuthor_RS(MessageHead msgHead) {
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
