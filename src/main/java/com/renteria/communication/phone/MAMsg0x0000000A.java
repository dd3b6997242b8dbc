/*
 * Phone message with ID 10 (0x0A) that addresses a building on a server, with a flag about
 * listening for cards. The only value constructor fixes the door ID at 0 and stores the flag as 1
 * or 0 so it can be written as an int. getValue turns the flag back into a Boolean.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000000A extends MessageBag {
    public final static int ID = 0x0000000A;

    /** String */
    public final static int PRO_SERVER_ID = 1;

    /** int */
    public final static int PRO_BUILD_ID = 2;

    /** int */
    public final static int PRO_DOOR_ID = 3;

    /** boolean */
    public final static int PRO_LISTEN_CARD = 4;

    private String mServerId;
    private int mBuildId;
    private int mDoorId;
    private int mListenCard;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case PRO_SERVER_ID:
                return (E) mServerId;

            case PRO_BUILD_ID:
                return (E) new Integer(mBuildId);

            case PRO_DOOR_ID:
                return (E) new Integer(mDoorId);

            case PRO_LISTEN_CARD:
                // Any value other than 1 reads as false; the constructor only ever stores 0 or 1.
                return (E) new Boolean(mListenCard == 1);
        }

        return null;
    }

    public MAMsg0x0000000A(String serverId, int buildId, boolean listenCard) {
        super(new MAMessageHead(ID));

        mServerId = serverId;
        mBuildId = buildId;
        // The door ID is always 0 here, but it still takes its int slot in the body.
        mDoorId = 0;
        mListenCard = listenCard ? 1 : 0;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();

        try {
            // Order: server ID, building ID, door ID, card flag. A failure is logged and null is
            // returned.
            buffer.putServerId(mServerId, true);
            buffer.putInt(mBuildId);
            buffer.putInt(mDoorId);
            buffer.putInt(mListenCard);
        } catch(Exception e) {
            L.e(getClass().getSimpleName(), e);
            return null;
        }

        return buffer.toArray();
    }

}
