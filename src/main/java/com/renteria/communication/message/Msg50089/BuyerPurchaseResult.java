/*
 * Decodes one buyer's result within a requery response, using the same layout as BuyerResponse:
 * version, AccountKey, amount, then a count of type-tagged items. Only tag 2 yields a
 * MaintenanceFeeResponse. RequeryPurchaseResponse collects these through
 * SerializeHelper.parseIMsgSerializes, and toBytes returns an empty array.
 */
package com.renteria.communication.message.Msg50089;

import com.expand.util.SystemMethod;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.Msg50088.MaintenanceFeeResponse;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class BuyerPurchaseResult implements ISerialize {
    //版本号
    private int version;

    public int getVersion() {
        return version;
    }

    //MJAccount
    private AccountKey MJAccount;
    public AccountKey getMJAccount() {
        return MJAccount;
    }

    //交易金额
    private int Amount;
    public int getAmount() {
        return Amount;
    }

    //物业服务
    private List<MaintenanceFeeResponse> mMaintenanceFeeResponseList;
    public List<MaintenanceFeeResponse> getMaintenanceFeeResponseList() {
        return mMaintenanceFeeResponseList;
    }


    @Override
    public String toString() {
        return "BuyerPurchaseResult{" +
                "version=" + version +
                ", MJAccount=" + MJAccount +
                ", Amount=" + Amount +
                ", mMaintenanceFeeResponseList=" + mMaintenanceFeeResponseList +
                '}';
    }

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Kept so that a failure rewinds to the start of this entry before a ParseException
        // replaces the original exception.
        int offSet = buffer.position();
        try {
            version = buffer.getInt();
            MJAccount = SerializeHelper.parseIMsgSerialize(buffer, AccountKey.class);
            Amount = buffer.getInt();
            int count = buffer.getInt();
            // A fresh list is built on every fill. A count of 0 therefore gives an empty list
            // rather than null, and a repeated fill drops earlier items.
            mMaintenanceFeeResponseList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // The tag is read before each item. Tags other than 2 add nothing and consume only
                // their four tag bytes, so with count 2 and tags 2 and 7 the list ends with one
                // item.
                int type = buffer.getInt();
                switch (type) {
                    // 维修费
                    case 2:
                        MaintenanceFeeResponse maintenanceFeeResponse = SerializeHelper.parseIMsgSerialize(buffer, MaintenanceFeeResponse.class);
                        mMaintenanceFeeResponseList.add(maintenanceFeeResponse);
                        break;
                }
            }
        } catch (Exception ex) {
            buffer.position(offSet);
            ParseException ne = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            ne.setStackTrace(ex.getStackTrace());
            ne.initCause(ex.getCause());
            throw ne;
        }
    }
}
