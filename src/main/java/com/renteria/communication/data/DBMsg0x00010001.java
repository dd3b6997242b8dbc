/*
 * Incoming envelope that carries another complete message as one serialized byte array; it is the
 * read-side counterpart of the 0x00000001 envelope. fill extracts the array and, when it is not
 * empty, parses it with MessageHelper.tryParseMessage. isEnd, toString and getValue(-2) then
 * expose the inner message, and setSendTime is passed on to it. Unlike the 0x00000001 envelope,
 * this class does not forward order ID or login flag.
 */
package com.renteria.communication.data;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.MessageHelper;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class DBMsg0x00010001 extends MessageBag {

    public static final int ID = 0x00010001;

    /**
     * Stays null when the carried array is empty; isEnd and toString then fall back to the
     * superclass.
     */
    private MessageBag mSubBag;

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int key ) {
        switch (key) {
            case -2:
                return (E)mSubBag;
        }
        return null;
    }

    @Override
    public boolean isEnd() {
        if(mSubBag != null) return mSubBag.isEnd();
        return super.isEnd();
    }

    @Override
    public void setSendTime(long time) {
        super.setSendTime(time);
        if(mSubBag != null) mSubBag.setSendTime(time);
    }

    public DBMsg0x00010001(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public void fill(ByteBuffer source) throws ParseException {
        // Only the array extraction is rewound on failure; the inner parse runs after the bytes
        // have been consumed.
        int pos = source.position();
        byte[] array = null;
        try {
            array = SerializeHelper.parseByteArray(source);
        } catch (Exception ex) {
            ((Buffer) source).position(pos);
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
        try{
            // A zero-length array means there is no inner message, and mSubBag stays null.
            if(array.length > 0) {
                ByteBuffer subArray = SerializeHelper.createBuffer(array);
                mSubBag = MessageHelper.tryParseMessage(subArray);
            }
        }catch (Exception e) {}
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    @Override
    public String toString() {
        if (mSubBag == null) return super.toString();
        return mSubBag.toString();
    }


}
