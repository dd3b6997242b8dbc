/*
 * Purchase bill detail that reports TYPE_PURCHASE and adds no fields of its own. fill reads an int
 * length, copies that many bytes and hands them to the base parser as a buffer of their own.
 * toBytes wraps the base bytes with ByteSerialize.putArray.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class ExpenseBillDetailByPurchase extends ExpenseBillDetail {

    private static final int VERSION = 1;

    @Override
    public int getType() {
        return ExpenseBill.TYPE_PURCHASE;
    }

    @Override
    public void fill(ByteBuffer in) throws ParseException {
        int postion = in.position();

        try {
            // The length is checked against the remaining bytes before allocating, so a negative
            // or oversized value fails as underflow instead of allocating or reading past the end.
            int size_super = in.getInt();
            if (size_super < 0 || size_super > in.remaining()) {
                throw new BufferUnderflowException();
            }

            byte[] bup = new byte[size_super];
            in.get(bup);
            super.fill(SerializeHelper.createBuffer(bup));
            // Any bytes after the base slice are taken to start with this subclass's own version
            // int.
            if (in.remaining() != 0) {
                int version = in.getInt();
                if (version >= 2) {
                }
            }
        } catch (Exception e) {
            // Restores the outer buffer to the start of the whole detail record, not just the base
            // slice.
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
            byte[] bup = super.toBytes();
            ob.putArray(bup);

            return ob.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            return null;
        }
    }
}
