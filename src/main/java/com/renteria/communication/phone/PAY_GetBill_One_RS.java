/*
 * Decodes a single-bill reply whose body starts with an int bill type. fill reads that type and
 * parses an AuthorExtensionBill only for type 2; getValue returns that bill under PRO_BILL_DETAIL.
 * The constructor takes a MessageHead passed in by the caller. This message is only decoded, and
 * toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Msg5008C.AuthorExtensionBill;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class PAY_GetBill_One_RS extends MessageBag {
    public static final int ID = 327820;

    /**
     * 帐单详情信息
     * 类型：AuthorExtensionBill
     * 说明：帐单详情信息。
     */
    public static final int PRO_BILL_DETAIL = 1;

    private AuthorExtensionBill mBillDetail;

    public PAY_GetBill_One_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public <E> E getValue(int PRO_ID) {
        switch (PRO_ID) {
            case PRO_BILL_DETAIL:
                return (E) mBillDetail;
            default:
                break;
        }
        return null;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {

            int BILL_TYPE = buffer.getInt();
            L.d("ExpenseBill", "TYPE-->" + BILL_TYPE);
            // For any type other than 2, nothing more is read and the remaining bytes stay in the
            // buffer. mBillDetail keeps its previous value, which is null on a fresh instance.
            // Example: a body starting with 3 consumes only its first 4 bytes, and
            // getValue(PRO_BILL_DETAIL) still returns null.
            switch (BILL_TYPE) {
                case 2:
                    mBillDetail = SerializeHelper.parseIMsgSerialize(buffer, AuthorExtensionBill.class);
                    L.d("ExpenseBill", "TYPE_AUTHOR_EXTENSION-->" + mBillDetail.toString());
                    break;
            }
        } catch (Exception ex) {
            buffer.position(pos);
            ParseException err = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            err.setStackTrace(ex.getStackTrace());
            err.initCause(ex.getCause());
            throw err;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
