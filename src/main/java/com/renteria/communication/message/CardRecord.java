/*
 * Holds one card's permission record (its role, number, validity window, state bits, usage limits,
 * password, card kind and print number) and converts it to and from the message byte format.
 * toBytes always writes version 2: a version int, the role int, the number as a long, the start
 * and end dates, the state int, two shorts and the password string, then the card kind int and the
 * print number string. fill reads in the same order but reads the last two only when the version
 * is 2 or more, so version 1 data is still accepted.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 卡的权限记录
 */
public class CardRecord implements ISerialize {
    /**
     * Version 2 added the card kind and print number at the end; fill checks the version it reads
     * before parsing them.
     */
    private static final int VERSION = 2;

    /**
     * A single bit within mCardState rather than a whole value; isLost tests only this bit.
     */
    public static final int CARD_STATE_LOST = 32;

    private int mType;      // CardInfo#TYPE_*
    private long mNo;       // 卡号
    private Date mValidStartTime;  // 有效期起
    private Date mValidEndTime;    // 有效期止
    private int mCardState; // CARD_STATE_LOST 表示挂失
    /**
     * Written and read as 16-bit shorts, so each holds values from -32768 to 32767.
     */
    private short mLimitCountTotal;
    private short mLimitCountRemain;
    private String mPassword;
    private int mCardType;
    private String mPrintNumber;


    public int getType() {
        return mType;
    }

    public CardRecord setType(int type) {
        mType = type;
        return this;
    }

    public long getNo() {
        return mNo;
    }

    public CardRecord setNo(long cardNo) {
        mNo = cardNo;
        return this;
    }

    public Date getValidStartTime() {
        return mValidStartTime;
    }

    public CardRecord setValidStartTime(Date validStartTime) {
        mValidStartTime = validStartTime;
        return this;
    }

    public Date getValidEndTime() {
        return mValidEndTime;
    }

    public CardRecord setValidEndTime(Date validEndTime) {
        mValidEndTime = validEndTime;
        return this;
    }

    public int getCardState() {
        return mCardState;
    }

    public CardRecord setCardState(int cardState) {
        mCardState = cardState;
        return this;
    }

    public short getLimitCountTotal() {
        return mLimitCountTotal;
    }

    public CardRecord setLimitCountTotal(short limitCountTotal) {
        mLimitCountTotal = limitCountTotal;
        return this;
    }

    public short getLimitCountRemain() {
        return mLimitCountRemain;
    }

    public CardRecord setLimitCountRemain(short limitCountRemain) {
        mLimitCountRemain = limitCountRemain;
        return this;
    }

    public String getPassword() {
        return mPassword;
    }

    public CardRecord setPassword(String password) {
        mPassword = password;
        return this;
    }

    // 是否挂失了
    public boolean isLost() {
        // Masks out the other state bits: a state of 33 gives 32 and counts as lost, while a state
        // of 1 gives 0 and does not.
        return (mCardState & CARD_STATE_LOST) == CARD_STATE_LOST;
    }

    /**
     * 获取卡的类型，见 {@code CardInfo#CARD_TYPE_*}
     * @return 卡的类型
     */
    public int getCardType() {
        return mCardType;
    }

    public CardRecord setCardType(int type) {
        mCardType = type;
        return this;
    }

    public String getPrintNumber() {
        return mPrintNumber;
    }

    public CardRecord setPrintNumber(String printNumber) {
        mPrintNumber = printNumber;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saved so that a failed read rewinds the buffer. Fields assigned before the failure keep
        // their new values.
        int bufferPos = buffer.position();

        try {
            int ver = buffer.getInt(); // Version

            mType = buffer.getInt();
            mNo = buffer.getLong();
            mValidStartTime = SerializeHelper.parseOADate(buffer);
            mValidEndTime = SerializeHelper.parseOADate(buffer);
            mCardState = buffer.getInt();
            mLimitCountTotal = buffer.getShort();
            mLimitCountRemain = buffer.getShort();
            mPassword = SerializeHelper.parseString(buffer);
            // Version 1 data ends after the password, so the card kind and print number keep their
            // current values (0 and null on a fresh instance).
            if (ver >= 2) {
                mCardType = buffer.getInt();
                mPrintNumber = SerializeHelper.parseString(buffer);
            }
        } catch (Exception err) {
            ((Buffer) buffer).position(bufferPos);

            // Rethrown as the ParseException the interface declares, with the offset from
            // SystemMethod.getLineNumber and the original stack trace.
            ParseException ex = new ParseException(err.getMessage(), SystemMethod.getLineNumber(err));
            ex.setStackTrace(err.getStackTrace());
            ex.initCause(err.getCause());
            throw ex;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);

            buffer.putInt(mType);
            buffer.putLong(mNo);
            buffer.putDate(mValidStartTime);
            buffer.putDate(mValidEndTime);
            buffer.putInt(mCardState);
            buffer.putShort(mLimitCountTotal);
            buffer.putShort(mLimitCountRemain);
            buffer.putString(mPassword);

            // Always written, because VERSION is 2; on the reading side, fill needs version 2 or
            // more to read these two fields.
            buffer.putInt(mCardType);
            buffer.putString(mPrintNumber);
        } catch (Exception err) {
            L.e(getClass().getSimpleName(), err);
            // A null result signals failure to the caller; the error itself is only logged.
            return null;
        }

        return buffer.toArray();
    }
}
