/*
 * Builds outgoing message 0x31, which holds a server id, one integer id and a list of cards, and
 * serializes them to bytes. There are two constructors, one taking the cards as varargs and one as
 * any Collection. Both copy the cards into a fresh ArrayList and drop null entries, so the stored
 * list is never null and belongs to this object. getValue exposes the fields by PRO_ constant, and
 * toBytes writes them in a fixed order.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.CardInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MAMsg0x00000031 extends MessageBag{
    public final static int ID = 0x31;
    
    public final static int PRO_SERVER_ID = 1;
    public final static int PRO_LOW_PEOPLE_ID = 2;
    public final static int PRO_CARD_LIST = 3;

    private String mServerId;
    private int mLowPeopleId;
    private List<CardInfo> mCardInfos;
    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        // Unmatched identifiers return null. The integer id is boxed to Integer before the
        // unchecked cast.
        switch (identifier) {
            case PRO_SERVER_ID : value = (E)mServerId; break;
            case PRO_LOW_PEOPLE_ID : value=(E)(Integer)mLowPeopleId;break;
            case PRO_CARD_LIST : value=(E)mCardInfos;break;
        }
        return value;
    }

    public MAMsg0x00000031(MessageHead msgHead) {
        super(msgHead);
    }
    
    
    public MAMsg0x00000031(String serverId,
            int lowPeopleId, CardInfo... cardInfos) {
        super(new MAMessageHead(ID));
        
        mServerId = serverId;
        mLowPeopleId = lowPeopleId;
        
        // A new list is made even when there are no cards, so toBytes always gets a list. Passing
        // nothing, null or only nulls gives an empty list, and cards (a, null, b) are stored as
        // [a, b].
        mCardInfos = new ArrayList<CardInfo>();
        if(cardInfos != null && cardInfos.length  > 0){
            for (CardInfo card : cardInfos) {
                if(card != null){
                    mCardInfos.add(card);
                }
            }
        }
    }
    
    public MAMsg0x00000031(String serverId,
            int lowPeopleId,Collection<CardInfo> cardInfos) {
        super(new MAMessageHead(ID));
        
        mServerId = serverId;
        mLowPeopleId = lowPeopleId;
        
        // Uses the same copying rule as the varargs constructor: a null or empty collection gives
        // an empty list and null elements are skipped. Because the cards are copied, later changes
        // to the caller's collection do not reach this message.
        mCardInfos = new ArrayList<CardInfo>();
        if(cardInfos != null && cardInfos.size() > 0){
            for (CardInfo card : cardInfos) {
                if(card != null){
                    mCardInfos.add(card);
                }
            }
        }
    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();

    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            // The layout is server id, then the integer id, then the cards. Message 0x32 differs
            // in that it puts an operation code before the id.
            sb.putServerId(mServerId, true);
            sb.putInt(mLowPeopleId);
            sb.put(mCardInfos);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // A failed put is caught above, and the array returned then holds only the fields written
        // before it.
        return sb.toArray();
    }

}
