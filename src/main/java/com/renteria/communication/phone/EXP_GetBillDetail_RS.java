/*
 * Response to the bill-detail request: fill reads a leading int bill type and uses it to pick
 * which ExpenseBillDetail subclass to decode from the rest of the buffer, and getValue returns the
 * result under PRO_BILL_DETAIL. The four handled types map to the recharge, recharge refund,
 * purchase and purchase refund detail classes. toBytes returns null because the message is only
 * received.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.ExpenseBillDetail;
import com.renteria.communication.message.ExpenseBillDetailByPurchase;
import com.renteria.communication.message.ExpenseBillDetailByPurchaseRefund;
import com.renteria.communication.message.ExpenseBillDetailByRecharge;
import com.renteria.communication.message.ExpenseBillDetailByRechargeRefund;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 获取账单明细反馈
 */
public class EXP_GetBillDetail_RS extends MessageBag {

    public static final int ID = 0x5000E;

    /**
     * 账单明细 {@link ExpenseBillDetail}
     */
    public static final int PRO_BILL_DETAIL = 1;


    private ExpenseBillDetail mBillDetail;

    public EXP_GetBillDetail_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // An unknown proId gives null; the caller's cast picks the static type, and a wrong target
        // type fails with ClassCastException at the caller's assignment.
        E retValue = null;
        switch (proId) {
            case PRO_BILL_DETAIL:
                retValue = (E) mBillDetail;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        final int start = byteBuffer.position();
        try {
            // 账单类型决定明细的结构
            final int billType = byteBuffer.getInt();
            // For example, a type of 4 decodes ExpenseBillDetailByPurchase. A type outside 2 to 5
            // matches no case, so mBillDetail keeps its previous value, null on a fresh message,
            // and the buffer stays just past the type int.
            switch (billType) {
                case 2:
                    mBillDetail = SerializeHelper.parseIMsgSerialize(byteBuffer,
                            ExpenseBillDetailByRecharge.class);
                    break;
                case 3:
                    mBillDetail = SerializeHelper.parseIMsgSerialize(byteBuffer,
                            ExpenseBillDetailByRechargeRefund.class);
                    break;
                case 4:
                    mBillDetail = SerializeHelper.parseIMsgSerialize(byteBuffer,
                            ExpenseBillDetailByPurchase.class);
                    break;
                case 5:
                    mBillDetail = SerializeHelper.parseIMsgSerialize(byteBuffer,
                            ExpenseBillDetailByPurchaseRefund.class);
                    break;
            }
        } catch (Exception e) {
            // On any failure, including a buffer too short for the type int, the position goes
            // back to where fill began.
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
