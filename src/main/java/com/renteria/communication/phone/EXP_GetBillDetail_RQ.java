/*
 * Request for one bill's detail: the constructor stores a bill type and a bill number, and toBytes
 * writes them as an int followed by a string. Nothing is parsed from incoming data.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 请求获取账单明细
 */
public class EXP_GetBillDetail_RQ extends MessageBag {

    public static final int ID = 0x4000E;

    /**
     * 账单类型
     */
    private int mBillType;
    /**
     * 账单号
     */
    private String mBillNo;

    public EXP_GetBillDetail_RQ(int billType, String billNo) {
        super(new MAMessageHead(ID));
        this.mBillType = billType;
        this.mBillNo = billNo;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(mBillType);
            byteSerialize.putString(mBillNo);
        } catch (Exception e) {
            // A serialization failure is logged and yields null instead of a partial body.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return byteSerialize.toArray();
    }

}
