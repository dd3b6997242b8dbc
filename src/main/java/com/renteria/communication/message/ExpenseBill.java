/*
 * Represents one bill line with a type code, number, name, description, amount, balance and
 * trading time, serialized behind a leading version int in a field order that fill and toBytes
 * share. Unlike ExpenseBillDetail, which has no type field, this record carries its type
 * explicitly as the int right after the version.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class ExpenseBill implements ISerialize {

    /**
     * Type codes; the ExpenseBillDetail subclasses return TYPE_RECHARGE, TYPE_RECHARGE_REFUND,
     * TYPE_PURCHASE and TYPE_PURCHASE_REFUND from getType.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_BASE_BILL = 1;
    public static final int TYPE_RECHARGE = 2;
    public static final int TYPE_RECHARGE_REFUND = 3;
    public static final int TYPE_PURCHASE = 4;
    public static final int TYPE_PURCHASE_REFUND = 5;

    private static final int VERSION = 1;

    private int      mType;
    private String   mNo;
    private String   mName;
    private String   mDescription;
    private int      mAmount;
    private int      mBalance;
    private Date     mTradingTime;

    public int getType() {
        return mType;
    }

    public ExpenseBill setType(int type) {
        mType = type;
        return this;
    }

    public String getNo() {
        return mNo;
    }

    public ExpenseBill setNo(String no) {
        mNo = no;
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * Assigns mName, the value that getName returns.
     */
    public ExpenseBill setState(String name) {
        mName = name;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public ExpenseBill setDescription(String description) {
        mDescription = description;
        return this;
    }

    public int getAmount() {
        return mAmount;
    }

    public ExpenseBill setAmount(int amount) {
        mAmount = amount;
        return this;
    }

    public int getBalance() {
        return mBalance;
    }

    /**
     * Assigns mBalance, the value that getBalance returns.
     */
    public ExpenseBill setBuildName(int balance) {
        mBalance = balance;
        return this;
    }

    public Date getTradingTime() {
        return mTradingTime;
    }

    public ExpenseBill setTradingTime(Date tradingTime) {
        mTradingTime = tradingTime;
        return this;
    }



    @Override
    public void fill(ByteBuffer in) throws ParseException {
        // Start offset saved so the catch block can rewind the buffer.
        int position = in.position();
        try
        {
            // The version comes first and the type second, matching toBytes; swapping them would
            // misread every later field.
            int version = in.getInt();
            mType       = in.getInt();
            mNo         = SerializeHelper.parseString(in);
            mName       = SerializeHelper.parseString(in);
            mDescription = SerializeHelper.parseString(in);
            mAmount      = in.getInt();
            mBalance     = in.getInt();
            mTradingTime = SerializeHelper.parseStringDate(in);
        }
        catch (Exception e)
        {
            // Rewinding leaves the buffer at the start of this bill for the caller, although
            // fields read before the failure stay assigned.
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
            // Writes the same sequence that fill expects: version, type, number, name,
            // description, amount, balance, trading time.
            serialize.putInt(VERSION);
            serialize.putInt(mType);
            serialize.putString(mNo);
            serialize.putString(mName);
            serialize.putString(mDescription);
            serialize.putInt(mAmount);
            serialize.putInt(mBalance);
            serialize.putDateToString(mTradingTime);
        }
        catch (Exception e)
        {
            // Logged and turned into a null result, so callers must check for null before sending.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return serialize.toArray();
    }

}
