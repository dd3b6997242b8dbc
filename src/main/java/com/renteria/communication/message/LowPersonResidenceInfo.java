/*
 * Pairs an owner phone number with a room number, serialized as a version int followed by the two
 * strings. fill stores the version it reads in mVersion, while toBytes always writes the constant,
 * so a round trip resets the version to VERSION.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class LowPersonResidenceInfo implements ISerialize {

    private static final int VERSION = 1;

    /**
     * Starts at VERSION and is overwritten by fill. toBytes does not read it.
     */
    private int mVersion = VERSION;

    private String phoneNo;  //业主手机号码
    private String roomNo;   //房号
    public String getPhoneNo() {
        return phoneNo;
    }
    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getRoomNo() {
        return roomNo;
    }
    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }



    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int index = buffer.position();
        try {
            // Any version value is accepted, and the two strings are read the same way for all of
            // them.
            mVersion = buffer.getInt();
            phoneNo = SerializeHelper.parseString(buffer);
            roomNo = SerializeHelper.parseString(buffer);

        } catch (Exception e) {
            // Resetting the position leaves the caller's buffer untouched if either string fails
            // to parse.
            buffer.position(index);
            ParseException exception = new ParseException(e
                    .getMessage(), SystemMethod
                    .getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());

            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = null;
        ByteSerialize bufferSerialize = new ByteSerialize();
        try {
            bufferSerialize.putInt(VERSION);
            bufferSerialize.putString(phoneNo);
            bufferSerialize.putString(roomNo);

            bytes = bufferSerialize.toArray();
        } catch (Exception e) {
            L.e("toBytes", e);
        }
        // Null means serialization failed and was logged under the tag "toBytes".
        return bytes;
    }



}
