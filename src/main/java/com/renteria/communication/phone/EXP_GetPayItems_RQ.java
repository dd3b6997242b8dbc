/*
 * Request for payment items: a boolean chooses the operation code, 0 for the total amount only and
 * 1 for the full item list, and toBytes writes that single int.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 请求获取缴费项目
 */
public class EXP_GetPayItems_RQ extends MessageBag {

    public static final int ID = 0x4000C;

    /**
     * 操作码 0-获取缴费项目总金额 1-获取缴费项目列表
     */
    private int mOperation;


    public EXP_GetPayItems_RQ(boolean isOnlyTotalAmount) {
        super(new MAMessageHead(ID));
        // For example, new EXP_GetPayItems_RQ(true) sends 0, and false sends 1.
        this.mOperation = isOnlyTotalAmount ? 0 : 1;
    }


    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(mOperation);
        } catch (Exception e) {
            // Here a failure is only logged; the method still returns whatever bytes were written.
            L.e(getClass().getSimpleName(), e);
        }
        return byteSerialize.toArray();
    }

}
