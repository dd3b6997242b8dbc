/*
 * Encodes a commodity request as two ints, its version and then CommodityID. MaintenanceFeeRequest
 * extends it and places these bytes ahead of its own fields.
 */
package com.renteria.communication.message.Msg40088;

import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class CommodityRequest implements ISerialize {
    private int version = 1;
    // 维修基金ID
    private int CommodityID;

    public void setCommodityID(int commodityID) {
        CommodityID = commodityID;
    }


    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        int pos = buff.position();


    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        byte[] bs;
        try {
            serialize.putInt(version);
            serialize.putInt(CommodityID);
            bs = serialize.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            bs = null;
        }
        return bs;
    }
}
