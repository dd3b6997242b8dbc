/*
 * A key, value and description string triple stored as a versioned record. toBytes writes version
 * 1 and then the three strings, and fill reads them back in that order.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class SystemData implements ISerialize {

    private static final int VERSION = 1;

    private String mKey;
    private String mValue;
    private String mDescription;

    public String getKey() {
        return mKey;
    }

    public SystemData setKey(String key) {
        mKey = key;
        return this;
    }

    public String getValue() {
        return mValue;
    }

    public SystemData setValue(String value) {
        mValue = value;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public SystemData setDescription(String description) {
        mDescription = description;
        return this;
    }

    public SystemData() {

    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        // Saved so that a failed parse leaves the buffer where it started.
        int pos = buff.position();
        try {
            int version = buff.getInt();
            mKey = SerializeHelper.parseString(buff);
            mValue = SerializeHelper.parseString(buff);
            mDescription = SerializeHelper.parseString(buff);
        } catch (Exception e) {
            ((Buffer) buff).position(pos);
            // After the position reset above, the failure is reported as a ParseException. It
            // copies e's message and stack trace, takes e's cause as its own, and uses
            // SystemMethod.getLineNumber(e) as the offset.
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
            serialize.putString(mKey);
            serialize.putString(mValue);
            serialize.putString(mDescription);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }
        return serialize.toArray();
    }

}
