/*
 * A person or personnel group record that round-trips through a versioned binary layout. toBytes
 * writes version, type and id, then name, ID card number, phone number and description, and fill
 * reads them back in the same order. Setters return this so calls can be chained.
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

public class Personnel implements ISerialize {

    /**
     * Values for mType; the class stores any int without checking it against these.
     */
    public static final int TYPE_PERSONNEL_GROUP = 0;
    public static final int TYPE_PERSONNEL = 1;

    private static final int VERSION = 1;

    private int mType;
    private int mId;
    private String mName;
    private String mIdCardNo;
    private String mPhoneNo;
    private String mDescription;

    public int getType() {
        return mType;
    }

    public Personnel setType(int type) {
        mType = type;
        return this;
    }

    public int getId() {
        return mId;
    }

    /**
     * Sets the same field that getId returns.
     */
    public Personnel setNo(int no) {
        mId = no;
        return this;
    }

    public String getName() {
        return mName;
    }

    public Personnel setName(String name) {
        mName = name;
        return this;
    }

    public String getIdCardNo() {
        return mIdCardNo;
    }

    public Personnel setIdCardNo(String idCardNo) {
        mIdCardNo = idCardNo;
        return this;
    }

    public String getPhoneNumber() {
        return mPhoneNo;
    }

    public Personnel setPhoneNumber(String phoneNumber) {
        mPhoneNo = phoneNumber;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public Personnel setDescription(String description) {
        mDescription = description;
        return this;
    }

    public Personnel() {

    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        int pos = buff.position();
        // Reads in exactly the order toBytes writes. A buffer that runs short makes getInt throw
        // BufferUnderflowException, which lands in the catch.
        try {
            int version = buff.getInt();
            mType = buff.getInt();
            mId = buff.getInt();
            mName = SerializeHelper.parseString(buff);
            mIdCardNo = SerializeHelper.parseString(buff);
            mPhoneNo = SerializeHelper.parseString(buff);
            mDescription = SerializeHelper.parseString(buff);
        } catch (Exception e) {
            ((Buffer) buff).position(pos);
            // The position was already reset to where the record began, so the buffer looks
            // untouched. The failure is rethrown as a ParseException with e's message and stack
            // trace, e's own cause, and SystemMethod.getLineNumber(e) as the offset.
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
            serialize.putInt(mType);
            serialize.putInt(mId);
            serialize.putString(mName);
            serialize.putString(mIdCardNo);
            serialize.putString(mPhoneNo);
            serialize.putString(mDescription);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }
        return serialize.toArray();
    }

}
