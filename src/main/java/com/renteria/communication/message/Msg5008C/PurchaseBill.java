/*
 * Parses a purchase bill. fill lets BaseBill read its name and description block, then reads a
 * second length-prefixed block holding a version, the payer entry and a count of buyer entries,
 * each followed by its own list of commodities. Buyers are kept in order in a list and are also
 * mapped to their maintenance-fee commodities.
 */
package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PurchaseBill extends BaseBill {

    @Override
    public int getType() {
        return 7;
    }

    public int getVersion() {
        return version;
    }

    private int version;
    
    
    public PayerInfo getPayerInfo() {
        return mPayerInfo;
    }

    private PayerInfo mPayerInfo;
    
    public List<BuyerInfo> getBuyerInfoList() {
        return mBuyerInfoList;
    }

    private List<BuyerInfo> mBuyerInfoList;
    

    public HashMap<BuyerInfo, List<MaintenanceFee>> getBuyerInfoListHashMap() {
        return mBuyerInfoListHashMap;
    }

    /**
     * BuyerInfo as shown defines no equals or hashCode, so keys match by identity; look up entries
     * with the objects from getBuyerInfoList.
     */
    private HashMap<BuyerInfo, List<MaintenanceFee>> mBuyerInfoListHashMap;

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {

        int mark = buffer.position();
        try {
            super.fill(buffer);

            // The prefix includes its own 4 bytes, and the whole block is copied out so the nested
            // reads stay inside it and the outer buffer ends right after it.
            int size = buffer.getInt() - 4;
            if (size < 0 || size > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid length: " + size);
            }

            byte[] bb = new byte[size];
            buffer.get(bb);
            ByteBuffer byteBuffer = SerializeHelper.createBuffer(bb);

            version = byteBuffer.getInt();

            mPayerInfo = SerializeHelper.parseIMsgSerialize(byteBuffer, PayerInfo.class);
            int pairCount = byteBuffer.getInt();

            // Both collections are made new on each fill, so refilling replaces earlier buyers
            // instead of adding to them.
            mBuyerInfoListHashMap = new HashMap<>();
            mBuyerInfoList = new ArrayList<>();
            for (int i = 0; i < pairCount; i++) {
                BuyerInfo buyerInfo = SerializeHelper.parseIMsgSerialize(byteBuffer, BuyerInfo.class);
                mBuyerInfoList.add(buyerInfo);

                int commodityCount = byteBuffer.getInt();
                List<MaintenanceFee> maintenanceFeeList = new ArrayList<>();
                for (int j = 0; j < commodityCount; j++) {
                    // Each commodity starts with a 4-byte type tag. For a tag of 2 a
                    // MaintenanceFee is read next; for any other tag only the tag is consumed.
                    int commodityType = byteBuffer.getInt();
                    switch (commodityType) {
                        // 物业费商品
                        case 2:
                            MaintenanceFee maintenanceFee = SerializeHelper
                                    .parseIMsgSerialize(byteBuffer, MaintenanceFee.class);
                            maintenanceFeeList.add(maintenanceFee);
                            break;
                        default:
                            break;
                    }
                }

                // For example, a pairCount of 2 with commodity counts 3 and 0 gives a list of 2
                // buyers and a map whose lists hold up to 3 fees and 0 fees.
                mBuyerInfoListHashMap.put(buyerInfo, maintenanceFeeList);
            }

        } catch (Exception e) {
            ((Buffer) buffer).position(mark);
            ParseException parseException = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            parseException.setStackTrace(e.getStackTrace());
            parseException.initCause(e.getCause());
            throw parseException;
        }

    }

    @Override
    public String toString() {
        return "PurchaseBill{" +
                "version=" + version +
                ", mPayerInfo=" + mPayerInfo +
                ", mBuyerInfoList=" + mBuyerInfoList +
                ", mBuyerInfoListHashMap=" + mBuyerInfoListHashMap +
                '}';
    }
}
