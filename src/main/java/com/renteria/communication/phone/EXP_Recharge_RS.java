/*
 * Response to the recharge request: fill decodes one string from the buffer with parseString, and
 * getValue returns it under PRO_RESULT_JSON. The text is kept as received; nothing here parses it
 * as JSON. toBytes returns null because the message is only received.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 发起线上充值反馈
 */
public class EXP_Recharge_RS extends MessageBag {


    public static final int ID = 0x50004;

    /**
     * JSON字符串 String
     */
    public static final int PRO_RESULT_JSON = 1;

    /** JSON字符串 */
    private String mResultJson;


    public EXP_Recharge_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // An unknown proId, or a message whose fill has not succeeded, gives null.
        E retValue = null;
        switch (proId) {
            case PRO_RESULT_JSON:
                retValue = (E) mResultJson;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        // Saved so a failed string read restores the buffer position before rethrowing as
        // ParseException.
        final int start = byteBuffer.position();
        try {
            mResultJson = SerializeHelper.parseString(byteBuffer);
        } catch (Exception e) {
            byteBuffer.position(start);
            ParseException throwIt = new ParseException(e.getMessage(),SystemMethod.getLineNumber(e));
            throwIt.setStackTrace(e.getStackTrace());
            throwIt.initCause(e.getCause());
            throw throwIt;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
