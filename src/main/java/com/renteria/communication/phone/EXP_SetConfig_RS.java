/*
 * Reply to the set-config request with no body: fill reads nothing, toBytes returns null, and the
 * private constructor allows creation only from within this class.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 设置收费功能反馈
 */
public class EXP_SetConfig_RS extends MessageBag {

    public static final int ID = 0x5000B;


    private EXP_SetConfig_RS() {
        super(new MAMessageHead(ID));
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {

    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
