/*
 * Builds the full purchase message: one payer record followed by every buyer, each with its own
 * list of maintenance fee entries. The buyer list sets the order and the map supplies each buyer's
 * fees, so both must be set before toBytes is called.
 */
package com.renteria.communication.message.Msg40088;

import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

public class PurchaseRequest implements ISerialize {
    private int version = 1;
    // 缴款人信息
    private PayerRequestInfo mPayerRequest;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PayerRequestInfo getPayerRequest() {
        return mPayerRequest;
    }

    public void setPayerRequest(PayerRequestInfo payerRequest) {
        mPayerRequest = payerRequest;
    }

    public List<BuyerRequestInfo> getBuyerRequestInfos() {
        return mBuyerRequestInfos;
    }

    public void setBuyerRequestInfos(List<BuyerRequestInfo> buyerRequestInfos) {
        mBuyerRequestInfos = buyerRequestInfos;
    }

    public HashMap<BuyerRequestInfo, List<MaintenanceFeeRequest>> getHashMap() {
        return mHashMap;
    }

    public void setHashMap(HashMap<BuyerRequestInfo, List<MaintenanceFeeRequest>> hashMap) {
        mHashMap = hashMap;
    }

    // 业主信息
    private List<BuyerRequestInfo> mBuyerRequestInfos;

    /**
     * Keyed by BuyerRequestInfo, which does not override equals or hashCode, so lookups match by
     * identity. The keys must be the very objects held in mBuyerRequestInfos, not equal-looking
     * copies.
     */
    private HashMap<BuyerRequestInfo, List<MaintenanceFeeRequest>> mHashMap;


    @Override
    public String toString() {
        return "PurchaseRequest{" +
                "version=" + version +
                ", mPayerRequest=" + mPayerRequest +
                ", mBuyerRequestInfos=" + mBuyerRequestInfos +
                ", mHashMap=" + mHashMap +
                '}';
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

            serialize.put(mPayerRequest);
            // Layout example with two buyers where the first owns one fee: version, payer, 2,
            // buyer0, 1, 2, fee0, buyer1, then buyer1's fee count and its fees.
            serialize.putInt(mBuyerRequestInfos.size());
            for (int i = 0; i < mBuyerRequestInfos.size(); i++) {
                serialize.put(mBuyerRequestInfos.get(i));
                // If a buyer has no map entry, list is null and the size call throws. The catch
                // below then logs it and the whole message becomes null.
                List<MaintenanceFeeRequest> list = mHashMap.get(mBuyerRequestInfos.get(i));
                serialize.putInt(list.size());
                for (int j = 0; j < list.size(); j++) {
                    // Type  MaintenanceFee - 2
                    serialize.putInt(2);
                    serialize.put(list.get(j));
                }
            }
            bs = serialize.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            bs = null;
        }
        return bs;
    }
}
