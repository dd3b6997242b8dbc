/*
 * Unknown-type message, reporting TYPE_UNKNOWN (0), with no data of its own beyond a version. It
 * reads and writes the base Notify fields inside the same two length-prefixed sections as the
 * general and popup messages.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息实体类：未知类型
 * <p/>
 */

public class NotifyByUnknown extends Notify {
    /**
     * 版本
     */
    private static final int VERSION = 1;
    @Override
    public int getType() {
        return TYPE_UNKNOWN;
    }

    public NotifyByUnknown() {
        super();
    }

    public NotifyByUnknown(String content) {
        super(content);
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int position = buffer.position();
        try {
            //基类
            int size = buffer.getInt() - 4;
            // For a prefix of 44 the base section is 40 bytes; a prefix of 2 gives -2 and is
            // rejected, as is 44 when only 30 bytes remain.
            if (size < 0 || size > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] temp = new byte[size];
            buffer.get(temp);
            super.fill(SerializeHelper.createBuffer(temp));
            //子类
            if (buffer.remaining() != 0) {
                size = buffer.getInt() - 4;
                if (size < 0 || size > buffer.remaining()) {
                    throw new BufferUnderflowException();
                }
                temp = new byte[size];
                buffer.get(temp);
                ByteBuffer thisBuffer = SerializeHelper.createBuffer(temp);
                int version = thisBuffer.getInt();
                // The version is read but changes nothing, since no version adds fields; the rest
                // of the section has already been consumed from the outer buffer.
                switch (version) {
                    case 1:
                        //没有需要处理的数据
                        break;
                    case 2:
                        //没有需要处理的数据
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            ((Buffer) buffer).position(position);
            ParseException pe = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pe.setStackTrace(e.getStackTrace());
            pe.initCause(e.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        byte[] result = null;
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            ByteSerialize thisSerialize = new ByteSerialize();
            thisSerialize.putInt(VERSION);

            byte[] temp1 = super.toBytes();
            byte[] temp2 = thisSerialize.toArray();

            // Each prefix is the section length plus 4; a 4-byte version section is written as 8
            // followed by the version.
            byteSerialize.putInt(temp1.length + 4);
            byteSerialize.put(temp1);
            byteSerialize.putInt(temp2.length + 4);
            byteSerialize.put(temp2);

            result = byteSerialize.toArray();
        } catch (Exception e) {
            // Any failure, including a null from super.toBytes, is logged and leaves the result
            // null.
            L.e(this.getClass().getSimpleName(), e);
        }
        return result;
    }
}
