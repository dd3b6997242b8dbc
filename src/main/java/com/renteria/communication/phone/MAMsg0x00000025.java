/*
 * Sends a card end date for a person: the account's server id, the person id, the card number, a
 * day count and the end date itself. toBytes computes the day count from the current clock each
 * time it runs, so the same message serialized on different days produces different bytes.
 * getValue returns only the stored fields and never the day count.
 */
package com.renteria.communication.phone;

import com.expand.util.DateUtilty;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class MAMsg0x00000025 extends MessageBag {
    public static final int ID = 0x00000025;

    /*
     * message[ID]
     * buffer{
     * guid: PRO_SERVER_ID
     * int:  PRO_LOW_PEOPLE_ID
     * long: PRO_CARD_NO
     * int:  days from now until PRO_END_DATE
     * date: PRO_END_DATE
     * }
     */

    public static final int PRO_SERVER_ID = 1;
    public static final int PRO_LOW_PEOPLE_ID = 2;
    public static final int PRO_CARD_NO = 3;
    public static final int PRO_END_DATE = 4;

    private String mServerId;
    private int mLowPeopleId;

    private long mCardNo;
    private Date mEndDate;

    public MAMsg0x00000025(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000025(String serverId, int lowPeopleId, long cardNo, Date endDate) {
        super(new MAMessageHead(ID));

        this.mServerId = serverId;
        this.mLowPeopleId = lowPeopleId;
        this.mCardNo = cardNo;
        this.mEndDate = endDate;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        // The clock is read at serialization time, not at construction time.
        Date nowDate = Calendar.getInstance().getTime();
        // This runs before the try block, so an exception from getDays reaches the caller instead
        // of being caught below. The long result is narrowed to int by the cast.
        int days = (int) DateUtilty.getDays(nowDate, mEndDate);
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putServerId(mServerId, true);
            buffer.putInt(mLowPeopleId);
            buffer.putLong(mCardNo);
            // On the wire, the day count sits between the card number and the end date.
            buffer.putInt(days);
            buffer.putDate(mEndDate);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }

    @Override
    public <E> E getValue(int pro) {
        E ret = null;
        switch (pro) {
            case PRO_SERVER_ID:
                ret = (E) mServerId;
                break;
            case PRO_LOW_PEOPLE_ID:
                ret = (E) (Object) mLowPeopleId;
                break;
            case PRO_CARD_NO:
                // mCardNo is a long, so this yields a Long, not an Integer.
                ret = (E) (Object) mCardNo;
                break;
            case PRO_END_DATE:
                // Returns the same Date object held in the field, so a caller that changes it also
                // changes what a later toBytes sends.
                ret = (E) mEndDate;
                break;
        }
        return ret;
    }
}
