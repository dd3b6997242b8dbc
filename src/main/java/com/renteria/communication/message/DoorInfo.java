/*
 * Describes one door and converts it to and from a binary layout. The layout is a version int,
 * door id, name, description and path, followed by the attribute flags, the total and remaining
 * open counts and the attribute state. The server id and build id are not part of the layout, and
 * DoorInfoResponseItem sets them after parsing. fill also accepts version 1 payloads, which stop
 * after the path.
 */
package com.renteria.communication.message;

import android.support.annotation.IntDef;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class DoorInfo implements ISerialize {
    
    /**
     * toBytes writes this as the version and always emits all of the trailing fields.
     */
    private static final int VERSION = 2;
    
    private String mServerId;
    public String getServerId() {
        return mServerId;
    }
    public void setServerId(String value) {
        mServerId = value;
    }
    
    private int mBuildId = 0;
    public int getBuildId() {
        return mBuildId;
    }
    public void setBuildId(final int value) {
        mBuildId = value;
    }
    
    private int mDoorId = 0;
    public int getDoorId() {
        return mDoorId;
    }
    public void setDoorId(final int value) {
        mDoorId = value;
    }
    
    private String mDoorName;
    public String getDoorName() {
        return mDoorName;
    }
    public void setDoorName(final String value) {
        mDoorName = value;
    }
    
    private String mDoorDesc;
    public String getDoorDesc() {
        return mDoorDesc;
    }
    public void setDoorDesc(final String value) {
        mDoorDesc = value;
    }
    
    private String mDoorPath;
    public String getDoorPath() {
        return mDoorPath;
    }
    public void setDoorPath(final String value) {
        mDoorPath = value;
    }
    
    public static final int ATTRIBUTE_NONE      = 0b00000000;
    /**
     * flag=true lets annotated parameters and return values combine these constants with bitwise
     * OR.
     */
    public static final int ATTRIBUTE_DISABLED  = 0b00000001; // 禁用
    private int mAttribute;
    @IntDef(flag=true, value={ATTRIBUTE_NONE, ATTRIBUTE_DISABLED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AttributeEnum {}
    public @AttributeEnum int getAttribute() {
        return mAttribute;
    }
    public void setAttribute(final @AttributeEnum int value) {
        mAttribute = value;
    }
    
    public static final int ATTRIBUTE_STATE_NONE                = 0b00000000;
    public static final int ATTRIBUTE_STATE_HAS_EVER_OPEND      = 0b00000001; // 是否开门过
    private int mAttributeState;
    @IntDef(flag=true, value={ATTRIBUTE_STATE_NONE, ATTRIBUTE_STATE_HAS_EVER_OPEND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AttributeStateEnum {}
    public @AttributeStateEnum int getAttributeState() {
        return mAttributeState;
    }
    public void setAttributeState(final @AttributeStateEnum int value) {
        mAttributeState = value;
    }
    
    private int mOpenCountTotal;
    public int getOpenCountTotal() {
        return mOpenCountTotal;
    }
    public void setOpenCountTotal(final int value) {
        mOpenCountTotal = value;
    }
    
    /**
     * Holds -1 by default, and also after fill reads a payload without the trailing fields.
     */
    private int mOpenCountRest = -1;
    public int getOpenCountRest() {
        return mOpenCountRest;
    }
    public void setOpenCountRest(final int value) {
        mOpenCountRest = value;
    }
    
    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {
            // Every version shares the first five values, and only a version of 2 or more adds the
            // four trailing ints.
            int version = buffer.getInt();
            mDoorId = buffer.getInt();
            mDoorName = SerializeHelper.parseString(buffer);
            mDoorDesc = SerializeHelper.parseString(buffer);
            mDoorPath = SerializeHelper.parseString(buffer);
            // Reset before the version check, so a version 1 payload yields -1 here. The
            // attribute, total count and attribute state keep whatever they held before.
            mOpenCountRest = -1;
            if (version >= 2) {
                mAttribute = buffer.getInt();
                mOpenCountTotal = buffer.getInt();
                mOpenCountRest = buffer.getInt();
                mAttributeState = buffer.getInt();
            }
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
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);
            buffer.putInt(mDoorId);
            buffer.putString(mDoorName);
            buffer.putString(mDoorDesc);
            buffer.putString(mDoorPath);
            buffer.putInt(mAttribute);
            buffer.putInt(mOpenCountTotal);
            buffer.putInt(mOpenCountRest);
            buffer.putInt(mAttributeState);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            // Returns null after logging, instead of a partial array.
            return null;
        }
        return buffer.toArray();
    }
    
    @Override
    public String toString() {
        // Gives, for example, "s1,12,/a/b" for server s1, door 12 and path /a/b. A null server id
        // or path prints as null.
        return String.format("%s,%d,%s", mServerId, mDoorId, mDoorPath);
    }
    
}
