/*
 * Sends a landlord phone number as a single string. toBytes writes it with ByteSerialize.putString
 * and returns null if that throws. getValue returns the number under key 1, which is
 * PRO_LANDLORD_PHONE_NUMBER.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000020 extends MessageBag {
    public static final int ID = 0x00000020;
    private String mLandlordPhoneNumber;

    public MAMsg0x00000020(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000020() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x00000020(String landlordPhoneNumber) {
        super(new MAMessageHead(ID));
        this.mLandlordPhoneNumber = landlordPhoneNumber;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            // The whole payload is this one string, so its framing is whatever putString writes.
            buffer.putString(mLandlordPhoneNumber);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            return null;
        }
        return buffer.toArray();
    }


    public static final int PRO_LANDLORD_PHONE_NUMBER = 1;

    @Override
    public <E> E getValue(int pro) {
        E ret = null;
        switch (pro) {
            case 1:
                // Key 1 equals PRO_LANDLORD_PHONE_NUMBER. The field is null when the message was
                // built with the no-argument or head constructor.
                ret = (E) mLandlordPhoneNumber;
                break;
        }
        return ret;
    }
}
