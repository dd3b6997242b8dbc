/*
 * Base class for bill details whose concrete subclass, not a stored field, fixes the type code
 * through getType. It serializes the shared fields (number, name, description, amount, balance and
 * trading time) behind a version int. The subclasses wrap these bytes inside their own framed
 * layouts by calling super.toBytes, and they parse them by calling super.fill on a separate
 * buffer.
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

public abstract class ExpenseBillDetail implements ISerialize {

    private static final int VERSION = 1;

    private String   mNo;
    private String   mName;
    private String   mDescription;
    private int      mAmount;
    private int      mBalance;
    private Date     mTradingTime;

    /**
     * Each subclass returns one of the ExpenseBill type constants; toBytes never writes this
     * value, so a reader must already know which subclass to construct.
     */
    public abstract int getType();

    public String getNo() {
        return mNo;
    }

    public ExpenseBillDetail setNo(String no) {
        mNo = no;
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * Assigns mName, the value that getName returns.
     */
    public ExpenseBillDetail setState(String name) {
        mName = name;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public ExpenseBillDetail setDescription(String description) {
        mDescription = description;
        return this;
    }

    public int getAmount() {
        return mAmount;
    }

    public ExpenseBillDetail setAmount(int amount) {
        mAmount = amount;
        return this;
    }

    public int getBalance() {
        return mBalance;
    }

    /**
     * Assigns mBalance, the value that getBalance returns.
     */
    public ExpenseBillDetail setBuildName(int balance) {
        mBalance = balance;
        return this;
    }

    public Date getTradingTime() {
        return mTradingTime;
    }

    public ExpenseBillDetail setTradingTime(Date tradingTime) {
        mTradingTime = tradingTime;
        return this;
    }



    @Override
    public void fill(ByteBuffer in) throws ParseException {
        // Subclasses pass a buffer that holds only this record's slice, so rewinding here restores
        // that slice and not the outer stream.
        int position = in.position();
        try
        {
            // Reads the version and then six fields with no type int, unlike the ExpenseBill
            // layout.
            int version = in.getInt();
            mNo         = SerializeHelper.parseString(in);
            mName       = SerializeHelper.parseString(in);
            mDescription = SerializeHelper.parseString(in);
            mAmount      = in.getInt();
            mBalance     = in.getInt();
            mTradingTime = SerializeHelper.parseStringDate(in);
        }
        catch (Exception e)
        {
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
            // Field order must stay identical to fill, because the subclasses embed these bytes
            // verbatim.
            serialize.putInt(VERSION);
            serialize.putString(mNo);
            serialize.putString(mName);
            serialize.putString(mDescription);
            serialize.putInt(mAmount);
            serialize.putInt(mBalance);
            serialize.putDateToString(mTradingTime);
        }
        catch (Exception e)
        {
            // A null result here reaches the subclasses' toBytes, which call this method first.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return serialize.toArray();
    }

}
