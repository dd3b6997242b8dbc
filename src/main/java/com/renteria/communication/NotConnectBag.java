/*
 * Stands for a failed connection as a MessageBag that always reports an error and returns its one
 * description from both describe methods; it reads nothing and serializes to null.
 */
package com.renteria.communication;

import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class NotConnectBag extends MessageBag
{
    private String mDescribe;

    /**
     * The description is the text L.getMessage extracts from the exception.
     */
    public NotConnectBag(Exception exp)
    {
        this(L.getMessage(exp));
    }

    public NotConnectBag(String describe)
    {
        super(null);
        mDescribe = describe;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {

    }

    @Override
    public byte[] toBytes()
    {
        return null;
    }

    @Override
    public boolean isError()
    {
        return true;
    }

    @Override
    public String getResultDescribe(String... args)
    {
        return mDescribe;
    }

    @Override
    public String getDescribe(int resultCode, String... args)
    {
        return mDescribe;
    }
}
