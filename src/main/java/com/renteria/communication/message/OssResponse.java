/*
 * Server reply carrying temporary access credentials (key, secret and token) plus a list of stored
 * objects. It implements IStsAccessInfo, so the credentials can be passed wherever that interface
 * is expected. The binary form is a version int, the three strings, then the object list, which is
 * read and written by the SerializeHelper and ByteSerialize list routines. Those two routines must
 * agree on how the list is laid out.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.IStsAccessInfo;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class OssResponse
    implements ISerialize, IStsAccessInfo
{
    private static int VERSION = 1;
    private String mAccessKey;
    private String mAccessSecret;
    private String mAccessToken;
    private List<OssObject> mObjects;

    @Override
    public String getAccessKey()
    {
        return mAccessKey;
    }

    public OssResponse setAccessKey(String accessKey)
    {
        this.mAccessKey = accessKey;
        return this;
    }

    @Override
    public String getAccessSecret()
    {
        return mAccessSecret;
    }

    public OssResponse setAccessSecret(String accessSecret)
    {
        this.mAccessSecret = accessSecret;
        return this;
    }

    @Override
    public String getAccessToken()
    {
        return mAccessToken;
    }

    public OssResponse setAccessToken(String accessToken)
    {
        this.mAccessToken = accessToken;
        return this;
    }

    public List<OssObject> getObjects()
    {
        return mObjects;
    }

    public OssObject getFirstObject()
    {
        // Returns null when the list is missing or empty. Otherwise it returns the element at
        // index 0.
        return mObjects == null || mObjects.size() == 0 ? null : mObjects.get(0);
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        int start = buffer.position();
        try
        {
            int version = buffer.getInt();
            mAccessKey = SerializeHelper.parseString(buffer);
            mAccessSecret = SerializeHelper.parseString(buffer);
            mAccessToken = SerializeHelper.parseString(buffer);
            // Passing OssObject.class to the helper tells it which class to create and fill for
            // each list entry.
            mObjects = SerializeHelper.parseIMsgSerializes(buffer, OssObject.class);
        }
        catch (Exception ex)
        {
            // The buffer is rewound before the ParseException is thrown, so a failed parse
            // consumes nothing.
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
            // The write order must mirror fill: version, key, secret, token, objects.
            buffer.putInt(VERSION);
            buffer.putString(mAccessKey);
            buffer.putString(mAccessSecret);
            buffer.putString(mAccessToken);
            buffer.put(mObjects);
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
