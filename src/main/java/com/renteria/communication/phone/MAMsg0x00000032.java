/*
 * Builds outgoing message 0x32, which holds a server id, an operation code, an integer id and a
 * card list, and serializes them. The constructor takes the operation before the id, the same
 * order toBytes writes them. It keeps the caller's list reference as given, and getValue returns
 * each field by its PRO_ constant.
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

public class MAMsg0x00000032 extends MessageBag{
    public final static int ID = 0x32;

	
	public final static int PRO_SERVER_ID = 1;
    public final static int PRO_LOW_PEOPLE_ID = 2;
    public final static int PRO_CARD_LIST = 3;
    public final static int PRO_OPERATION = 4;

    private String mServerId;
    private int mLowPeopleId;
    private List<CardInfo> mCardInfos;
    private int mOperation;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        // Unmatched identifiers return null, and both int fields come back boxed as Integer.
        switch (identifier) {
            case PRO_SERVER_ID : value = (E)mServerId; break;
            case PRO_LOW_PEOPLE_ID : value=(E)(Integer)mLowPeopleId;break;
            case PRO_CARD_LIST : value=(E)mCardInfos;break;
            case PRO_OPERATION : value=(E)(Integer)mOperation;break;
        }
        return value;
    }

    public MAMsg0x00000032(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000032(String serverId,int operation,
            int lowPeopleId, List<CardInfo> cardInfos) {
        super(new MAMessageHead(ID));
        
        mServerId = serverId;
        mLowPeopleId = lowPeopleId;
        // The list is stored as passed, with no copy and no null filtering, so toBytes gets
        // exactly what the caller supplied.
        mCardInfos = cardInfos;
        mOperation = operation;
    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();

    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            // The fields go out as server id, operation, integer id, then cards. The operation
            // comes before the id even though the PRO_ numbering lists it last.
            sb.putServerId(mServerId, true);
            sb.putInt(mOperation);
            sb.putInt(mLowPeopleId);
            sb.put(mCardInfos);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // If serialization throws, the exception is caught and the bytes written up to that point
        // are returned.
        return sb.toArray();
    }
}
