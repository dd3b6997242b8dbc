/*
 * Encodes and decodes a little-endian wire format: strings as a 4-byte char count plus UTF-16LE
 * text ending in one NUL, byte arrays and nested objects as a 4-byte length plus payload, object
 * lists as a 4-byte count plus length-prefixed items, GUIDs as 16 mixed-endian bytes, and dates as
 * an 8-byte OADate double or formatted text. Each make method returns an array sized exactly for
 * its content. Each parse method reads from the buffer's current position and advances past what
 * it consumed. Most parse methods save the starting position and restore it before throwing
 * ParseException, so a failed read leaves the buffer where it was.
 */
package com.renteria.serialize;

import android.text.TextUtils;
import android.util.Base64;

import com.expand.util.SystemMethod;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 序列化工具类
 */
public class SerializeHelper {

    /**
     * Every String char takes two bytes here, which is why parseString doubles the stored count to
     * get the byte length.
     */
    public static final Charset DEF_CHARTSET = Charset.forName("UTF-16LE");//默认字符声编码
    public static final int BYTE_SIZE_SHORT = 2;
    public static final int BYTE_SIZE_INT = 4;
    public static final int BYTE_SIZE_LONG = 8;
    public static final int BYTE_SIZE_DOUBLE = 8;
    public static final int BYTE_SIZE_GUID = 16;
    public static final int MILLI_SECOND_OF_DAY = 24 * 60 * 60 * 1000;
    /**
     * Shared formatter using the JVM's default time zone; SimpleDateFormat is not thread-safe, so
     * format and parse run inside synchronized blocks.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final int FLOAT_BYTE_SIZE = Float.SIZE / Byte.SIZE;

    /**
     * 将字符串末尾添加或者去除一个NULL空字符
     *
     * @param scrString 原始字符串
     * @param isAddNull true 添加空字符, false 删除空字符
     * @return 格式后的字符串
     */
    private static final String formatString(String scrString, boolean isAddNull) {
        // Adds or removes at most one NUL, so "a\0\0" with isAddNull false becomes "a\0".
        if (isAddNull) {
            if (!scrString.endsWith("\0")) {
                scrString += "\0";
            }
        } else if (scrString.endsWith("\0")) {
            scrString = scrString.substring(0, scrString.length() - 1);
        }

        return scrString;
    }

