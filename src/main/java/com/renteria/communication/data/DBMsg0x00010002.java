/*
 * Reply body that holds a login flag, an IP address string and a server time, read in that order.
 * Each field is read only while bytes remain, so shorter bodies are accepted and leave the later
 * fields at their defaults. The values come out through getValue with the PRO_ keys.
 */
package com.renteria.communication.data;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class DBMsg0x00010002 extends MessageBag {

    public static final int ID = 0x00010002;

    public static final int PRO_LOGIN_FLAG = 1;
    public static final int PRO_INTERNET_IP = 2;
    public static final int PRO_SERVER_TIME = 3;

    /**
     * Kept separate from the login flag the header carries; this one is filled only from the body.
     */
    private int mLoginFlag = 0;
    private String mInternetIp = null;
    private Date mServerTime = null;

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int key) {
        switch (key) {
            case PRO_LOGIN_FLAG:
                // Boxed so that the generic return can carry the int.
                return (E)Integer.valueOf(mLoginFlag);
            case PRO_INTERNET_IP:
                return (E)mInternetIp;
            case PRO_SERVER_TIME:
                return (E)mServerTime;
        }
        return null;
    }

    public DBMsg0x00010002(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public void fill(ByteBuffer source) throws ParseException {
        // On failure the buffer goes back to pos, but fields read before the failure keep their
        // new values.
        int pos = source.position();
        try {
            // For example, a 4-byte body sets only mLoginFlag; mInternetIp and mServerTime stay
            // null.
            if(source.remaining() > 0) mLoginFlag = source.getInt();
            if(source.remaining() > 0) mInternetIp = SerializeHelper.parseString(source);
            if(source.remaining() > 0) mServerTime = SerializeHelper.parseStringDate(source);
        } catch (Exception ex) {
            ((Buffer) source).position(pos);
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
