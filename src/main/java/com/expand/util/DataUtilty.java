/*
 * Turns int, short, long, float and double values into new byte arrays in little-endian order,
 * each through its own heap buffer sized to the type.
 */
package com.expand.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Numbers as little-endian bytes, the order that the protocol's buffers read.
 */
public class DataUtilty
{
    private static ByteBuffer buffer(int size)
    {
        // No buffer is shared between calls. For example, intToBytes(1) gives {1, 0, 0, 0}, with
        // the lowest byte first.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] intToBytes(int value)
    {
        return buffer(4).putInt(value).array();
    }

    public static byte[] shortToBytes(short value)
    {
        return buffer(2).putShort(value).array();
    }

    public static byte[] longToBytes(long value)
    {
        return buffer(8).putLong(value).array();
    }

    public static byte[] float2Bytes(float value)
    {
        return buffer(4).putFloat(value).array();
    }

    public static byte[] doubleToBytes(double value)
    {
        return buffer(8).putDouble(value).array();
    }
}
