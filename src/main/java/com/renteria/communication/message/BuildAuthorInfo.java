/*
 * Carries a build id and an expiry date and converts them to and from the message byte format. The
 * layout is a version int, the build id int and the expiry as an OA date. fill reads in that order
 * and toBytes writes in the same order, so the two must change together.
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
import java.util.Date;

public class BuildAuthorInfo implements ISerialize {
    private static final int VERSION = 1;

    private int mBuildId;
    private Date mExpireTime;

    public int getBuildId() {
        return mBuildId;
    }

    public BuildAuthorInfo setBuildId(int buildId) {
        mBuildId = buildId;
        return this;
    }

    public Date getExpireTime() {
        return mExpireTime;
    }

    public BuildAuthorInfo setExpireTime(Date expireTime) {
        mExpireTime = expireTime;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saved so that a failed read restores the buffer position before the ParseException is
        // thrown.
        int bufferPos = buffer.position();
        try {
            // Read only to move past it; the value is not checked.
            buffer.getInt(); // Version

            mBuildId = buffer.getInt();
            mExpireTime = SerializeHelper.parseOADate(buffer);
        } catch (Exception err) {
            ((Buffer) buffer).position(bufferPos);

            ParseException ex = new ParseException(err.getMessage(), SystemMethod.getLineNumber(err));
            ex.setStackTrace(err.getStackTrace());
            ex.initCause(err.getCause());
            throw ex;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);
            buffer.putInt(mBuildId);
            buffer.putDate(mExpireTime);
            // This returns inside the try, so any serialization failure goes to the catch and
            // yields null.
            return buffer.toArray();
        } catch (Exception err) {
            L.e(getClass().getSimpleName(), err);
            return null;
        }
    }
}
