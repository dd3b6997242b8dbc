/*
 * Message bag for a cancelled connection: it reports cancel but not error, and both describe
 * methods return the stored text whatever the arguments or result code. fill parses nothing, and
 * toBytes returns null because there is nothing to send.
 */
package com.renteria.communication;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class ConnectCancelBag extends MessageBag
{
    private String mDescribe;

    public ConnectCancelBag(String describe)
    {
        super(null);
        
        mDescribe = describe;
    }

    @Override
    public boolean isError()
    {
        return false;
    }

    @Override
    public boolean isCancel()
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
