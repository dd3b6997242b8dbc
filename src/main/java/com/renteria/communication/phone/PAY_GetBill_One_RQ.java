/*
 * Encodes a request for a single bill from the bill type, order number and server id given to the
 * constructor. toBytes writes them in that order. fill reads nothing; this message is only
 * encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class PAY_GetBill_One_RQ extends MessageBag {
    public static final int ID = 262284;
    private String mOrderNO;
    private String llServiceGuid;
    private int mBillType;

    public PAY_GetBill_One_RQ(int billType, String orderNO, String serverId) {
        super(new MAMessageHead(ID));
        this.mBillType = billType;
        this.mOrderNO = orderNO;
        this.llServiceGuid = serverId;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(mBillType);        //2 扩展费用
            buffer.putString(mOrderNO);    //帐单编码
            // A failure in any put is logged, and the bytes written before it are still returned.
            buffer.putServerId(llServiceGuid, true);    //服务器ID
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }
}
