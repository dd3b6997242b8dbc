/*
 * Response to the unpaid-item request: fill reads an int total and then a list of
 * ExpenseUnpaidItem, and getValue returns them under PRO_TOTAL_AMOUNT and PRO_UNPAID_ITEMS. It
 * mirrors the payment-item response apart from the item class and the ID 0x50010. toBytes returns
 * null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.ExpenseUnpaidItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * 获取未缴费项目反馈
 */
public class EXP_GetUnpaidItems_RS extends MessageBag {

    public static final int ID = 0x50010;

    /**
     * 未缴费项目总金额 - int
     */
    public static final int PRO_TOTAL_AMOUNT = 1;
    /**
     * 缴费项目列表 {@link ExpenseUnpaidItem}
     */
    public static final int PRO_UNPAID_ITEMS = 2;


    private int mTotalAmount;
    private List<ExpenseUnpaidItem> mUnpaidItems;


    public EXP_GetUnpaidItems_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        E retValue = null;
        switch (proId) {
            case PRO_TOTAL_AMOUNT:
                // The value is boxed to Integer, and a caller assigning it to another type gets a
                // ClassCastException. Before fill it is 0, not null.
                retValue = (E) (Object) (mTotalAmount);
                break;
            case PRO_UNPAID_ITEMS:
                retValue = (E) mUnpaidItems;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        // The total is read before the list, so a list failure rewinds the buffer yet leaves
        // mTotalAmount set to the value already read.
        final int start = byteBuffer.position();
        try {
            mTotalAmount = byteBuffer.getInt();
            mUnpaidItems = SerializeHelper.parseIMsgSerializes(byteBuffer, ExpenseUnpaidItem.class);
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
