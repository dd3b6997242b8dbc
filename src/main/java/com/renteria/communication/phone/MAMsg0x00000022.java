/*
 * Sends a card operation for a person: the account's server id, an operation (lost, unlost, back
 * or black list), a person id, a card number and a card type. The constructor sets every field
 * except mCardType, which therefore keeps its default of 0 when written. toBytes writes the fields
 * in block-comment order. getValue uses keys that differ from that order.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000022 extends MessageBag {
    public static final int ID = 0x00000022;
    /**
     * message[ID]
     * buffer{
     * guid:  PRO_SERVER_ID
     * int:   PRO_OPERATION
     * int:   PRO_LOW_PEOPLE_ID
     * long:  PRO_CARD_NO
     * int:   PRO_CARD_TYPE
     * }
     */

    //卡挂失，解挂，退卡
    public static final int OPERATION_LOST = 0;
    public static final int OPERATION_UNLOST = 1;
    public static final int OPERATION_BACK = 2;
    public static final int OPERATION_BLACK_LIST = 3;
    public static final int PRO_SERVER_ID = 1;
    private String mServerId;

    public static final int PRO_OPERATION = 2;
    private int mOperation;

    /**
     * The getValue keys do not follow the wire order. On the wire the person id comes before the
     * card number, but the card number's key is 3 and the person id's key is 4.
     */
    public static final int PRO_LOW_PEOPLE_ID = 4;
    private int mLowPeopleId;
    public static final int PRO_CARD_NO = 3;
    private long mCardNo;
    public static final int PRO_CARD_TYPE = 5;
    private int mCardType;


    public MAMsg0x00000022(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000022(String serverId, int lowPeopleId, int operation, long cardNo) {
        super(new MAMessageHead(ID));
        this.mServerId = serverId;
        this.mLowPeopleId = lowPeopleId;
        this.mOperation = operation;
        this.mCardNo = cardNo;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putServerId(mServerId, true);
            buffer.putInt(mOperation);
            buffer.putInt(mLowPeopleId);
            // The card number is written with putLong, which makes it the only 64-bit field in the
            // payload.
            buffer.putLong(mCardNo);
            buffer.putInt(mCardType);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }

    @Override
    public <E> E getValue(int pro) {
        E ret = null;
        switch (pro) {
            case 1:
                ret = (E) mServerId;
                break;
            case 2:
                ret = (E) (Object) mOperation;
                break;
            case 3:
                // mCardNo is a long, so the boxed value is a Long, not an Integer, and the caller
                // must request E as Long.
                ret = (E) (Object) mCardNo;
                break;
            case 4:
                ret = (E) (Object) mLowPeopleId;
                break;
            case 5:
                // Returns 0 unless mCardType was set some other way, since no constructor here
                // assigns it.
                ret = (E) (Object) mCardType;
                break;
        }
        return ret;
    }
}
