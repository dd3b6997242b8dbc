/*
 * Body class that DBMessageHead.getBodyType returns for ID 0x00010004, with no fields of its own.
 * It can wrap an existing header or build its own.
 */
package com.renteria.communication.data;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class DBMsg0x00010004 extends MessageBag {

    public static final int ID = 0x00010004;

    public DBMsg0x00010004(MessageHead msgHead) {
        super(msgHead);
    }

    /**
     * The head comes from the no-argument DBMessageHead constructor, so this code does not set ID
     * on it.
     */
    public DBMsg0x00010004() {
        super(new DBMessageHead());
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
