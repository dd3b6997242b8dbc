/*
 * A MessageBag with no content. It passes null to the parent constructor, its fill reads nothing
 * from the buffer, and toBytes returns null.
 */
package com.renteria.communication.message;

import com.renteria.communication.MessageBag;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class ParseErrorBag
    extends MessageBag
{
    public ParseErrorBag()
    {
        super(null);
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
