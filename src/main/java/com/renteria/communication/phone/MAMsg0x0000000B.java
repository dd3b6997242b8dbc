/*
 * Phone message with ID 11 (0x0B) that ties a card number to a phone number, a building and a
 * house on a server until an expiry date. toBytes works out the number of days from now to the
 * expiry with DateUtilty and sends it alongside the date itself, so the body depends on the clock
 * at the moment of serialisation. Unlike the other messages here, a serialisation failure is
 * rethrown instead of returning null.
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

public class MAMsg0x0000000B extends MessageBag {
    public final static int ID = 0x0000000B;

    /** String */
    public final static int PRO_SERVER_ID = 1;

    /** long */
    public final static int PRO_CARD_NO = 2;

    /** Date */
    public final static int PRO_EXPIRE_TIME = 3;

    /** int */
    public final static int PRO_BUILD_ID = 4;

    /** int */
    public final static int PRO_HOUSE_ID = 5;

    /**
     * Returned by getValue(-1) and written first in the body.
     */
    private String mPhoneNo;
    private String mServerId;
    private long mCardNo;
    private Date mExpireTime;
    private int mBuildId;
    private int mHouseId;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case -1:
                return (E) mPhoneNo;
            case PRO_SERVER_ID:
                return (E) mServerId;

            case PRO_CARD_NO:
                // Boxed so the generic return holds a Long, so callers must ask for a Long.
                return (E) new Long(mCardNo);

            case PRO_EXPIRE_TIME:
                return (E) mExpireTime;

            case PRO_BUILD_ID:
                return (E) new Integer(mBuildId);

            case PRO_HOUSE_ID:
                return (E) new Integer(mHouseId);
        }

        return null;
    }

    public MAMsg0x0000000B(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x0000000B() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x0000000B(String phoneNo, String serverId, long cardNo, Date expireTime, int buildId,
            int houseId) {
        super(new MAMessageHead(ID));
        mPhoneNo =phoneNo;
        mServerId = serverId;
        mCardNo = cardNo;
        mExpireTime = expireTime;
        mBuildId = buildId;
        mHouseId = houseId;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        // Computed outside the try, so a failure in DateUtilty.getDays is not wrapped by the catch
        // below. Serialising the same message on different days gives different values.
        int validDays = (int) DateUtilty.getDays(Calendar.getInstance().getTime(), mExpireTime);

        ByteSerialize buffer = new ByteSerialize();

        try {
            // Order: phone number, server ID, card number as a long, valid days, expiry date,
            // building ID, house ID.
            buffer.putString(mPhoneNo);
            buffer.putServerId(mServerId, true);
            buffer.putLong(mCardNo);
            buffer.putInt(validDays);
            buffer.putDate(mExpireTime);
            buffer.putInt(mBuildId);
            buffer.putInt(mHouseId);
        } catch(Exception e) {
            // A failure is logged and passed on to the caller; no partial bytes are returned.
            L.e(getClass().getSimpleName(), e);
            throw new RuntimeException(e);
        }

        return buffer.toArray();
    }

}
