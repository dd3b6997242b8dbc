/*
 * Decodes a purchase requery response. fill reads a version, a string, then a list of
 * BuyerPurchaseResult entries, each of which parses its own account, amount and maintenance-fee
 * items. Unlike PurchaseResponse, there is no total-amount int between the string and the list,
 * and toBytes returns an empty array.
 */
package com.renteria.communication.message.Msg50089;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class RequeryPurchaseResponse implements ISerialize {
    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    //版本号
    private int version;
    public int getVersion() {
        return version;
    }

    //统一下单结果
    private String UnifiedOrderResult;
    public String getUnifiedOrderResult() {
        return UnifiedOrderResult;
    }


    //各买家的购买结果
    private List<BuyerPurchaseResult> mPurchaseResults;
    public List<BuyerPurchaseResult> getPurchaseResults() {
        return mPurchaseResults;
    }

    @Override
    public String toString() {
        return "RequeryPurchaseResponse{" +
                "version=" + version +
                ", UnifiedOrderResult='" + UnifiedOrderResult + '\'' +
                ", mPurchaseResults=" + mPurchaseResults +
                '}';
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // On any failure, including one in a nested entry, the buffer is set back here. The error
        // is then rethrown as a ParseException with the message, stack trace and cause of the
        // original.
        int offSet = buffer.position();
        try {
            version = buffer.getInt();
            UnifiedOrderResult = SerializeHelper.parseString(buffer);
            mPurchaseResults = SerializeHelper.parseIMsgSerializes(buffer, BuyerPurchaseResult.class);
        } catch (Exception ex) {
            buffer.position(offSet);
            ParseException ne = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            ne.setStackTrace(ex.getStackTrace());
            ne.initCause(ex.getCause());
            throw ne;
        }
    }
}
