/*
 * Builds the request body for a purchase requery. The setters fill the fields, then toBytes writes
 * version, order number and service id, in that order, through ByteSerialize.
 */
package com.renteria.communication.message.Msg40089;

import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class RequeryPurchaseRequest implements ISerialize {



    public RequeryPurchaseRequest() {
        // Version defaults to 1, so a request built without setVersion still carries a version.
        version = 1;
    }

    private int version;
    public void setVersion(int version) {
        this.version = version;
    }


    private String OrderNO;
    public void setOrderNO(String OrderNO) {
        this.OrderNO = OrderNO;
    }

    //业主服务id
    private String LLServiceGuid;
    public void setLLServiceGuid(String LLServiceGuid) {
        this.LLServiceGuid = LLServiceGuid;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();

    }


    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(version);
            buffer.putString(OrderNO);
            buffer.putServerId(LLServiceGuid, true);
            return buffer.toArray();
        } catch (Exception ex) {
            // On any exception, toBytes passes it to L.e under the class's simple name and returns
            // null instead of throwing, so callers must check for null.
            L.e(getClass().getSimpleName(), ex);
        }
        return null;
    }
}
