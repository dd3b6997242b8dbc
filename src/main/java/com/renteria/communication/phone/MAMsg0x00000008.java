/*
 * Phone message with ID 8 that has no fields of its own; toBytes returns null for its body.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000008 extends MessageBag {
    public final static int ID = 0x00000008;

    public MAMsg0x00000008(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000008() {
        super(new MAMessageHead(ID));
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
