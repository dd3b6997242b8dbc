/*
 * Builds the outgoing payload for message 0x1C, a server id followed by an area id, both set
 * through the two-argument constructor. toBytes writes them in that order through ByteSerialize,
 * and getValue reads them back by their PRO_ keys.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000001C extends MessageBag {
    public static final int ID = 0x0000001C;
    private String mServerId;
    private int mAreaId;

    public MAMsg0x0000001C(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x0000001C() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x0000001C(String serverId, int areaId) {
        super(new MAMessageHead(ID));
        this.mServerId = serverId;
        this.mAreaId = areaId;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            // The server id goes first and the area id follows as an int; this order is the
            // payload layout.
            buffer.putServerId(mServerId, true);
            buffer.putInt(mAreaId);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // If any write throws, the method returns null instead of a partial payload, so
            // callers must check for null before sending.
            return null;
        }
        return buffer.toArray();
    }

    public static final int PRO_SERVER_ID = 1;
    public static final int PRO_AREA_ID = 2;

    @Override
    public <E> E getValue(int pro) {
        E ret = null;
        switch (pro) {
            case 1:
                ret = (E) mServerId;
                break;
            case 2:
                // The (Object) cast boxes the int to an Integer, so the caller must ask for E as
                // Integer or get a ClassCastException.
                ret = (E) (Object) mAreaId;
                break;
        }
        return ret;
    }
}
