/*
 * Recharge bill detail that reports TYPE_RECHARGE and carries a payment state on top of the base
 * fields. The wire form is two framed blocks: the base record, then a block holding a version and
 * the state. Each block is preceded by an int equal to its byte length plus 4. fill strips those 4
 * from each prefix before slicing, and it treats the second block as optional.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class ExpenseBillDetailByRecharge extends ExpenseBillDetail {

    /**
     * States for mState; nothing here checks that a stored value is one of them.
     */
    public static final int STATE_NOTPAY = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_REFUND = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_REVOKED = 4;
    public static final int STATE_USERPAYING = 5;
    public static final int STATE_PAYERROR = 6;


    private static final int VERSION = 1;

    private int mState;

    @Override
    public int getType() {
        return ExpenseBill.TYPE_RECHARGE;
    }

    public int getState() {
        return mState;
    }

    public ExpenseBillDetailByRecharge setState(int state) {
        mState = state;
        return this;
    }


    @Override
    public void fill(ByteBuffer in) throws ParseException {
        int postion = in.position();

        try {
            // The prefix counts itself: toBytes writes a 30-byte base record with prefix 34, and
            // subtracting 4 here gives the 30 bytes to copy. A prefix under 4 goes negative and is
            // rejected.
            int size_super = in.getInt() - 4;
            if (size_super < 0 || size_super > in.remaining()) {
                throw new BufferUnderflowException();
            }

            byte[] bup = new byte[size_super];
            in.get(bup);
            super.fill(SerializeHelper.createBuffer(bup));
            // When the buffer ends right after the base block, mState keeps its current value, so
            // records without the state block still parse.
            if (in.remaining() != 0) {
                int size = in.getInt() - 4;
                if (size < 0 || size > in.remaining()) {
                    throw new BufferUnderflowException();
                }
                byte[] body = new byte[size];
                in.get(body);

                ByteBuffer ib = SerializeHelper.createBuffer(body);
                int version = ib.getInt();
                // The state follows the block's version int; a block too short for both ints
                // underflows inside ib and is rethrown as ParseException.
                mState = ib.getInt();
            }

        } catch (Exception e) {
            in.position(postion);
            ParseException ex = new ParseException(e.getMessage(), SystemMethod
                .getLineNumber(e));
            ex.setStackTrace(e.getStackTrace());
            ex.initCause(e.getCause());
            throw ex;
        }

    }

    @Override
    public byte[] toBytes() {
        ByteSerialize ob = new ByteSerialize();

        try {

            // The state block is built first so that its length is known before framing.
            ByteSerialize ib = new ByteSerialize();
            ib.putInt(VERSION);
            ib.putInt(mState);

            byte[] bup = super.toBytes();
            byte[] bst = ib.toArray();

            // Adding 4 here matches the subtraction in fill, so both must change together.
            ob.putInt(bup.length + 4);
            ob.put(bup);

            ob.putInt(bst.length + 4);
            ob.put(bst);

            return ob.toArray();
        } catch (Exception e) {
            // Also reached when super.toBytes returns null, because bup.length then throws.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
    }
}
