/*
 * Extends a DoorInfo record with a door state bit set. The state is appended after the parent's
 * bytes as a version int followed by the state int, and fill and toBytes both keep the
 * parent-first order.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class DoorDetailInfo extends DoorInfo {
    
    private static final int VERSION = 1;
    
    /**
     * These are bit flags that can be combined; for example, 0b00000101 means opened and online.
     */
    public static final int STATE_UNKOWN    = 0b00000000;
    public static final int STATE_OPENED    = 0b00000001; // 开门
    public static final int STATE_CLOSED    = 0b00000010; // 关门
    public static final int STATE_ONLINE    = 0b00000100; // 在线
    public static final int STATE_OFFLINE    = 0b00001000; // 离线
    
    private int mDoorState = STATE_UNKOWN;
    public int getDoorState() {
        return mDoorState;
    }
    public void setDoorState(final int value) {
        mDoorState = value;
    }
    
    public boolean isOnline() {
        // Tests only the online bit. A state of 0b00000101 returns true both here and in isOpen.
        return (mDoorState & 0b00000100) == 0b00000100;
    }
    
    public boolean isOpen() {
        return (mDoorState & 0b00000001) == 0b00000001;
    }
    
    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {
            // The parent's fields come first in the stream, so the parent must parse before the
            // state is read. On failure the position goes back to before the parent's data.
            super.fill(buffer);
            int version = buffer.getInt();
            mDoorState = buffer.getInt();
        } catch (Exception ex) {
            ((Buffer) buffer).position(pos);
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
    }
    
    @Override
    public byte[] toBytes() {
        byte[] parent = super.toBytes();
        // The size is the parent's bytes plus two 4-byte ints: the version and the state.
        ByteBuffer buffer = SerializeHelper.createBuffer(parent.length + 4 + 4);
        buffer.put(parent);
        buffer.putInt(VERSION);
        buffer.putInt(mDoorState);
        return buffer.array();
    }
    
}
