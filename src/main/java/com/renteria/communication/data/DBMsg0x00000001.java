/*
 * Envelope message that carries another complete message, header included, as one serialized byte
 * array. fill extracts the array and passes it to MessageHelper.tryParseMessage. toBytes
 * serializes the inner message with MessageHelper.toBytes and wraps the result with makeByteArray.
 * Order ID, login flag and send time set on the envelope are copied to the inner message, and
 * isEnd and toString report on the inner message when one is present.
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

public class DBMsg0x00000001 extends MessageBag {

    public static final int ID = 0x00000001;

    /**
     * Inner message. It is null until it is given to the constructor or parsed by fill; while it
     * is null, the overrides below act on this envelope alone.
     */
    protected MessageBag mSubBag;

    @Override
    public void setOrderId(int orderId) {
        super.setOrderId(orderId);
        if(mSubBag != null) mSubBag.setOrderId(orderId);
    }

    @Override
    public void setLoginFlag(int flag) {
        super.setLoginFlag(flag);
        if(mSubBag != null) mSubBag.setLoginFlag(flag);
    }

    @Override
    public boolean isEnd() {
        if(mSubBag != null) return mSubBag.isEnd();
        return super.isEnd();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int key ) {
        // Only key -2 is answered; every other key returns null without asking the superclass.
        switch (key) {
            case -2:
                return (E)mSubBag;
        }
        return null;
    }

    @Override
    public void setSendTime(long time) {
        super.setSendTime(time);
        if(mSubBag != null) mSubBag.setSendTime(time);
    }


    public DBMsg0x00000001(MessageHead msgHead) {
        super(msgHead);
    }

    /**
     * Builds an outgoing envelope around an existing message, with a new header carrying ID.
     */
    public DBMsg0x00000001(MessageBag subBag) {
        super(new DBMessageHead(ID));
        mSubBag = subBag;
    }

    @Override
    public void fill(ByteBuffer source) throws ParseException {
        // Only the array extraction is rewound and rethrown as ParseException; the inner parse
        // below runs after the envelope's bytes have been consumed.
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
            // The inner message is parsed from a separate buffer built from the extracted array,
            // so its positions do not depend on source.
            mSubBag = MessageHelper.tryParseMessage(SerializeHelper.createBuffer(array));
        }catch (Exception e) {}
    }

    @Override
    public byte[] toBytes() {
        return SerializeHelper.makeByteArray(MessageHelper.toBytes(mSubBag));
    }

    @Override
    public String toString() {
        if (mSubBag == null) return super.toString();
        return mSubBag.toString();
    }
}
