/*
 * Phone message with ID 2 that names one door by server ID and door number. The two values are
 * written into the body in that order and can be read back through getValue by their PRO_* keys.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000002 extends MessageBag {
    public final static int ID = 0x00000002;

    /** String */
    public final static int PRO_SERVER_ID = 1;

    /** int */
    public final static int PRO_DOOR_ID = 2;

    private String mServerId;
    private int mDoorId;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case PRO_SERVER_ID:
                return (E) mServerId;

            case PRO_DOOR_ID:
                // The int is boxed so it fits the generic return type, so callers must ask for an
                // Integer.
                return (E) new Integer(mDoorId);
        }

        return null;
    }

    public MAMsg0x00000002(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000002(String serverId, int doorId) {
        super(new MAMessageHead(ID));

        mServerId = serverId;
        mDoorId = doorId;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        // Body layout is the server ID as written by putServerId, then the door ID as an int. Any
        // serializer failure is logged and gives null instead of a partial body, so callers must
        // check for null.
        ByteSerialize buffer = new ByteSerialize();

        try {
            buffer.putServerId(mServerId, true);
            buffer.putInt(mDoorId);
        } catch(Exception e) {
            L.e(getClass().getSimpleName(), e);
            return null;
        }

        return buffer.toArray();
    }

}
