/*
 * Phone message with ID 6 that asks for a check of a phone number. It is tagged with a CHECK_*
 * type and a security key that defaults to 0. toBytes writes the check type, the phone number in
 * two consecutive string fields, then the key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000006 extends MessageBag {
    public final static int ID = 0x00000006;

    public final static int SECURITY_KEY_UNBUNDLING = 0x01;

    /** int */
    public final static int PRO_CHECK_TYPE = 1;

    /** 未校验 */
    public final static int CHECK_NONE = 0;

    /** 已曾激活用户 */
    public final static int CHECK_REGISTERED = 1;

    /** 未激活新用户 */
    public final static int CHECK_UNREGISTERED = 2;

    private String mPhoneNumber;
    private int mCheckType;
    /**
     * Stays 0 unless the three-argument constructor sets it, and is written as the last int of the
     * body.
     */
    private int securityKey = 0;

    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case -1:
                // Key -1 returns the phone number; PRO_CHECK_TYPE returns the type boxed as an
                // Integer.
                return (E) mPhoneNumber;

            case PRO_CHECK_TYPE:
                return (E) new Integer(mCheckType);
        }

        return null;
    }

    public MAMsg0x00000006(String phoneNumber, int checkType) {
        super(new MAMessageHead(ID));
    
        mPhoneNumber = phoneNumber;
        mCheckType = checkType;
    }
    
    public MAMsg0x00000006(String phoneNumber, int checkType, int mySecureKey) {
        super(new MAMessageHead(ID));

        mPhoneNumber = phoneNumber;
        mCheckType = checkType;
        this.securityKey = mySecureKey;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();

        try {
            // Order: check type, phone number, phone number again, key. A failure is logged and
            // null is returned.
            buffer.putInt(mCheckType);
            buffer.putString(mPhoneNumber);
            buffer.putString(mPhoneNumber);
            buffer.putInt(securityKey);
    	} catch(Exception e) {
            L.e(getClass().getSimpleName(), e);
            return null;
        }

        return buffer.toArray();
    }

}