    /**
     * 创建一个指定大小的缓冲区对象
     *
     * @param length 字节大小
     * @return 缓冲区
     */
    public static final ByteBuffer createBuffer(int length) {
        // Every buffer created here is little-endian, and that sets the byte order of all
        // multi-byte values in the format.
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    /**
     * 根据字节数组创建缓冲区对象
     *
     * @param array 字节数组
     * @return 缓冲区
     */
    public static final ByteBuffer createBuffer(byte[] array) {
        ByteBuffer buffer = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    /**
     * 根据指定的字节数组创建Little Endian
     * @param array     字节数组
     * @param index     现有字节数组中的索引
     * @param byteCount 要读取的字节数
     * @return
     */
    public static final ByteBuffer createBuffer(byte[] array, int index, int byteCount) {
        // Copies the range into a new, separate buffer; a range that runs past the array's end
        // throws ArrayIndexOutOfBoundsException.
        ByteBuffer buffer = SerializeHelper.createBuffer(byteCount);
        for (int i = index; i < index + byteCount; ++i) {
            buffer.put(array[i]);
        }

        // Rewinds after the puts so the caller reads from the first copied byte.
        buffer.position(0);
        return buffer;
    }

    /**
     * 根据指定的字符串生成字节数组缓冲区
     *
     * @param scrString 字符串
     * @return 字节数组缓冲区
     */
    public static final byte[] makeString(String scrString) {
        int strSize = 0;
        byte[] strByte = null;
        int byteSize = 0;

        // Null and empty strings both write a count of 0 with no text, so both read back as an
        // empty string.
        if (!TextUtils.isEmpty(scrString)) {
            String fmtString = formatString(scrString, true);
            // The count is in chars and includes the added NUL: "ab" becomes "ab\0", which gives
            // count 3, 6 text bytes and 10 bytes in total.
            strSize = fmtString.length();
            strByte = fmtString.getBytes(DEF_CHARTSET);
            byteSize = strByte.length;
        }

        ByteBuffer byteData = createBuffer(byteSize + BYTE_SIZE_INT);
        byteData.putInt(strSize);
        if (strByte != null) {
            byteData.put(strByte);
        }

        return byteData.array();
    }

    /**
     * 解析字符串
     *
     * @param buffer 字节数组缓冲区
     * @return 字符串
     * @throws ParseException
     */
    public static final String parseString(ByteBuffer buffer) throws ParseException {
        int position = buffer.position();

        // With no bytes left this returns null instead of throwing, so an absent trailing string
        // reads as null.
        if (!buffer.hasRemaining()) {
            return null;
        }

        String value = null;
        try {
            int length = buffer.getInt();
            // Turns the char count into a byte count; the NUL it includes is removed by
            // formatString below.
            length *= 2;

            if (buffer.remaining() < length) {
                throw new IndexOutOfBoundsException();
            }

            byte[] strData = new byte[length];
            buffer.get(strData);

            value = formatString(new String(strData, DEF_CHARTSET), false);
        } catch (Exception ex) {
            buffer.position(position);

            ParseException parseEx = new ParseException(String.format("解析字符串失败：【%s】。", ex.getMessage()), SystemMethod.getLineNumber(ex));
            parseEx.setStackTrace(ex.getStackTrace());
            parseEx.initCause(ex.getCause());
            throw parseEx;
        }
        return value;
    }

    /**
     * 生成字节数组字节缓冲区
     *
     * @param array 字节数组
     * @return 字节数组字节缓冲区
     */
    public static final byte[] makeByteArray(byte[] array) {
        if (array == null) {
            // Null is written as an empty array: just a 4-byte count of zero.
            array = new byte[0];
        }

        ByteBuffer buffer = SerializeHelper.createBuffer(array.length + SerializeHelper.BYTE_SIZE_INT);
        buffer.putInt(array.length);
        buffer.put(array);
        return buffer.array();
    }

    /**
     * 解析字节数组
     *
     * @param buffer 字节数组缓冲区
     * @return 字节数组
     * @throws ParseException
     */
    public static final byte[] parseByteArray(ByteBuffer buffer) throws ParseException {
        int position = buffer.position();
        try {
            int length = buffer.getInt();

            // Checking the length against the remaining bytes makes a bad prefix fail here, before
            // any bytes are copied.
            if (buffer.remaining() < length) {
                throw new IndexOutOfBoundsException();
            }

            byte[] byteData = new byte[length];
            buffer.get(byteData);
            return byteData;
        } catch (Exception ex) {
            buffer.position(position);

            ParseException parseEx = new ParseException(String.format("解析字节数组失败：【%s】。", ex.getMessage()), SystemMethod.getLineNumber(ex));
            parseEx.setStackTrace(ex.getStackTrace());
            parseEx.initCause(ex.getCause());
            throw parseEx;
        }
    }

    /**
     * 生成序列化对象列表的字节缓冲区
     *
     * @param msgSerializes 序列化对象集合
     * @return 序列化对象列表的字节缓冲去
     */
    public static final <E extends ISerialize> byte[] makeIMsgSerializes(Iterable<E> msgSerializes) {
        List<byte[]> datas = new ArrayList<byte[]>();
        int capacity = SerializeHelper.BYTE_SIZE_INT;
        if (msgSerializes != null) {
            for (ISerialize msgSerialize : msgSerializes) {
                // Null items are skipped before counting, so the written count always equals the
                // number of encoded items.
                if (msgSerialize != null) {
                    byte[] msgData = SerializeHelper.makeIMsgSerialize(msgSerialize);
                    datas.add(msgData);

                    // Capacity starts at 4 for the count; items whose toBytes return 3 and 5 bytes
                    // give 4 + 7 + 9 = 20.
                    capacity += msgData.length;
                }
            }
        }

        ByteBuffer buffer = SerializeHelper.createBuffer(capacity);
        buffer.putInt(datas.size());
        for (byte[] data : datas) {
            buffer.put(data);
        }

        return buffer.array();
    }

    /**
     * 解析字节缓冲区
     *
     * @param buffer
     * @param eCls
     * @return
     * @throws NoSuchMethodException
     * @throws ParseException
     */
    public static final <E extends ISerialize> ArrayList<E> parseIMsgSerializes(ByteBuffer buffer, Class<E> eCls)
            throws NoSuchMethodException, ParseException {
        ArrayList<E> collection = new ArrayList<E>();
        int position = buffer.position();
        int count = buffer.getInt();

        try {
            E doorItem;
            for (int i = 0; i < count; ++i) {
                // Each item consumes its own length-prefixed block, so the items must have been
                // written as eCls objects in the same order.
                doorItem = SerializeHelper.parseIMsgSerialize(buffer, eCls);
                collection.add(doorItem);
            }
        } catch (Exception ex) {
            buffer.position(position);

            ParseException parseEx = new ParseException(String.format("创建【%s】列表失败：【%s】。", eCls.getSimpleName(), ex.getMessage()), SystemMethod.getLineNumber(ex));
            parseEx.setStackTrace(ex.getStackTrace());
            parseEx.initCause(ex.getCause());
            throw parseEx;
        }

        return collection;
    }

    /**
     * 生成序列化对象的字节缓冲区
     *
     * @param msgSerialize 序列化对象实例
     * @return 序列化对象实例的字节数组
     */
    public static final <E extends ISerialize> byte[] makeIMsgSerialize(E msgSerialize) {
        byte[] msgData = msgSerialize.toBytes();

        ByteBuffer buffer = SerializeHelper.createBuffer(msgData.length + SerializeHelper.BYTE_SIZE_INT);
        buffer.putInt(msgData.length);
        buffer.put(msgData);

        return buffer.array();
    }

    public static final <E extends ISerialize> E parseIMsgSerialize(ByteBuffer buffer, Class<E> eCls)
            throws NoSuchMethodException, ParseException {
        Constructor<E> constructor = null;
        try {
            // getConstructor finds only a public no-argument constructor, so eCls needs one.
            constructor = eCls.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException(
                    String.format("未找到类型【%s】的默认构造参数", eCls.getSimpleName()));
        }

        int position = buffer.position();

        E msgSerialize = null;
        try {
            // Because this call is inside the try, a constructor failure is also wrapped as
            // ParseException and the position is restored.
            msgSerialize = (E) constructor.newInstance();

            int length = buffer.getInt();

            if (buffer.remaining() < length) {
                throw new IndexOutOfBoundsException();
            }

            byte[] bufData = new byte[length];
            buffer.get(bufData);

            // fill gets a separate little-endian buffer holding only this object's bytes, so it
            // cannot read past its block, and the outer buffer already sits at the next item.
            msgSerialize.fill(SerializeHelper.createBuffer(bufData));
        } catch (Exception e) {
            buffer.position(position);

            ParseException parseEx = new ParseException(String.format("创建对象【%s】失败：【%s】。", eCls.getSimpleName(), e.getMessage()), SystemMethod.getLineNumber(e));
            parseEx.setStackTrace(e.getStackTrace());
            parseEx.initCause(e.getCause());
            throw parseEx;
        }

        return msgSerialize;
    }

    /**
     * 根据GUID的字节数组获取GUID字符串
     *
     * @param guid GUID的字节数组
     * @return GUID字符串
     */
    public static String guid2String(byte[] guid) {
        // The masks stop the signed int and short reads from sign-extending when they are widened
        // to long.
        final long intMask = 0xFFFFFFFFL;
        final long shortMask = 0xFFFFL;

        // The first 8 bytes are read little-endian and the last 8 big-endian from a plain wrap:
        // bytes 33 22 11 00 55 44 77 66 88 99 AA BB CC DD EE FF give
        // 00112233-4455-6677-8899-AABBCCDDEEFF.
        ByteBuffer guidBuf = SerializeHelper.createBuffer(guid);
        long m1 = guidBuf.getInt() & intMask;
        long m2 = guidBuf.getShort() & shortMask;
        long m3 = guidBuf.getShort() & shortMask;

        byte[] lsbData = new byte[8];
        guidBuf.get(lsbData);
        ByteBuffer lsbBuf = ByteBuffer.wrap(lsbData);
        long lsb = lsbBuf.getLong();

        long msb = (m1 << 32) | (m2 << 16) | (m3);
        String guidValue = new UUID(msb, lsb).toString();

        // UUID.toString gives lowercase hex, so the result is uppercased.
        return guidValue.toUpperCase();
    }

    public static byte[] string2Guid(String guid) {
        // Reverses guid2String; UUID.fromString throws IllegalArgumentException for text that is
        // not a UUID string.
        UUID uuid = UUID.fromString(guid);

        // Left in ByteBuffer's default big-endian order, so the last 8 bytes keep the order they
        // have in the text.
        ByteBuffer lsbBuf = ByteBuffer.allocate(SerializeHelper.BYTE_SIZE_LONG);
        lsbBuf.putLong(uuid.getLeastSignificantBits());

        long msb = uuid.getMostSignificantBits();

        // 前32位
        long m1 = msb >> 32;

        // 中间16位
        long m2 = ((msb >> 16 << 48) >> 48);

        // 后16位
        long m3 = ((msb << 32 << 16) >> 16) >> 32;

        ByteBuffer guidBuf = SerializeHelper.createBuffer(SerializeHelper.BYTE_SIZE_GUID);
        // The casts keep only the low 32 or 16 bits of each shifted part, and the little-endian
        // buffer reverses their bytes, so 4455 is stored as 55 44.
        guidBuf.putInt((int) m1);
        guidBuf.putShort((short) m2);
        guidBuf.putShort((short) m3);
        guidBuf.put(lsbBuf.array());

        return guidBuf.array();
    }

    /**
     * 从byte[] 缓存生成Guid
     *
     * @param guidArray 字节数组
     * @param isFixedSize 是否固定大小
     * @return GUID字节数组缓冲区
     * @throws IndexOutOfBoundsException
     */
    public static final byte[] makeGuid(byte[] guidArray, boolean isFixedSize) throws IndexOutOfBoundsException {
        byte[] bs;

        // The fixed form is 16 raw bytes with no prefix: null becomes 16 zero bytes, shorter input
        // throws, and bytes past the 16th are dropped.
        if (isFixedSize) {
            bs = new byte[BYTE_SIZE_GUID];
            if (guidArray == null) {
                Arrays.fill(bs, (byte) 0);
            } else {
                if (guidArray.length < BYTE_SIZE_GUID) {
                    throw new IndexOutOfBoundsException(String.format("GUID的长度应为 %d 字节", BYTE_SIZE_GUID));
                }

                System.arraycopy(guidArray, 0, bs, 0, BYTE_SIZE_GUID);
            }
        } else {
            // The variable form keeps the array as given, behind a 4-byte length.
            bs = SerializeHelper.makeByteArray(guidArray);
        }

        return bs;
    }

    public static final String parseGuid(ByteBuffer buffer, boolean isFixedSize) throws ParseException {
        int position = buffer.position();
        try {
            int guidSize = SerializeHelper.BYTE_SIZE_GUID;
            // Only the variable form carries a length, so isFixedSize must match the one used by
            // makeGuid.
            if (!isFixedSize) {
                guidSize = buffer.getInt();
            }

            if (buffer.remaining() < guidSize) {
                throw new IndexOutOfBoundsException();
            }

            byte[] byteData = new byte[guidSize];
            buffer.get(byteData);
            // guid2String reads 16 bytes; a shorter stored length fails there, and the catch below
            // restores the position.
            return guid2String(byteData);
        } catch (Exception ex) {
            buffer.position(position);

            ParseException parseEx = new ParseException(String.format("解析字节数组失败：【%s】。", ex.getMessage()), SystemMethod.getLineNumber(ex));
            parseEx.setStackTrace(ex.getStackTrace());
            parseEx.initCause(ex.getCause());
            throw parseEx;
        }
    }

    /**
     * 从日期对象获取OADate
     *
     * @param date 日期
     * @return OADate值
     */
    public static final double makeOADate(Date date) {
        // A null date maps to 0.0, the same result ticksToOADate gives for a zero tick count.
        return date == null ? 0.0 : ticksToOADate(date.getTime());
    }

    /**
     * 解析OADate对象返回日期
     *
     * @param buffer 字节数组缓冲区
     * @return 返回 日期对象
     */
    public static final Date parseOADate(ByteBuffer buffer) {
        // Reads 8 bytes in the buffer's own byte order, which is little-endian for buffers from
        // createBuffer.
        double oaDate = Double.longBitsToDouble(buffer.getLong());
        long oaMilliSecond = oADateToTicks(oaDate);

        return new Date(oaMilliSecond);
    }

    /**
     * 根据日期返回字符串
     *
     * @param date 日期
     * @return 日期字符串
     */
    public static final String makeStringDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * 解析DateString对象返回日期
     *
     * @param buffer 字节数组缓冲区
     * @return 返回 日期对象
     */
    public static final Date parseStringDate(ByteBuffer buffer) throws ParseException {
        // The text must match yyyy-MM-dd HH:mm:ss, otherwise DATE_FORMAT.parse throws
        // ParseException.
        String dateStr = parseString(buffer);
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(dateStr);
        }
    }

    /**
     * 创建二进制流的Base64字符串
     *
     * @param array 二进制数组
     * @return Base64字符串
     */
    public static final String makerBase64(byte[] array) {
        // NO_WRAP keeps the output on one line without line breaks.
        String base64 = Base64.encodeToString(array, Base64.NO_WRAP);
        return base64;
    }

    /**
     * 创建二进制流的Base64字符串
     *
     * @param buffer 字节数组缓冲区
     * @return Base64字符串
     */
    public static final String makerBase64(ByteBuffer buffer) {
        String base64 = null;
        // Consumes every remaining byte, moving the position to the limit; when none remain it
        // returns null, not an empty string.
        int remaining = buffer.remaining();
        if (remaining > 0) {
            byte[] array = new byte[remaining];
            buffer.get(array);

            base64 = makerBase64(array);
        }

        return base64;
    }

    /**
     * 解析Base64字符串
     *
     * @param base64 Base64字符串
     * @return 字节数组缓冲区
     */
    public static final ByteBuffer parseBase64(String base64) {
        // The decoded bytes are wrapped little-endian, ready for the parse methods.
        byte[] array = Base64.decode(base64, Base64.NO_WRAP);
        return SerializeHelper.createBuffer(array);
    }

    /**
     * 将字节数组转换为十六进制数的形式
     *
     * @param array 字节数组
     * @return 十六进制数
     */
    public static final String byteArrayToHex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // %02X on a byte prints two uppercase hex digits, with negative bytes shown unsigned:
            // {0x0A, (byte) 0xFF} gives "0AFF".
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    // 把Java毫秒时间转换为C# Ticks（621355968000000000 为 1970-01-01 的 Ticks），加 8 小时后计算 OADate
    private static double ticksToOADate(long value) {
        // One millisecond is 10000 ticks. Trace for epoch time 0: 621355968000000000, plus 8 hours
        // gives 621356256000000000, minus the base below and divided by 10000 gives 2209190400000
        // ms, and divided by 86400000 gives 25569.333….
        long Tricks = 621355968000000000L + value * 10000;
        long retTricks = addHoursForTicks(Tricks, 8.0D);
        double d;
        if (retTricks == 0L)
            d = 0.0D;
        else {
            // Counts below one day of ticks (86400000 ms × 10000) get the base added, so the
            // subtraction below leaves them as they were and they become a fraction of a day above
            // 0.0.
            if (retTricks < 864000000000L)
                retTricks += 599264352000000000L;
            long num = (retTricks - 599264352000000000L) / 10000L;
            // Whole negative days stay as they are; otherwise the time of day is made positive, so
            // -43200000 ms becomes -129600000, which reads as -1.5 rather than -0.5.
            if (num < 0L) {
                long num2 = num % 86400000L;
                if (num2 != 0L) {
                    num -= (86400000L + num2) * 2L;
                }
            }

            d = (num / 86400000D);
        }

        return d;
    }

    // 把OADate 转成C# Ticks，减 8 小时后再换算为Java毫秒时间
    private static long oADateToTicks(double value) {
        // Rounds half away from zero to whole milliseconds, so 1.5 gives 129600000.
        long num = (long) ((value * 86400000.0D) + (value < 0.0D ? -0.5D : 0.5D));

        // Reverses the negative-date rule of ticksToOADate: -1.5 gives -129600000, remainder
        // -43200000, result -43200000.
        if (num < 0L) {
            num -= (num % 86400000L * 2L);
        }

        // Adds the same base as ticksToOADate, here in milliseconds (599264352000000000 / 10000).
        num += 59926435200000L;

        // Converts back to ticks and removes the 8 hours that ticksToOADate added.
        num = addHoursForTicks(num * 10000L, -8D);

        return (num - 621355968000000000L) / 10000L;
    }

    private static long addHoursForTicks(long time_tricks, double value) {
        // Rounds the hour amount to whole milliseconds before converting to ticks, so 8 hours adds
        // 288000000000 ticks and -8 subtracts the same.
        long num = (long) ((value * 3600000.0D) + (value < 0.0D ? -0.5D : 0.5D));
        return (time_tricks + num * 10000L);
    }

}
