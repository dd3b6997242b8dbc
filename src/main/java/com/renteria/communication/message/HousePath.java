/*
 * Identifies one house by server id, building id and house id, and writes and reads them as a
 * versioned byte record through toBytes and fill. The record is a version int, then the server id,
 * then the two ints, and fill must read exactly that order. Setters return the object for
 * chaining.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class HousePath implements ISerialize {
    private static final int VERSION = 1;

    private String mServerId;
    private int mBuildId;
    private int mHouseId;

    public String getServerId() {
        return mServerId;
    }

    public HousePath setServerId(String serverId) {
        mServerId = serverId;
        return this;
    }

    public int getBuildId() {
        return mBuildId;
    }

    public HousePath setBuildId(int buildId) {
        mBuildId = buildId;
        return this;
    }

    public int getHouseId() {
        return mHouseId;
    }

    public HousePath setHouseId(int houseId) {
        mHouseId = houseId;
        return this;
    }

    @Override
    public void fill(ByteBuffer bytes) throws ParseException {
        // Kept so the buffer can be rewound on failure; fields assigned before the error keep
        // their new values.
        int cursor = bytes.position();
        try {
            int version = bytes.getInt();
            // parseGuid gets the same true flag that toBytes passes to putServerId.
            mServerId = SerializeHelper.parseGuid(bytes, true);
            mBuildId = bytes.getInt();
            mHouseId = bytes.getInt();
        } catch (Exception e) {
            bytes.position(cursor);
            // The ParseException keeps e's message and stack trace, gets e's cause as its cause,
            // and takes its offset from SystemMethod.getLineNumber(e).
            ParseException ee = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ee.setStackTrace(e.getStackTrace());
            ee.initCause(e.getCause());
            throw ee;
        }
    }

    /**
     * An exception here is logged and rethrown unchecked, so a record shorter than a full one is
     * never returned.
     */
    @Override
    public byte[] toBytes() {
        ByteSerialize out = new ByteSerialize();
        try {
            out.putInt(VERSION);
            out.putServerId(mServerId, true);
            out.putInt(mBuildId);
            out.putInt(mHouseId);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            throw new IllegalStateException(e);
        }
        return out.toArray();
    }
}
