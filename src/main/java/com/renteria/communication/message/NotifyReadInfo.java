/*
 * Holds the read receipt for one notification, made of an id and the time it was read, and
 * converts it to and from a binary record. toBytes writes a version int, the id as a long and the
 * read time through ByteSerialize. fill reads the same three values back in the same order, so the
 * two methods must change together.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class NotifyReadInfo
    implements ISerialize
{
    private static final int VERSION = 1;
    private long mId;
    private Date mReadTime;

    public long getId()
    {
        return mId;
    }

    /**
     * The int argument is widened into the long field, so ids beyond the int range can only be set
     * by fill.
     */
    public NotifyReadInfo setId(int id)
    {
        this.mId = id;
        return this;
    }

    public Date getReadTime()
    {
        return mReadTime;
    }

    public NotifyReadInfo setReadTime(Date readTime)
    {
        this.mReadTime = readTime;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        // The starting position is saved so that a failed read rewinds the buffer and leaves it as
        // the caller passed it.
        int start = buffer.position();
        try
        {
            // The version is read only to move past it. Its value is never checked.
            int version = buffer.getInt();
            mId = buffer.getLong();
            mReadTime = SerializeHelper.parseOADate(buffer);
        }
        catch (Exception ex)
        {
            buffer.position(start);
            // Any failure, such as a BufferUnderflowException on a short buffer, is rethrown as a
            // ParseException. The error offset comes from SystemMethod.getLineNumber, the original
            // stack trace is kept, and the cause is taken from the original exception's cause
            // rather than from the exception itself.
            ParseException parseException = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            parseException.setStackTrace(ex.getStackTrace());
            parseException.initCause(ex.getCause());
            throw parseException;
        }
    }

    @Override
    public byte[] toBytes()
    {
        ByteSerialize buffer = new ByteSerialize();
        try
        {
            buffer.putInt(VERSION);
            buffer.putLong(mId);
            buffer.putDate(mReadTime);
            return buffer.toArray();
        }
        catch (Exception ex)
        {
            // A serialization error is logged under the class's simple name, and then null is
            // returned instead of a partial array.
            L.e(this.getClass().getSimpleName(), ex);
        }
        return null;
    }
}
