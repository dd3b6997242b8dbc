/*
 * Response to the payment-item request: fill reads an int total amount and then a list of
 * ExpensePayItem, in that order, and getValue exposes them under PRO_TOTAL_AMOUNT and
 * PRO_PAY_ITEMS. toBytes returns null because the message is only received.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.ExpensePayItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * 获取缴费项目反馈
 */
public class EXP_GetPayItems_RS extends MessageBag {

    public static final int ID = 0x5000C;

    /**
     * 缴费项目总金额 - int
     */
    public static final int PRO_TOTAL_AMOUNT = 1;
    /**
     * 缴费项目列表 {@link ExpensePayItem}
     */
    public static final int PRO_PAY_ITEMS = 2;


    private int mTotalAmount;
    private List<ExpensePayItem> mPayItems;


    public EXP_GetPayItems_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        E retValue = null;
        switch (proId) {
            case PRO_TOTAL_AMOUNT:
                // The int is boxed to Integer through Object, so callers take it as Integer or
                // int; for example, a total of 1500 comes back as Integer 1500.
                retValue = (E) (Object) (mTotalAmount);
                break;
            case PRO_PAY_ITEMS:
                retValue = (E) mPayItems;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        // If reading the total or the list fails, the buffer is rewound here, although
        // mTotalAmount may already hold the int read before the list failed.
        final int start = byteBuffer.position();
        try {
            mTotalAmount = byteBuffer.getInt();
            mPayItems = SerializeHelper.parseIMsgSerializes(byteBuffer, ExpensePayItem.class);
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
