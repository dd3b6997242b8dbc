/*
 * Sends an account server id and a building id. The only constructor is the two-argument one, so
 * each instance gets a fresh MAMessageHead tagged with ID. toBytes writes the guid and then the
 * int, and getValue returns them under keys 1 and 2.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000023 extends MessageBag {
    public static final int ID = 0x00000023;

    /*
     * message[ID]
     * buffer{
     * guid: PRO_SERVER_ID
     * int:  PRO_BUILD_ID
     * }
     */

    public static final int PRO_SERVER_ID = 1;
    public static final int PRO_BUILD_ID = 2;
    private String mServerId;
    private int mBuildId;

    public MAMsg0x00000023(String serverId, int buildId) {
        super(new MAMessageHead(ID));
        this.mServerId = serverId;
        this.mBuildId = buildId;
    }


    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }


    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            // putServerId is called with true as its second argument in every message of this
            // package. What that flag means is defined in ByteSerialize.
            buffer.putServerId(mServerId, true);
            buffer.putInt(mBuildId);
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
                // The (Object) cast boxes the building id as an Integer.
                ret = (E) (Object) mBuildId;
                break;
        }
        return ret;
    }
}
