/*
 * Abstract base for OSS requests. It defines the request-kind constants, the put/get action, and a
 * binary block holding a length placeholder, a version and the action. Subclasses return their
 * kind from getType. They append their own blocks after this one and read it back by handing its
 * bytes to this fill.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public abstract class OssRequest
    implements ISerialize
{
    private static int VERSION = 1;
    /**
     * The TYPE_ constants are what getType implementations return. The ACTION_ constants are the
     * values for mAction.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_OSS_REQUEST = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_OCR = 3;
    public static final int TYPE_BUILD = 4;
    public static final int ACTION_PUT = 0;
    public static final int ACTION_GET = 1;
    private int mAction;

    /**
     * Each concrete request names its kind with one of the TYPE_ constants.
     */
    public abstract int getType();

    public int getAction()
    {
        return mAction;
    }

    public OssRequest setAction(int action)
    {
        this.mAction = action;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        int start = buffer.position();
        try
        {
            // the length prefix has already been consumed by the caller
            int version = buffer.getInt();
            // Only the action is kept. The version read just before it is not checked.
            mAction = buffer.getInt();
        }
        catch (Exception ex)
        {
            buffer.position(start);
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
            // Because the buffer is new, startPos is 0. The placeholder written next is
            // overwritten with the size of the whole block.
            int startPos = buffer.size();
            buffer.putInt(0);
            buffer.putInt(VERSION);
            buffer.putInt(mAction);
            buffer.putInt(buffer.size() - startPos, startPos);
            return buffer.toArray();
        }
        catch (Exception ex)
        {
            // Any error is logged under a fixed tag, and null is returned.
            L.e("AccountKey.toBytes", ex);
        }
        return null;
    }
}
