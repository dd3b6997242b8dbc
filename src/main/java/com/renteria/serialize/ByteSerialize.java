/*
 * Builds a binary message by appending encoded values, in call order, to one growing in-memory
 * byte stream that toArray copies out. Primitive values are encoded by DataUtilty, while strings,
 * dates, GUIDs, byte arrays and ISerialize objects are encoded by SerializeHelper, so
 * SerializeHelper's parse methods can read them back in the same order. Strings, arrays and
 * objects carry a 4-byte length or count prefix, and dates become an 8-byte double. putInt with an
 * index overwrites bytes already in the stream instead of appending, so a value written earlier
 * can be replaced once later fields are known.
 */
package com.renteria.serialize;

import android.text.TextUtils;

import com.expand.util.DataUtilty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * 专用于传输数据序列化的工具类
 */
public class ByteSerialize {

    /**
     * One buffer shared by every put method; it only grows, and toArray does not reset it, so one
     * instance builds one message.
     */
    private ByteArrayStream mBuffer = new ByteArrayStream();

    /**
     * 添加字节数组
     * @param value
     */
    public void put(byte[] value) throws IOException {
        mBuffer.write(value);
    }

    /**
     * 着入序列化对象
     * @param value
     * @param <E>
     */
    public <E extends ISerialize> void put(E value) throws IOException {
        // The object's toBytes output is written behind a 4-byte little-endian length, so a 6-byte
        // object adds 10 bytes.
        byte[] buffer = SerializeHelper.makeIMsgSerialize(value);
        this.put(buffer);
    }

    /**
     * 着入序列化对象
     * @param values
     * @param <E>
     */
    public <E extends ISerialize> void put(Iterable<E> values) throws IOException {
        // Writes a 4-byte count of the non-null items, then each item as in the single-object put;
        // a null iterable writes only a count of 0.
        byte[] buffer = SerializeHelper.makeIMsgSerializes(values);
        this.put(buffer);
    }

    /**
     * 添加32位整数
     * @param value
     */
    public void putInt(int value) throws IOException {
        byte[] buffer = DataUtilty.intToBytes(value);
        mBuffer.write(buffer);
    }

    /**
     * 添加32位整数
     * @param value
     * @param index
     * @throws IOException
     */
    public void putInt(int value, int index) throws IOException {
        byte[] buffer = DataUtilty.intToBytes(value);
        // Overwrites 4 bytes starting at index without changing size(), so index + 4 must lie
        // within data already written for the change to show in toArray.
        mBuffer.write(index, buffer);
    }

    /**
     * 添加16位整数
     * @param value
     * @throws IOException
     */
    public void putShort(short value) throws IOException {
        byte[] buffer = DataUtilty.shortToBytes(value);
        mBuffer.write(buffer);
    }

    /**
     * 着入字符串
     * @param value
     * @throws IOException
     */
    public void  putString(String value) throws IOException {
        byte[] buffer = SerializeHelper.makeString(value);
        mBuffer.write(buffer);
    }

    /**
     * 着入浮点数
     * @param value
     * @throws IOException
     */
    public void putFloat(float value) throws IOException {
        byte[] buffer = DataUtilty.float2Bytes(value);
        mBuffer.write(buffer);
    }

    /**
     * 着入64位整数
     * @param value
     * @throws IOException
     */
    public void putLong(long value) throws IOException {
        byte[] buffer = DataUtilty.longToBytes(value);
        mBuffer.write(buffer);
    }

    /**
     * 着入64位双精度浮点数
     * @param value
     * @throws IOException
     */
    public void putDouble(double value) throws IOException {
        byte[] buffer = DataUtilty.doubleToBytes(value);
        mBuffer.write(buffer);
    }

    /**
     * 着入时间对象到流中
     * @param value
     * @throws IOException
     */
    public void putDate(Date value) throws IOException {
        // A null date becomes 0.0; otherwise the millisecond time becomes an OADate double that
        // putDouble stores as 8 bytes.
        double oaDate = SerializeHelper.makeOADate(value);
        this.putDouble(oaDate);
    }

    /**
     * 着入时间字符串到流中
     * @param value
     * @throws IOException
     */
    public void putDateToString(Date value) throws IOException {
        String date = SerializeHelper.makeStringDate(value);
        this.putString(date);
    }

    /**
     * 着入字节形式的服务器标识到流中
     * @param value
     * @param isFixedSize
     * @throws IOException
     */
    public void putServerId(byte[] value, boolean isFixedSize) throws IOException {
        byte[] serverId = SerializeHelper.makeGuid(value, isFixedSize);
        this.put(serverId);
    }

    /**
     * 着入字符串形式的服务器标识到流中
     * @param value
     * @param isFixedSize
     * @throws IOException
     */
    public void putServerId(String value, boolean isFixedSize) throws IOException {
        byte[] serverId = null;
        // Null or empty text is written as 16 zero bytes; any other text must parse as a UUID
        // string, or string2Guid throws.
        if (TextUtils.isEmpty(value)) {
            serverId = new byte[SerializeHelper.BYTE_SIZE_GUID];
            Arrays.fill(serverId, (byte)0);
        } else {
            serverId = SerializeHelper.string2Guid(value);
        }

        // Fixed size writes exactly 16 bytes; otherwise the 16 bytes get a 4-byte length prefix,
        // 20 bytes in total.
        serverId = SerializeHelper.makeGuid(serverId, isFixedSize);
        this.put(serverId);
    }

    /**
     * 着入字节数组字节流中
     * @param value
     * @throws IOException
     */
    public void putArray(byte[] value) throws IOException {
        // A null array is written with length 0, so reading it back yields an empty array, not
        // null.
        byte[] buffer = SerializeHelper.makeByteArray(value);
        mBuffer.write(buffer);
    }

    /**
     * 把缓存中的数据转换为Byte数组返回
     * @return
     */
    public byte[] toArray() {
        // Copies only the bytes written so far; later puts keep appending to the same stream.
        return mBuffer.toByteArray();
    }

    public int size() {
        return mBuffer.size();
    }

    /**
     * 字节输出流扩展
     */
    private class ByteArrayStream extends ByteArrayOutputStream {

        /**
         * Writes straight into the backing array without touching count, so the stream length
         * stays the same; the bound checked is the array's current capacity.
         */
        public void write(int offset, byte[] value) {
            int count = value.length;
            if (this.buf.length < offset + count) {
                throw new IndexOutOfBoundsException();
            }

            for (int i = 0; i < count; ++i) {
                this.buf[offset + i] = value[i];
            }
        }
    }
}
