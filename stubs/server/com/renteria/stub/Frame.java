// Backend stand-in: one protocol frame, a head (LB, DB or MA, told apart by its first int), its
// body and an int checksum (the unsigned sum of the head and body bytes), little-endian.
package com.renteria.stub;

import com.renteria.communication.MessageHead;
import com.renteria.communication.data.DBMessageHead;
import com.renteria.communication.linkage.LBMessageHead;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.SerializeHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;

class Frame
{
    final MessageHead head;
    final ByteBuffer body;

    private Frame(MessageHead head, ByteBuffer body)
    {
        this.head = head;
        this.body = body;
    }

    static Frame read(DataInputStream in) throws IOException, ParseException
    {
        byte[] tag = new byte[4];
        in.readFully(tag);
        MessageHead head;
        int headSize;
        switch (SerializeHelper.createBuffer(tag).getInt())
        {
            case LBMessageHead.FIX_HEAD:
                head = new LBMessageHead();
                headSize = LBMessageHead.MSG_HEAD_LENGTH;
                break;
            case DBMessageHead.FIX_HEAD:
                head = new DBMessageHead();
                headSize = DBMessageHead.MSG_HEAD_LENGTH;
                break;
            case MAMessageHead.FIX_HEAD:
                head = new MAMessageHead();
                headSize = MAMessageHead.MSG_HEAD_LENGTH;
                break;
            default:
                throw new IOException("unknown head");
        }
        byte[] headData = new byte[headSize];
        System.arraycopy(tag, 0, headData, 0, 4);
        in.readFully(headData, 4, headSize - 4);
        head.fill(SerializeHelper.createBuffer(headData));
        byte[] bodyData = new byte[head.getBodySize()];
        in.readFully(bodyData);
        byte[] sum = new byte[4];
        in.readFully(sum);
        if (SerializeHelper.createBuffer(sum).getInt() != checkSum(headData) + checkSum(bodyData))
            throw new IOException("checksum mismatch");
        return new Frame(head, SerializeHelper.createBuffer(bodyData));
    }

    static byte[] bytes(MessageHead head, byte[] body)
    {
        if (body == null)
            body = new byte[0];
        head.setBodySize(body.length);
        byte[] headData = head.toBytes();
        ByteBuffer frame = SerializeHelper.createBuffer(headData.length + body.length + 4);
        frame.put(headData).put(body).putInt(checkSum(headData) + checkSum(body));
        return frame.array();
    }

    private static int checkSum(byte[] data)
    {
        int sum = 0;
        for (byte b : data)
            sum += b & 0xFF;
        return sum;
    }
}
