/*
 * Response to the bill-list request: fill decodes a list of ExpenseBill through
 * parseIMsgSerializes, and getValue returns that list under PRO_BILL_ITEMS. The message is only
 * received, so toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.ExpenseBill;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * 获取账单反馈
 */
public class EXP_GetBillItems_RS extends MessageBag {

    public static final int ID = 0x5000D;

    /**
     * 账单列表 {@link ExpenseBill}
     */
    public static final int PRO_BILL_ITEMS = 1;

    private List<ExpenseBill> mBillItems;

    public EXP_GetBillItems_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // Returns the stored List field itself; an unknown proId or a message not yet filled gives
        // null.
        E retValue = null;
        switch (proId) {
            case PRO_BILL_ITEMS:
                retValue = (E) mBillItems;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        // Remembered so that any failure while decoding the list rewinds the buffer to this
        // position before the exception is rethrown as ParseException with the original stack
        // trace attached.
        final int start = byteBuffer.position();
        try {
            mBillItems = SerializeHelper.parseIMsgSerializes(byteBuffer, ExpenseBill.class);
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
