/*
 * Round-trips one framed message through MessageHelper: a keep-alive MA message wrapped in a DB
 * envelope is turned to bytes and parsed back. A corrupted last byte and a truncated frame then
 * check the failure paths.
 */
package com.renteria.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renteria.communication.data.DBMsg0x00000001;
import com.renteria.communication.phone.MAMsg0x00000040;
import com.renteria.serialize.SerializeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest
{
    private static byte[] framedKeepAlive()
    {
        // Runs before the envelope is built; every test gets its bytes through this method.
        ConnectHelper.initializtion();
        DBMsg0x00000001 envelope = new DBMsg0x00000001(new MAMsg0x00000040());
        // The order id is set on the envelope but read back from the inner message, so it has to
        // carry through to the wrapped bag.
        envelope.setOrderId(77);
        return MessageHelper.toBytes(envelope);
    }

    @Test
    public void maFrameInsideDbFrameParsesBack() throws Exception
    {
        byte[] data = framedKeepAlive();
        ByteBuffer buffer = SerializeHelper.createBuffer(data);

        MessageBag bag = MessageHelper.tryParseMessage(buffer);

        assertTrue(bag instanceof DBMsg0x00000001);
        assertEquals(DBMsg0x00000001.ID, bag.getHead().getId());
        // Index -2 gives the wrapped message.
        MessageBag inner = bag.getValue(-2);
        assertTrue(inner instanceof MAMsg0x00000040);
        assertEquals(MAMsg0x00000040.ID, inner.getHead().getId());
        assertEquals(77, inner.getOrderId());
        // Nothing is left over, so the parser consumed exactly the one frame.
        assertEquals(0, buffer.remaining());
    }

    @Test
    public void wrongChecksumIsRejected() throws Exception
    {
        byte[] data = framedKeepAlive();
        // Flips bit 0x10 of the last byte, which the test treats as checksum data.
        data[data.length - 1] ^= 0x10;
        try
        {
            MessageHelper.tryParseMessage(SerializeHelper.createBuffer(data));
            fail("a frame with a wrong checksum parsed");
        }
        catch (ParseException expected)
        {
        }
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void partFrameWaitsForMore() throws Exception
    {
        byte[] data = framedKeepAlive();
        // Two bytes short of a full frame, the read runs past the buffer end and throws
        // IndexOutOfBoundsException instead of returning a partial bag.
        MessageHelper.tryParseMessage(SerializeHelper.createBuffer(data, 0, data.length - 2));
    }
}
