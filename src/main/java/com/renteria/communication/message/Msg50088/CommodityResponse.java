/*
 * Holds one commodity record that fill decodes as four consecutive ints: version, commodity id,
 * amount and goods state, 16 bytes in all. MaintenanceFeeResponse reuses this fill for the first
 * block of its data, and toBytes returns an empty array.
 */
package com.renteria.communication.message.Msg50088;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class CommodityResponse implements ISerialize {

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    private int version;
    public int getVersion() {
        return version;
    }

    //商品id
    private int CommodityID;
    public int getCommodityID() {
        return CommodityID;
    }

    //数量
    private int Amount;
    public int getAmount() {
        return Amount;
    }

    //商品所处状态
    private int GoodsState;
    public int getGoodsState() {
        return GoodsState;
    }


    @Override
    public String toString() {
        return "CommodityResponse{" +
                "version=" + version +
                ", CommodityID=" + CommodityID +
                ", Amount=" + Amount +
                ", GoodsState=" + GoodsState +
                '}';
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // If any getInt runs past the limit, the buffer is set back to this position and the error
        // is rethrown as a ParseException. The buffer is therefore left where fill began.
        int offSet = buffer.position();
        try {
            version = buffer.getInt();
            CommodityID = buffer.getInt();
            Amount = buffer.getInt();
            GoodsState = buffer.getInt();
        } catch (Exception ex) {
            buffer.position(offSet);
            ParseException ne = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            ne.setStackTrace(ex.getStackTrace());
            ne.initCause(ex.getCause());
            throw ne;
        }
    }
}
