/*
 * Builds and parses a request for the doors of one server. The layout is a version int, the server
 * id in the GUID form handled by SerializeHelper and ByteSerialize, then the next-before door id
 * and the door count.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class DoorInfoRequestItem implements ISerialize {
    
    private static final int VERSION = 1;
    
    private String mServerId = null;
    public String getServerId() {
        return mServerId;
    }
    public DoorInfoRequestItem setServerId(String value) {
        mServerId = value;
        return this;
    }
    
    /**
     * Both of these int values start at -1 until they are set or parsed.
     */
    private int mNextBeforeDoorId = -1;
    public int getNextBeforeDoorId() {
        return mNextBeforeDoorId;
    }
    public void setNextBeforeDoorId(final int value) {
        mNextBeforeDoorId = value;
    }
    
    private int mDoorCount = -1;
    public int getDoorCount() {
        return mDoorCount;
    }
    public void setDoorCount(final int value) {
        mDoorCount = value;
    }
    
    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {
            int version = buffer.getInt();
            // Reads the id with the same true flag that toBytes passes to putServerId.
            mServerId = SerializeHelper.parseGuid(buffer, true);
            mNextBeforeDoorId = buffer.getInt();
            mDoorCount = buffer.getInt();
        } catch (Exception ex) {
            ((Buffer) buffer).position(pos);
            // The buffer has already been rewound to the start of this item before the
            // ParseException is built.
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
    }
    
    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);
            buffer.putServerId(mServerId, true);
            buffer.putInt(mNextBeforeDoorId);
            buffer.putInt(mDoorCount);
        } catch (Exception e) {
            // Unlike the sibling messages, a failure here is only logged and the bytes written so
            // far are still returned, so the result can be shorter than a full item.
            L.e(getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }
    
}
