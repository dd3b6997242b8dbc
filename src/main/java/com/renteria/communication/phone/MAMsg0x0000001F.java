/*
 * Sends a single int, the request-info id. toBytes puts it into a 4-byte buffer from
 * SerializeHelper.createBuffer and returns that buffer's array, and getValue exposes the id under
 * PRO_REQUEST_INFO_ID.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000001F extends MessageBag {
    public static final int ID = 0x0000001F;

    /*
     * message[ID]
     * buffer{
     * int:  PRO_REQUEST_INFO_ID
     * }
     */
    public static final int PRO_REQUEST_INFO_ID = 1;

    private int mRequestInfoId;

    public MAMsg0x0000001F(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x0000001F() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x0000001F(int requestInfoId) {
        super(new MAMessageHead(ID));
        this.mRequestInfoId = requestInfoId;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        // Room is sized for exactly one int, so adding a field means raising this count, or putInt
        // throws BufferOverflowException.
        ByteBuffer buffer = SerializeHelper.createBuffer(4);
        buffer.putInt(mRequestInfoId);
        return buffer.array();
    }

    @Override
    public <E> E getValue(int pro) {
        E result = null;
        switch (pro) {
            case PRO_REQUEST_INFO_ID:
                // Boxed with Integer.valueOf, so the caller must request E as Integer. Any other
                // key returns null.
                result = (E) Integer.valueOf(mRequestInfoId);
                break;
        }
        return result;
    }
}
