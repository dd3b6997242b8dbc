/*
 * Outgoing message that carries a phone number, an authorization code and an extra JSON string,
 * plus a follow-up message kept for the caller. toBytes writes the three values through
 * ByteSerialize in a fixed order. The follow-up message is reachable only through getValue.
 */
package com.renteria.communication.data;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class DBMsg0x00000002 extends MessageBag {

    public static final int ID = 0x00000002;

    /**
     * Keys accepted by getValue; key -1, which is not among these constants, returns the phone
     * number.
     */
    public static final int PRO_AUTHORIZATION_CODE = 1;
    public static final int PRO_NEXT_MESSAGE_BAG   = 2;
    public static final int PRO_EXPAND_JSON        = 3;

    private String mPhoneNumber = null;
    private byte[] mAuthorizationCode = null;
    private String mExpandJson = null;

    protected MessageBag mNextMsgBag;

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int key ) {
        switch (key) {
            case PRO_AUTHORIZATION_CODE:
                return (E)mAuthorizationCode;

            case PRO_NEXT_MESSAGE_BAG:
                return (E)mNextMsgBag;

            case PRO_EXPAND_JSON:
                return (E)mExpandJson;

            case -1:
                return (E)mPhoneNumber;
        }
        return null;
    }

    public DBMsg0x00000002(String phoneNumber, byte[] authorizationCode, String expandJson, MessageBag nextMsgBag) {
        super(new DBMessageHead(ID));
        mPhoneNumber = phoneNumber;
        mAuthorizationCode = authorizationCode;
        mExpandJson = expandJson;
        mNextMsgBag = nextMsgBag;
    }

    @Override
    public void fill(ByteBuffer source) throws ParseException {
        source.position();
    }

    @Override
    public byte[] toBytes() {
        byte[] result = null;
        try {
            // Fields are written as phone number, then authorization code, then JSON, and a reader
            // must take them in the same order.
            ByteSerialize bs = new ByteSerialize();
            bs.putString(mPhoneNumber);
            bs.putArray(mAuthorizationCode);
            bs.putString(mExpandJson);

            result = bs.toArray();
        } catch (Exception e) {
            L.e("DBMsg0x00000002.toBytes", e);
        }

        return result;
    }
}
