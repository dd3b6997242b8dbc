/*
 * Holds one account's balance, frozen amount, state and four timestamps, and converts them to and
 * from a flat byte layout through the ISerialize contract. toBytes writes a version int and then
 * the fields in a fixed order, and fill reads them back in that same order from a ByteBuffer, so
 * the two methods must change together. A failed read is rethrown as ParseException with the
 * buffer rewound, while a failed write is logged and yields null.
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

public class ExpenseAccountInfo implements ISerialize {

    /**
     * Values meant for mState; setState and fill both store any int without checking it against
     * these.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_IS_ARREARS = 1;

    /**
     * Leading int of the layout written by toBytes; fill consumes these four bytes before it reads
     * the account string.
     */
    private static final int VERSION = 1;

    private String   mAccount;
    /**
     * Balance and frozen amount are plain ints carried unchanged through serialization, with no
     * arithmetic on them here.
     */
    private int      mBalance;
    private int      mFrozenAmount;
    private int      mState;
    /**
     * The four dates go through SerializeHelper's date encoding on both sides, so what survives a
     * round trip depends on that encoding.
     */
    private Date     mLastBalanceFinishedDate;
    private Date     mLastBalanceDate;
    private Date     mCreateTime;
    private Date     mLastModifyTime;


    public String getAccount() {
        return mAccount;
    }

    public ExpenseAccountInfo setAccount(String account) {
        mAccount = account;
        return this;
    }

    public int getBalance() {
        return mBalance;
    }

    public ExpenseAccountInfo setBalance(int balance) {
        mBalance = balance;
        return this;
    }

    public int getFrozenAmount() {
        return mFrozenAmount;
    }

    public ExpenseAccountInfo setFrozenAmount(int frozenAmount) {
        mFrozenAmount = frozenAmount;
        return this;
    }

    public int getState() {
        return mState;
    }

    public ExpenseAccountInfo setState(int state) {
        mState = state;
        return this;
    }

    public Date getLastBalanceFinishedDate() {
        return mLastBalanceFinishedDate;
    }

    public ExpenseAccountInfo setLastBalanceFinishedDate(Date lastBalanceFinishedDate) {
        mLastBalanceFinishedDate = lastBalanceFinishedDate;
        return this;
    }

    public Date getLastBalanceDate() {
        return mLastBalanceDate;
    }

    public ExpenseAccountInfo setLastBalanceDate(Date lastBalanceDate) {
        mLastBalanceDate = lastBalanceDate;
        return this;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public ExpenseAccountInfo setCreateTime(Date createTime) {
        mCreateTime = createTime;
        return this;
    }

    public Date getLastModifyTime() {
        return mLastModifyTime;
    }

    public ExpenseAccountInfo setLastModifyTime(Date lastModifyTime) {
        mLastModifyTime = lastModifyTime;
        return this;
    }



    @Override
    public void fill(ByteBuffer in) throws ParseException {
        // Remember where this record starts so that a failure can rewind the buffer instead of
        // leaving it partly consumed.
        int position = in.position();
        try
        {
            // Reading must begin with the version because toBytes writes VERSION before any field.
            int version = in.getInt();
            mAccount                  = SerializeHelper.parseString(in);
            mBalance                  = in.getInt();
            mFrozenAmount             = in.getInt();
            mState                    = in.getInt();
            mLastBalanceFinishedDate  = SerializeHelper.parseStringDate(in);
            mLastBalanceDate          = SerializeHelper.parseStringDate(in);
            mCreateTime               = SerializeHelper.parseStringDate(in);
            mLastModifyTime           = SerializeHelper.parseStringDate(in);
        }
        catch (Exception e)
        {
            // After rewinding, the caller sees the buffer at the record's first byte, but any
            // fields already assigned on this object keep their new values.
            in.position(position);
            // Any failure, including underflow from a truncated record, becomes a ParseException
            // with an offset from SystemMethod.getLineNumber and the original stack trace.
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
            // The order here mirrors fill exactly: version, account, balance, frozen amount,
            // state, then the four dates.
            serialize.putInt(VERSION);
            serialize.putString(mAccount);
            serialize.putInt(mBalance);
            serialize.putInt(mFrozenAmount);
            serialize.putInt(mState);
            serialize.putDateToString(mLastBalanceFinishedDate);
            serialize.putDateToString(mLastBalanceDate);
            serialize.putDateToString(mCreateTime);
            serialize.putDateToString(mLastModifyTime);
        }
        catch (Exception e)
        {
            // Any write failure is logged under the class name and null is returned instead of a
            // partial array, so callers must check for null.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return serialize.toArray();
    }

}
