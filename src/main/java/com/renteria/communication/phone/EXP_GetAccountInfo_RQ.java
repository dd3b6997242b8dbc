/*
 * Request for the charging account info. It carries no body, so fill reads nothing and toBytes
 * returns null, leaving only the header built from ID.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 请求获取收费账户信息
 */
public class EXP_GetAccountInfo_RQ extends MessageBag {

    public static final int ID = 0x40007;


    public EXP_GetAccountInfo_RQ() {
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
