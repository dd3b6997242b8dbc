/*
 * Names one stored object by its service, bucket and path, and converts it to and from a binary
 * record. The record is a version int followed by the three strings in that order. fill rewinds
 * the buffer and throws a ParseException if reading fails. OssResponse parses a list of these
 * objects.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.IOssObject;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class OssObject
    implements ISerialize, IOssObject
{
    private static int VERSION = 1;
    private String mService;
    private String mBucket;
    private String mPath;

    @Override
    public String getService()
    {
        return mService;
    }

    public OssObject setService(String service)
    {
        this.mService = service;
        return this;
    }

    @Override
    public String getBucket()
    {
        return mBucket;
    }

    public OssObject setBucket(String bucket)
    {
        this.mBucket = bucket;
        return this;
    }

    @Override
    public String getPath()
    {
        return mPath;
    }

    public OssObject setPath(String path)
    {
        this.mPath = path;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        int start = buffer.position();
        try
        {
            // The version is read only to move past it, and its value is not checked.
            int version = buffer.getInt();
            mService = SerializeHelper.parseString(buffer);
            mBucket = SerializeHelper.parseString(buffer);
            mPath = SerializeHelper.parseString(buffer);
        }
        catch (Exception ex)
        {
            // The buffer is rewound to where reading started so that the caller's position is
            // unchanged after a failure.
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
            // The write order must mirror fill: version, service, bucket, path.
            buffer.putInt(VERSION);
            buffer.putString(mService);
            buffer.putString(mBucket);
            buffer.putString(mPath);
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
