/*
 * Attaches a server id and a build id to the GPS coordinates held by GpsLocation and moves them to
 * and from the message byte format. The layout is a version int, the server id, the build id int,
 * the X, Y and Z doubles and a GPS type int. fill sets the coordinates through the inherited
 * setters, and toBytes reads them back through the inherited getters in the same order.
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

public class BuildGpsInfo extends GpsLocation implements ISerialize {
    private static final int VERSION = 1;

    private String mServerId;
    private int mBuildId;

    public String getServerId() {
        return mServerId;
    }

    public BuildGpsInfo setServerId(String serverId) {
        mServerId = serverId;
        return this;
    }

    public int getBuildId() {
        return mBuildId;
    }

    public BuildGpsInfo setBuildId(int buildId) {
        mBuildId = buildId;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saved so that a failed read can rewind the buffer. Fields assigned before the failure
        // keep their new values.
        int bufferPos = buffer.position();

        try {
            buffer.getInt(); // Version
            // Read with parseGuid and the same true flag that toBytes passes to putServerId. The
            // two sides must keep matching for the id to round-trip.
            mServerId = SerializeHelper.parseGuid(buffer, true);
            mBuildId = buffer.getInt();

            setGpsX(buffer.getDouble());
            setGpsY(buffer.getDouble());
            setGpsZ(buffer.getDouble());
            setGpsType(buffer.getInt());
        } catch (Exception err) {
            ((Buffer) buffer).position(bufferPos);

            // Rethrown as a ParseException with the offset from SystemMethod.getLineNumber and the
            // original stack trace, after the buffer has been rewound.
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
            // Mirrors the field order of fill exactly; reordering either side breaks the round
            // trip.
            buffer.putInt(VERSION);
            buffer.putServerId(mServerId, true);
            buffer.putInt(mBuildId);

            buffer.putDouble(getGpsX());
            buffer.putDouble(getGpsY());
            buffer.putDouble(getGpsZ());
            buffer.putInt(getGpsType());
        } catch (Exception err) {
            L.e(getClass().getSimpleName(), err);
            return null;
        }

        return buffer.toArray();
    }
}
