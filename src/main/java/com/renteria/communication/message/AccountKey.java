/*
 * Holds one account identifier, an integer type code plus a string value, and converts it to and
 * from bytes. toBytes writes the type as an int and then the value as a string, and fill reads
 * them back from a ByteBuffer in that same order. Unlike the other messages here, no version
 * number comes before the fields.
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

public class AccountKey implements ISerialize {
    /**
     * The two groups of type codes reuse the same integers (1 and 2 appear in both), so a stored
     * type only has meaning once the caller knows which group applies.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CLOUD_INDEX = 1;
    public static final int TYPE_CLOUD_ACCOUNT = 2;
    public static final int TYPE_LOW_PERSONNEL_ID = 1;
    public static final int TYPE_LOW_PHONE_NO = 2;
    public static final int TYPE_LOW_ID_CARD_NO = 3;
    public static final int TYPE_LOW_ACCOUNT = 4;

    private int mType;
    private String mValue;

    public int getType() {
        return mType;
    }

    public AccountKey setType(int value) {
        mType = value;

        return this;
    }

    public String getValue() {
        return mValue;
    }

    public AccountKey setValue(String value) {
        mValue = value;

        return this;
    }

    public AccountKey() {

    }

    public AccountKey(int type, String value) {
        this();

        mType = type;
        mValue = value;
    }

    /**
     * Stores the number as decimal text, so new AccountKey(t, 42) carries the value "42".
     */
    public AccountKey(int type, int value) {
        this(type, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AccountKey{");
        sb.append("mType=").append(mType);
        sb.append(", mValue='").append(mValue).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void fill(ByteBuffer buf) throws ParseException {
        // A failed read rewinds the buffer to this start position. Fields assigned before the
        // failure keep their new values, such as mType when the string read throws.
        int position = buf.position();

        try {
            mType = buf.getInt();
            mValue = SerializeHelper.parseString(buf);
        } catch (Exception e) {
            ((Buffer) buf).position(position);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        // Stays null when writing throws, so after the error is logged the caller gets null
        // instead of an exception.
        byte[] bytes = null;

        ByteSerialize buf = new ByteSerialize();

        try {
            buf.putInt(mType);
            buf.putString(mValue);

            bytes = buf.toArray();
        } catch (Exception e) {
            L.e("AccountKey.toBytes", e);
        }

        return bytes;
    }
}
