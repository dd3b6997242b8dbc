/*
 * Sends an account server id, a person id and a phone number, and toBytes writes them in that
 * order. getValue returns the server id and person id under PRO_SERVER_ID and PRO_LOW_PEOPLE_ID.
 * It returns the phone number under the bare key -1, which has no named constant.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000024 extends MessageBag {
    public static final int ID = 0x00000024;

    /*
     * message[ID]
     * buffer{
     * guid:   PRO_SERVER_ID
     * int:    PRO_LOW_PEOPLE_ID
     * string: phone number (key -1)
     * }
     */
    public static final int PRO_SERVER_ID = 1;
    private String mServerId;

    public static final int PRO_LOW_PEOPLE_ID = 2;
    private int mLowPeopleId;

    /**
     * This field can only be read back through getValue(-1). On the wire it comes last, after the
     * guid and the int.
     */
    private String mPhoneNo;

    public MAMsg0x00000024(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000024(String serverId, int lowPeopleId, String phoneNo) {
        super(new MAMessageHead(ID));
        this.mServerId = serverId;
        this.mLowPeopleId = lowPeopleId;
        this.mPhoneNo = phoneNo;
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
            buffer.putInt(this.mLowPeopleId);
            // The string is appended after the int, so its variable length does not move the
            // fields written before it.
            buffer.putString(this.mPhoneNo);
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
                // The (Object) cast boxes the person id as an Integer.
                ret = (E) (Object) mLowPeopleId;
                break;
            case -1:
                ret = (E) mPhoneNo;
                break;
        }
        return ret;
    }
}
