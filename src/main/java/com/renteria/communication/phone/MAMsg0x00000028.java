/*
 * Sends a landlord, a building and a list of access cards. The constructor copies the non-null
 * cards from its varargs into its own list. toBytes writes the landlord object, then the
 * building's server id and int id, then the card list, all through ByteSerialize. getValue returns
 * the landlord, the building and the card list under keys 2 to 4.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.LandlordInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x00000028 extends MessageBag {
    public static final int ID = 0x00000028;

    /*
       message[ID]
       buffer{
          PRO_LANDLORD_INFO
          guid: server id of PRO_BUILD_INFO
          int:  id of PRO_BUILD_INFO
          PRO_CARDS              //门禁卡
       }
    */
    public static final int PRO_LANDLORD_INFO = 2;

    public static final int PRO_BUILD_INFO = 3;
    public static final int PRO_CARDS = 4;


    private LandlordInfo mLandlordInfo;
    private AreaInfo mBuildInfo;
    private List<CardInfo> mCards;

    public MAMsg0x00000028(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000028(LandlordInfo landlordInfo, AreaInfo buildInfo, CardInfo... cards) {
        super(new MAMessageHead(ID));
        // The list is created before any null checks, so mCards is never null after this
        // constructor, even when no cards or a null array are passed.
        this.mCards = new ArrayList<CardInfo>();
        this.mLandlordInfo = landlordInfo;
        this.mBuildInfo = buildInfo;
        // Null entries are dropped and order is kept. For example, passing (landlord, build,
        // cardA, null, cardB) stores [cardA, cardB].
        if (cards != null) {
            if (cards.length > 0) {
                for (CardInfo card : cards) {
                    if (card != null) {
                        this.mCards.add(card);
                    }
                }
            }
        }
    }


    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.put(this.mLandlordInfo);
            // Only the building's server id and int id go on the wire, not the whole AreaInfo
            // object as in message 0x26. A null mBuildInfo throws here and is caught below.
            buffer.putServerId(mBuildInfo.getServerId(), true);
            buffer.putInt(this.mBuildInfo.getId());

            // How the list and its elements are framed is left entirely to ByteSerialize.put.
            buffer.put(this.mCards);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }

    @Override
    public <E> E getValue(int pro) {
        E ret = null;
        switch (pro) {
            case PRO_LANDLORD_INFO:
                ret = (E) this.mLandlordInfo;
                break;
            case PRO_BUILD_INFO:
                ret = (E) mBuildInfo;
                break;
            case PRO_CARDS:
                // Returns the internal list itself, so changes made by the caller change what a
                // later toBytes sends.
                ret = (E) mCards;
                break;
        }
        return ret;
    }
}
