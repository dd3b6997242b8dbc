/*
 * Carries a recharge request's amount, pay type, platform and an extra pay data string, serialized
 * as a version int followed by those four fields in declaration order. fill reads them back in
 * that order and rewinds the buffer on failure before throwing ParseException. toBytes logs a
 * failure and returns null.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class ExpenseRechargeInfo implements ISerialize {

    private static final int VERSION = 1;

    private int      mAmount;
    private int      mPayType;
    private int      mPlatform;
    private String   mPayExtData;


    public int getAmount() {
        return mAmount;
    }

    public ExpenseRechargeInfo setAmount(int amount) {
        mAmount = amount;
        return this;
    }

    public int getPayType() {
        return mPayType;
    }

    public ExpenseRechargeInfo setPayType(int payType) {
        mPayType = payType;
        return this;
    }

    public int getPlatform() {
        return mPlatform;
    }

    /**
     * Assigns mPlatform, the value that getPlatform returns.
     */
    public ExpenseRechargeInfo setPlateform(int plateform) {
        mPlatform = plateform;
        return this;
    }

    public String getPayExtData() {
        return mPayExtData;
    }

    public ExpenseRechargeInfo setPayExtData(String payExtData) {
        mPayExtData = payExtData;
        return this;
    }



    @Override
    public void fill(ByteBuffer in) throws ParseException {
        // Start offset kept so a failed parse can rewind.
        int position = in.position();
        try
        {
            int version = in.getInt();
            mAmount     = in.getInt();
            mPayType    = in.getInt();
            mPlatform   = in.getInt();
            // The string is the last field, so any bytes after it belong to whatever the caller
            // reads next.
            mPayExtData = SerializeHelper.parseString(in);
        }
        catch (Exception e)
        {
            // Leaves the buffer at this record's start, although fields already read stay
            // assigned.
            in.position(position);
            ParseException ex = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ex.setStackTrace(e.getStackTrace());
            ex.initCause(e.getCause());
            throw ex;
        }

    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        try
        {
            serialize.putInt(VERSION);
            serialize.putInt(mAmount);
            serialize.putInt(mPayType);
            serialize.putInt(mPlatform);
            serialize.putString(mPayExtData);
            // Returning inside the try means the only other outcome is the catch's null, so no
            // partly written array escapes.
            return serialize.toArray();
        }
        catch (Exception e)
        {
            // Write failures are logged under the class name and reported to the caller as null.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
    }

}
