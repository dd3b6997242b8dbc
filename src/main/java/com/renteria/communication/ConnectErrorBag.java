/*
 * Message bag for a failed connection: it reports both error and end, and both describe methods
 * return the stored text whatever the arguments or result code. fill reads nothing from the
 * buffer, and toBytes returns null.
 */
package com.renteria.communication;

import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class ConnectErrorBag extends MessageBag
{
    private String mDescribe;

    /**
     * Builds the description from L.getMessage on the exception, then delegates to the string
     * constructor.
     */
    public ConnectErrorBag(Exception exp)
    {
        this(L.getMessage(exp));
    }

    public ConnectErrorBag(String describe)
    {
        super(null);
        
        mDescribe = describe;
    }

    @Override
    public boolean isError()
    {
        return true;
    }

    @Override
    public boolean isEnd()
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

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        
    }

    @Override
    public byte[] toBytes()
    {
        return null;
    }

}
