/*
 * Body class that DBMessageHead.getBodyType returns for ID 0x0000F001; it is built around an
 * existing header and has no fields of its own.
 */
package com.renteria.communication.data;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class DBMsg0x0000F001 extends MessageBag {

    public static final int ID = 0x0000F001;

    public DBMsg0x0000F001(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public void fill(ByteBuffer source) throws ParseException {
        source.position();
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
