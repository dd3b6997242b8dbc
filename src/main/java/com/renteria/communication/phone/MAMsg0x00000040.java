/*
 * Declares message 0x40, which has no fields. It can be built either with a new head for ID or
 * around an existing MessageHead.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000040 extends MessageBag{
    public final static int ID = 0x40;
    
    public MAMsg0x00000040(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000040() {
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
