/*
 * Records one card punch (the building, device, card number, time and card kind) and converts it
 * to and from the message byte format. fill reads a version int, the build id, the device id, the
 * card number as a long, the punch time as an OA date and the card kind int, and toBytes writes
 * the same sequence. The reader uses ByteBuffer and SerializeHelper while the writer uses
 * DataUtilty byte conversions, so both must agree on widths and byte order for a record to
 * round-trip.
 */
package com.renteria.communication.message;

import com.expand.util.DataUtilty;
import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class CardPunchInfo implements ISerialize {
    private static final int VERSION = 1;

    public int mBuildId;  // 建筑Id
    public int mDeviceId; // 设备Id
    public long mCardId;  // 打卡卡号
    public Date mPunchTime;
    /**
     * Passed to CardInfo.getCardTypeDesc, so 3 reads as "身份证", -1 as an empty string and any other
     * value as "IC卡".
     */
    private int mCardType;

    public int getBuildId() {
        return mBuildId;
    }

    public CardPunchInfo setBuildId(int buildId) {
        mBuildId = buildId;
        return this;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public CardPunchInfo setDeviceId(int deviceId) {
        mDeviceId = deviceId;
        return this;
    }

    public long getCardId() {
        return mCardId;
    }

    public CardPunchInfo setCardId(long cardId) {
        mCardId = cardId;
        return this;
    }

    public Date getPunchTime() {
        return mPunchTime;
    }

    public CardPunchInfo setPunchTime(Date punchTime) {
        mPunchTime = punchTime;
        return this;
    }

    public int getCardType() {
        return mCardType;
    }

    public CardPunchInfo setCardType(int cardType) {
        mCardType = cardType;
        return this;
    }

    public String getCardTypeDesc() {
        return CardInfo.getCardTypeDesc(mCardType);
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saved so that a failed read rewinds the buffer. Fields set before the failure keep their
        // new values.
        int bufferPos = buffer.position();

        try {
            buffer.getInt(); // Version
            mBuildId = buffer.getInt();
            mDeviceId = buffer.getInt();
            mCardId = buffer.getLong();
            mPunchTime = SerializeHelper.parseOADate(buffer);
            mCardType = buffer.getInt();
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
        // Converted before the try, so a failure here propagates to the caller instead of
        // producing null.
        double punchTime = SerializeHelper.makeOADate(mPunchTime);
        ByteArrayOutputStream ros = new ByteArrayOutputStream();

        try {
            ros.write(DataUtilty.intToBytes(VERSION));
            ros.write(DataUtilty.intToBytes(mBuildId));
            ros.write(DataUtilty.intToBytes(mDeviceId));
            ros.write(DataUtilty.longToBytes(mCardId));
            // The time is written as the double from makeOADate, the counterpart of parseOADate in
            // fill.
            ros.write(DataUtilty.doubleToBytes(punchTime));
            ros.write(DataUtilty.intToBytes(mCardType));
        } catch (Exception err) {
            L.e(getClass().getSimpleName(), err);
            return null;
        }

        return ros.toByteArray();
    }
}
