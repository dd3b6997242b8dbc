/*
 * Builds outgoing message 0x29, which carries a phone number, a server id, a card list and two
 * integer ids, and writes them into a byte array. Callers build it with all five values and can
 * read each one back through getValue by its PRO_ constant. toBytes produces the payload, and its
 * write order fixes the field layout.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.CardInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class MAMsg0x00000029 extends MessageBag{
    public final static int ID = 0x29;

	
	public final static int PRO_SERVER_ID = 1;
    public final static int PRO_CARD_LIST = 2;
    public final static int PRO_BUILD_ID = 3;
    public final static int PRO_HOUSE_ID = 4;
    
    private String mServerId;
    private List<CardInfo> mCardInfos;
    private int mBuildId;

    private int mHouseId;
    private String mPhoneNo;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        // Looks a field up by identifier. -1 is a key outside the PRO_ constants and returns the
        // phone number, and any other unmatched key leaves value null. The cast to E is unchecked,
        // so a caller asking for the wrong type fails at its own assignment, not here.
        E value = null;
        switch (identifier) {
            case -1 : value = (E)mPhoneNo; break;
            case PRO_SERVER_ID : value = (E)mServerId; break;
            case PRO_CARD_LIST : value=(E)mCardInfos;break;
            // The int fields are boxed before the cast, so callers read them as Integer; for
            // buildId 7, getValue(PRO_BUILD_ID) gives Integer 7.
            case PRO_BUILD_ID : value=(E)(Integer)mBuildId;break;
            case PRO_HOUSE_ID : value=(E)(Integer)mHouseId;break;
        }
        return value;
    }

    public MAMsg0x00000029(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000029(String phoneNo,String serverId, List<CardInfo> cardInfos, int buildId, int houseId) {
        super(new MAMessageHead(ID));
        
        mPhoneNo = phoneNo;
        mServerId = serverId;
        // The list is stored by reference, so later changes the caller makes to it show up in the
        // bytes toBytes writes.
        mCardInfos = cardInfos;
        mBuildId = buildId;
        mHouseId = houseId;
    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();

    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        // This order is the layout: phone number, server id, cards, build id, house id. A reader
        // must take the fields in the same order.
        try {
            sb.putString(mPhoneNo);
            sb.putServerId(mServerId, true);
            sb.put(mCardInfos);
            sb.putInt(mBuildId);
            sb.putInt(mHouseId);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // If any put above throws, the exception is caught and toArray still runs, returning
        // whatever was written before the failure.
        return sb.toArray();
    }

}
