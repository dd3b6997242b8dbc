/*
 * Decodes one buyer's entry of a purchase response. fill reads a version, an AccountKey, an
 * amount, then a count of type-tagged items, keeping only maintenance-fee items in a list.
 * PurchaseResponse builds its list of these through SerializeHelper.parseIMsgSerializes, and
 * toBytes returns an empty array.
 */
package com.renteria.communication.message.Msg50088;

import com.expand.util.SystemMethod;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class BuyerResponse implements ISerialize {

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    private int version;
    public int getVersion(){
        return version;
    }

    private AccountKey MJAccount;
    public AccountKey getMJAccount(){
        return MJAccount;
    }

    private int Amount;
    public int getAmount(){
        return Amount;
    }


    private List<MaintenanceFeeResponse> mMaintenanceFeeResponseList;
    /**
     * Returns the maintenance-fee list built by fill; it is null until fill has run.
     */
    public List<MaintenanceFeeResponse> getCommodityResponseList(){
        return mMaintenanceFeeResponseList;
    }

    @Override
    public String toString(){
        return "BuyerResponse{" +
                "version=" + version +
                ", MJAccount=" + MJAccount +
                ", Amount=" + Amount +
                ", mMaintenanceFeeResponseList=" + mMaintenanceFeeResponseList +
                '}';
    }


    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // The start position is kept so that a failed parse can rewind the buffer to where this
        // entry began.
        int offSet = buffer.position();
        try {
            version = buffer.getInt();
            MJAccount = SerializeHelper.parseIMsgSerialize(buffer,AccountKey.class);
            Amount = buffer.getInt();
            int count = buffer.getInt();
            L.d("count","count-->"+count);
            mMaintenanceFeeResponseList =new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Each item starts with a four-byte type tag, and only tag 2 is followed by a
                // parsed MaintenanceFeeResponse. For any other tag the loop moves on having read
                // just the tag; with count 3 and tags 2, 2, 5, the list ends with two entries.
                int type = buffer.getInt();
                L.d("type","type-->"+type);
                switch (type) {

                    // 维修费
                    case 2:
                        MaintenanceFeeResponse maintenanceFeeResponse = SerializeHelper.parseIMsgSerialize(buffer, MaintenanceFeeResponse.class);
                        mMaintenanceFeeResponseList.add(maintenanceFeeResponse);
                        break;
                }
            }
        } catch (Exception ex) {
            // A failure rewinds the buffer and rethrows as a ParseException carrying the original
            // message, stack trace and cause, with the offset taken from
            // SystemMethod.getLineNumber.
            buffer.position(offSet);
            ParseException ne = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            ne.setStackTrace(ex.getStackTrace());
            ne.initCause(ex.getCause());
            throw ne;
        }
    }
}
