/*
 * Response to the low-level query: fill reads a byte array with parseByteArray and builds a
 * DataTable from it, which getValue returns under PRO_RESULT. Its ID 0x10058 differs from the
 * request's 0x58 by the 0x10000 bit. toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.DataTable;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 查询反馈
 */
public class LOW_Query_RS extends MessageBag {

    public static final int ID = 0x10058;

    /**
     * 数据表结果
     */
    public static final int PRO_RESULT = 1;

    private DataTable mResult;

    public LOW_Query_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // An unknown proId gives null, as does a message whose fill failed before the table was
        // built.
        E retValue = null;
        switch (proId) {
            case PRO_RESULT:
                retValue = (E) mResult;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        final int start = byteBuffer.position();
        try {
            final byte[] xmlData = SerializeHelper.parseByteArray(byteBuffer);
            // DataTable construction sits inside the try, so an error while building the table
            // also rewinds the buffer and surfaces as ParseException.
            this.mResult = new DataTable(xmlData);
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
