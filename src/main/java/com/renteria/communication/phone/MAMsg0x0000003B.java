/*
 * Declares message 0x3B, which has no fields; its only constructor creates a head for ID and sets
 * nothing else.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000003B extends MessageBag{
    public final static int ID = 0x3B;
	    
    public MAMsg0x0000003B() {
        super(new MAMessageHead(ID));

    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();
    }
    
    @Override
    public byte[] toBytes(){
        return null;
    }
}
