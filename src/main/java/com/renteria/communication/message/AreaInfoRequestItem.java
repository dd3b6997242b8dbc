/*
 * Carries an area request for one server: the server id, a next-before area id and an area count.
 * It serializes as a version int, then the server id, then the before-id, then the count. fill
 * reads the same order and discards the version.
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

public class AreaInfoRequestItem implements ISerialize {

    private static final int VERSION = 1;

    private String mServerId;
    private int mNextBeforeAreaId;
    private int mAreaCount;

    public String getServerId() {
        return mServerId;
    }

    public AreaInfoRequestItem setServerId(String value) {
        mServerId = value;

        return this;
    }

    /**
     * Both numeric fields start at -1 and keep that value unless the two-argument constructor or a
     * setter changes them.
     */
    public AreaInfoRequestItem() {
        mNextBeforeAreaId = -1;
        mAreaCount = -1;
    }

    public int getNextBeforeAreaId() {
        return mNextBeforeAreaId;
    }

    public AreaInfoRequestItem setNextBeforeAreaId(int value) {
        mNextBeforeAreaId = value;

        return this;
    }

    public int getAreaCount() {
        return mAreaCount;
    }

    public AreaInfoRequestItem setAreaCount(int value) {
        mAreaCount = value;

        return this;
    }

    /**
     * The arguments come count first and then before-id, the reverse of the order they are written
     * in. Swapping them silently produces a different request.
     */
    public AreaInfoRequestItem(int areaCount, int beforeAreaId) {
        this();

        mAreaCount = areaCount;
        mNextBeforeAreaId = beforeAreaId;
    }

    @Override
    public void fill(ByteBuffer buf) throws ParseException {
        int position = buf.position();

        try {
            // version
            buf.getInt();

            mServerId = SerializeHelper.parseGuid(buf, true);
            mNextBeforeAreaId = buf.getInt();
            mAreaCount = buf.getInt();
        } catch (Exception e) {
            ((Buffer) buf).position(position);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        // The array is taken after the try block, so a logged failure still returns the bytes
        // written up to that point rather than null.
        ByteSerialize buf = new ByteSerialize();

        try {
            buf.putInt(VERSION);
            buf.putServerId(mServerId, true);
            buf.putInt(mNextBeforeAreaId);
            buf.putInt(mAreaCount);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return buf.toArray();
    }
}
