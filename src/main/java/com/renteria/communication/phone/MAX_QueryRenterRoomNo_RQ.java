/*
 * Builds a query for room numbers from one or more IDs. Each ID becomes an AccountKey of the given
 * type, and toBytes passes the whole list to ByteSerialize.put in one call. fill reads nothing.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息名称: MAX_QueryRenterRoomNo_RQ业主管理 <br>
 */
public class MAX_QueryRenterRoomNo_RQ extends MessageBag { // REQ

    /**
     * 消息ID
     */
    public static final int ID = 0x005C;

    /**
     * Filled only in the constructor, in argument order; duplicate IDs are added again and kept.
     */
    private List<AccountKey> accountKeys = new ArrayList<AccountKey>(); // 租户ID

    /**
     * 发送消息类型
     */
    public MAX_QueryRenterRoomNo_RQ(int type, String... renterId) {
        super(new MAMessageHead(ID));
        // A null or zero-length array leaves the list empty, and toBytes still serializes that
        // empty list.
        if(renterId != null && renterId.length > 0){
            for(String id : renterId){
                this.accountKeys.add(new AccountKey(type, id));
            }
        }
    }

    @Override
    public void fill(ByteBuffer bb) throws ParseException {
        bb.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize bs = new ByteSerialize();
        try {
            bs.put(accountKeys);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // Returns null instead of a partial body when serialization throws.
            return null;
        }
        return bs.toArray();
    }
}
