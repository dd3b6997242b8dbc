/*
 * Carries the compression method as a versioned two-int record: version 1, then the method. fill
 * reads them back in the same order.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class ZipConfig implements ISerialize {

    /**
     * Also the starting value of mZipMethod, since an int field that has not been set is 0.
     */
    public static final int ZIP_METHOD_NONE = 0;

    private static final int VERSION = 1;

    private int mZipMethod;

    public int getZipMethod() {
        return mZipMethod;
    }

    public ZipConfig setZipMethod(int zipMethod) {
        mZipMethod = zipMethod;
        return this;
    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        // Saved so that a short or bad buffer is rewound before the ParseException is thrown.
        int pos = buff.position();
        try {
            int version = buff.getInt();
            mZipMethod = buff.getInt();
        } catch (Exception e) {
            ((Buffer) buff).position(pos);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        try {
            serialize.putInt(VERSION);
            serialize.putInt(mZipMethod);
        } catch (Exception e) {
            // Null marks the failure, so the method returns null rather than a partial array.
            serialize = null;
            L.e(getClass().getSimpleName(), e);
        }
        return serialize == null ? null : serialize.toArray();
    }
}
