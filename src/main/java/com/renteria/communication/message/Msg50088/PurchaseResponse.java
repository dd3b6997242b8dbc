/*
 * Decodes a purchase response. In wire order, fill reads a version int, a string, a total-amount
 * int, then a list of BuyerResponse entries. SerializeHelper does the string and list decoding,
 * each BuyerResponse parses its own maintenance-fee items, and toBytes returns an empty array.
 */
package com.renteria.communication.message.Msg50088;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class PurchaseResponse implements ISerialize {
    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    //版本
    private int version;
    public int getVersion(){
        return version;
    }

    private String UnifiedOrderResult;
    public String getUnifiedOrderResult(){
        return UnifiedOrderResult;
    }

    //数量
    private int TotalAmount;
    public int getTotalAmount(){
        return TotalAmount;
    }


    private List<BuyerResponse> mBuyerResponseList;
    public List<BuyerResponse> getBuyerResponseList(){
        return mBuyerResponseList;
    }

    @Override
    public String toString(){
        return "PurchaseResponse{" +
                "version=" + version +
                ", UnifiedOrderResult='" + UnifiedOrderResult + '\'' +
                ", TotalAmount=" + TotalAmount +
                ", mBuyerResponseList=" + mBuyerResponseList +
                '}';
    }


    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // The start position lets a failure anywhere, including inside a nested BuyerResponse,
        // rewind the whole response before the ParseException is rethrown.
        int offSet = buffer.position();
        try {
            version = buffer.getInt();
            UnifiedOrderResult = SerializeHelper.parseString(buffer);
            TotalAmount = buffer.getInt();
            // The list is read last, so its entries must be the final content after TotalAmount.
            mBuyerResponseList = SerializeHelper.parseIMsgSerializes(buffer,BuyerResponse.class);
        } catch (Exception ex) {
            buffer.position(offSet);
            ParseException ne = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            ne.setStackTrace(ex.getStackTrace());
            ne.initCause(ex.getCause());
            throw ne;
        }
    }
}
