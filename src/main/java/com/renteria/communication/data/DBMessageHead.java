/*
 * Defines the fixed 40-byte header that comes before each DB message body. It checks a marker,
 * reads or writes ten 4-byte fields in a fixed order, maps a message ID to the body class that
 * parses the bytes after the header, and turns result codes into display text. fill and toBytes
 * mirror each other, so the field order in one must always match the other. The encryption and
 * compression flags are held in this class, while every other field goes through the setters and
 * getters inherited from MessageHead.
 */
package com.renteria.communication.data;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class DBMessageHead extends MessageHead {

    /**
     * The header is ten 4-byte fields: the marker, the float version and eight ints, so 10 × 4 =
     * 40; size() reports this value.
     */
    public static final int MSG_HEAD_LENGTH = 40;
    public static final int CHECK_CODE_LENGTH = 4;

    /**
     * Marker that must open every header; fill rejects a buffer whose first int is anything else.
     */
    public static final int FIX_HEAD                                = 0x0EFFF222;

    /**
     * Failure codes count up from -0x7FFFFFFF, far from ordinary values, and timeout is -1; a code
     * not listed here falls to the default text in getDescribe.
     */
    public static final int RESULT_CODE_OK                          = 0;
    public static final int RESULT_CODE_TIMEOUT                     = -1;
    public static final int RESULT_CODE_NO_PRIVILEGE                = -0x7FFFFFFF;
    public static final int RESULT_CODE_NO_SERVICE                  = -0x7FFFFFFE;
    public static final int RESULT_CODE_NOT_LOGIN                   = -0x7FFFFFFD;
    public static final int RESULT_CODE_UNSUPPORTED                 = -0x7FFFFFFC;
    public static final int RESULT_CODE_UNVALID                     = -0x7FFFFFFB;
    public static final int RESULT_CODE_ENCRYPT_FAILED              = -0x7FFFFFFA;
    public static final int RESULT_CODE_DECRYPT_FAILED              = -0x7FFFFFF9;
    public static final int RESULT_CODE_AUTHORIZATION_CODE_IS_NULL  = -0x7FFFFFF8;

    /**
     * Both flags are set only by fill and written back unchanged by toBytes; this class has no
     * accessors for them.
     */
    private int mEncryptionFlag = 0;
    private int mZipFlag = 0;

    public DBMessageHead() {
        super();
    }

    public DBMessageHead(int msgId) {
        super(msgId);
    }

    @Override
    public Class<?> getBodyType(int messageId) {
        // An ID with no case below returns null, so a new body class needs its own case here.
        switch (messageId) {
            case DBMsg0x00000001.ID:
                return DBMsg0x00000001.class;
            case DBMsg0x00000002.ID:
                return DBMsg0x00000002.class;
            case DBMsg0x00000004.ID:
                return DBMsg0x00000004.class;

            case DBMsg0x00010001.ID:
                return DBMsg0x00010001.class;
            case DBMsg0x00010002.ID:
                return DBMsg0x00010002.class;
            case DBMsg0x00010004.ID:
                return DBMsg0x00010004.class;

            case DBMsg0x0000F001.ID:
                return DBMsg0x0000F001.class;
        }
        return null;
    }

    @Override
    public String getResultDescribe(String... params) {
        // Describes the result code already read into this head.
        return getDescribe(getResultCode(), params);
    }

    @Override
    public String getDescribe(int resultCode, String... params) {
        switch (resultCode) {
            case RESULT_CODE_OK:
                return "\u6210\u529f";
            case RESULT_CODE_TIMEOUT:
                return "\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            case RESULT_CODE_NO_PRIVILEGE:
                return "\u767b\u5f55\u4fe1\u606f\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u8bd5";
            case RESULT_CODE_NO_SERVICE:
                return "\u7f51\u7edc\u6545\u969c(20101)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
            case RESULT_CODE_NOT_LOGIN:
                return "\u6ca1\u6709\u767b\u5f55\uff0c\u8bf7\u91cd\u8bd5";
            case RESULT_CODE_UNSUPPORTED:
                return "\u7f51\u7edc\u6545\u969c(20201)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
            case RESULT_CODE_UNVALID:
                return "\u7f51\u7edc\u6545\u969c(20202)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
            case RESULT_CODE_ENCRYPT_FAILED:
                return "\u7f51\u7edc\u6545\u969c(20203)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
            case RESULT_CODE_DECRYPT_FAILED:
                return "\u7f51\u7edc\u6545\u969c(20204)\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
            case RESULT_CODE_AUTHORIZATION_CODE_IS_NULL:
                return "\u767b\u5f55\u4fe1\u606f\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u8bd5";

            // %X prints the code as an unsigned 32-bit hex value, so an unlisted code such as
            // -0x7FFFFFF7 appears as 80000009.
            default:
                return String.format("\u672a\u77e5\u9519\u8bef(%X)\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d", resultCode);
        }
    }

    @Override
    public int size() {
        return MSG_HEAD_LENGTH;
    }

    @Override
    public void fill(ByteBuffer source) throws ParseException {
        // The start position is saved so that a failed read leaves the buffer where the caller had
        // it. This also covers the marker check, because that ParseException is caught below like
        // any other exception.
        int pos = source.position();
        try {
            int fixHead = source.getInt();
            // A mismatch throws after 4 bytes have been consumed; the catch block rewinds them.
            if(fixHead != FIX_HEAD) throw new ParseException(String.format("\u6d88\u606f\u534f\u8bae\u5934\u3010%X\u3011\u4e0e\u56fa\u5b9a\u534f\u8bae\u5934\u3010%X\u3011\u4e0d\u5339\u914d\u3002", fixHead, FIX_HEAD)
                    , SystemMethod.getLineNumber());

            // The version is the only float field; every other field is an int, read in the same
            // order toBytes writes it.
            setVersion(source.getFloat());
            mEncryptionFlag = source.getInt();
            mZipFlag = source.getInt();
            setLoginFlag(source.getInt());
            setOrder(source.getInt());
            setOrderId(source.getInt());
            setId(source.getInt());
            setResultCode(source.getInt());
            setBodySize(source.getInt());
        } catch (Exception ex) {
            ((Buffer) source).position(pos);
            // The position was rewound on the line above. The Buffer cast binds that call to
            // Buffer.position(int), which exists on Java 8, and not to the covariant ByteBuffer
            // override added in Java 9. The stack trace is copied onto the new exception so that
            // it still points at the reading code.
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer result = SerializeHelper.createBuffer(MSG_HEAD_LENGTH);

        // The field order must stay the same as in fill, or headers built here will not parse
        // back.
        result.putInt(FIX_HEAD);
        result.putFloat(getVersion());
        result.putInt(mEncryptionFlag);
        result.putInt(mZipFlag);
        result.putInt(getLoginFlag());
        result.putInt(getOrder());
        result.putInt(getOrderId());
        result.putInt(getId());
        result.putInt(getResultCode());
        result.putInt(getBodySize());

        return result.array();
    }
}
