/*
 * Popup-type message, reporting TYPE_POPUP, whose content is JSON text; getDisplay pulls the
 * displayed string from it. Serialization uses the same two length-prefixed sections as the other
 * Notify subclasses: the base Notify bytes, then a section holding only this class's version, with
 * each prefix counting itself.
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

import org.json.JSONObject;

/**
 * 消息实体类:弹出类型
 * <p/>
 */

public class NotifyByPopup extends Notify {
    /**
     * 版本
     */
    private static final int VERSION = 1;

    /**
     * 获取弹窗显示内容
     *
     * @param Content 弹窗内容，Json格式
     * @return 弹窗内容
     */
    public static String getDisplay(String Content) {
        // For {"content":"Hi"} this returns "Hi", and for {"x":1} optString gives an empty string.
        // Text that is not a JSON object, such as Hi, fails to parse, so the stack trace is
        // printed and the input is returned unchanged.
        try {
            JSONObject obj = new JSONObject(Content);
            Content = obj.optString("content");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Content;
    }


    @Override
    public int getType() {
        return TYPE_POPUP;
    }

    public NotifyByPopup() {
        super();
    }

    public NotifyByPopup(String content) {
        super(content);
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int position = buffer.position();
        try {
            //基类
            int size = buffer.getInt() - 4;
            // Subtracting 4 removes the prefix's own size; a negative result, or one past the
            // remaining bytes, raises underflow, which the catch turns into a rewind and a
            // ParseException.
            if (size < 0 || size > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] temp = new byte[size];
            buffer.get(temp);
            // Parsing from a copy limits the base reader to its own section and leaves the outer
            // buffer at the start of the next prefix.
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
                // Versions 1, 2 and any other carry no further data.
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

            // Both sections are built first so their lengths are known before the prefixes are
            // written; a null base result makes the length access throw and the method return
            // null.
            byte[] temp1 = super.toBytes();
            byte[] temp2 = thisSerialize.toArray();

            byteSerialize.putInt(temp1.length + 4);
            byteSerialize.put(temp1);
            byteSerialize.putInt(temp2.length + 4);
            byteSerialize.put(temp2);

            result = byteSerialize.toArray();
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return result;
    }
}
