/*
 * Checks that ByteSerialize writes numbers little-endian and that a buffer from
 * SerializeHelper.createBuffer reads them back in the same order.
 */
package com.renteria.serialize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ByteSerializeTest
{
    @Test
    public void numbersAreWrittenLittleEndianAsTheBuffersReadThem() throws Exception
    {
        ByteSerialize serialize = new ByteSerialize();
        serialize.putInt(0x01020304);
        serialize.putShort((short) 0x0506);
        serialize.putLong(0x0708090A0B0C0D0EL);
        serialize.putFloat(1.5f);
        serialize.putDouble(-2.25);
        byte[] bytes = serialize.toArray();

        // 0x01020304 lands as 04 03 02 01, so byte 0 is 0x04 and byte 3 is 0x01.
        assertEquals(0x04, bytes[0]);
        assertEquals(0x01, bytes[3]);
        ByteBuffer buffer = SerializeHelper.createBuffer(bytes);
        assertEquals(0x01020304, buffer.getInt());
        assertEquals((short) 0x0506, buffer.getShort());
        assertEquals(0x0708090A0B0C0D0EL, buffer.getLong());
        assertEquals(1.5f, buffer.getFloat(), 0);
        assertEquals(-2.25, buffer.getDouble(), 0);
        // 4 + 2 + 8 + 4 + 8 = 26 bytes were written and all are read, so no padding sits between
        // the values.
        assertEquals(0, buffer.remaining());
    }
}
