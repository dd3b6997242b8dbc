/*
 * Models a card entry (number, role, card kind, validity and a state word) and converts the wire
 * part of it to and from the message byte format. Static helpers turn card kind codes into display
 * strings, used both here and by CardPunchInfo. Only the number, role, valid days, end time, card
 * kind and state go into the byte form. The phone number, temporary flag, low people id and id
 * card number exist only in memory. The state uses bit 0 as the disabled flag, which enabled and
 * disabled toggle.
 */
package com.renteria.communication.message;

import com.expand.util.DateUtilty;
import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class CardInfo implements ISerialize {
    /**
     * toBytes always writes version 2, which adds the state int at the end. fill still accepts
     * version 1 data, which has no state int.
     */
    private static final int VERSION = 2;

    public static final int CARD_TYPE_ID_CARD = 0;     // 身份证
    public static final int CARD_TYPE_IC_CARD = 1;     // IC卡
    public static final int CARD_TYPE_CPU_CARD = 2;    // CPU卡
    public static final int CARD_TYPE_USER_ID = 3;     // 个人身份
    public static final int CARD_TYPE_RESIDENCE = 4;   // 居民身份证
    public static final int CARD_TYPE_CANT_COPY_IC = 5;// 防复制IC卡
    public static final int CARD_TYPE_UNKOWN = 6;      // 类型未知

    public static final int TYPE_MAIN = 0;      // 主
    public static final int TYPE_COERCE = 1;    // 协迫
    public static final int TYPE_ATTACH = 2;    // 捆绑

    /**
     * The two states differ only in bit 0 (6 is 110 and 7 is 111), which is the bit that enabled
     * and disabled flip.
     */
    public static final int STATE_ENABLED = 6;
    public static final int STATE_DISABLED = 7;

    private long mCardNo;           // 卡号
    private int mType;              // TYPE_*
    /**
     * -1 means no card kind is set; getCardTypeDesc skips it and yields an empty string.
     */
    private int mCardType = -1;     // CARD_TYPE_*
    private int mValidDays = 0;     // 有效天数
    /**
     * Computed once per instance at construction by DateUtilty.addYearsToDate; fill overwrites it
     * from the stream.
     */
    private Date mEndTime = DateUtilty.addYearsToDate(100); // 截至时间，默认为100年内
    private String mPhoneNo;        // 绑定手机号
    private boolean mIsTemporary;   // 是否为临时卡
    private int mLowPeopleId;
    private String mIdCardNo;       // 身份证号
    private int mState = STATE_ENABLED;

    /**
     * Only an attached card whose kind is CARD_TYPE_USER_ID yields "IC卡", whatever isAssist is. A
     * card that is neither assist nor attached, and whose kind is not CARD_TYPE_USER_ID, yields
     * "身份证". Every other combination returns null. For example, (false, false, 1) gives "身份证" and
     * (true, false, 3) gives null.
     */
    public static String checkCardType(boolean isAssist, boolean isAttach, int specialCardType) {
        if (isAssist) {
            if (isAttach) {
                if (specialCardType == CARD_TYPE_USER_ID)
                    return "IC卡";
            }
        } else {
            if (isAttach) {
                if (specialCardType == CARD_TYPE_USER_ID)
                    return "IC卡";
            } else {
                if (specialCardType != CARD_TYPE_USER_ID)
                    return "身份证";
            }
        }

        return null;
    }

    /**
     * 返回描述卡类型的字符串
     * @param cardTypes 卡类型
     * @return 描述
     */
    public static String getCardTypeDesc(int... cardTypes) {
        // Each code adds one label, with '/' between labels: CARD_TYPE_USER_ID gives "身份证", -1
        // adds nothing, and any other value gives "IC卡". So (3, -1, 1) yields "身份证/IC卡", and no
        // arguments, or only -1, yield an empty string.
        StringBuilder cardTypeDesc = new StringBuilder();

        for (int ct : cardTypes) {
            switch (ct) {
                case CARD_TYPE_USER_ID:
                    if (cardTypeDesc.length() > 0)
                        cardTypeDesc.append('/');
                    cardTypeDesc.append("身份证");
                    break;
                case -1:
                    break;
                default:
                    if (cardTypeDesc.length() > 0)
                        cardTypeDesc.append('/');
                    cardTypeDesc.append("IC卡");
                    break;
            }
        }

        return cardTypeDesc.toString();
    }

    public long getCardNo() {
        return mCardNo;
    }

    public CardInfo setCardNo(long value) {
        mCardNo = value;
        return this;
    }

    public int getType() {
        return mType;
    }

    public CardInfo setType(int type) {
        mType = type;
        return this;
    }

    public int getCardType() {
        return mCardType;
    }

    public CardInfo setCardType(int cardType) {
        mCardType = cardType;

        return this;
    }

    public String getCardTypeDesc() {
        return getCardTypeDesc(mCardType);
    }

    /**
     * 判断卡是否是个人证件
     * @return true 为个人身份类型
     */
    public boolean isUserIdCard() {
        return mCardType == CARD_TYPE_USER_ID;
    }

    /**
     * 返回有效天数
     * @return 有效天数
     */
    public int getValidDays() {
        return mValidDays;
    }

    public CardInfo setValidDays(int value) {
        mValidDays = value;
        return this;
    }

    public CardInfo() {
        // Repeats the field initializer, so the state starts enabled either way.
        mState = STATE_ENABLED;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public CardInfo setEndTime(Date endDateTime) {
        mEndTime = endDateTime;
        return this;
    }

    public String getBindPhoneNo() {
        return mPhoneNo;
    }

    public CardInfo setPhoneNo(String phoneNo) {
        mPhoneNo = phoneNo;
        return this;
    }

    public boolean isTemporary() {
        return mIsTemporary;
    }

    public CardInfo setTemporary(boolean temporary) {
        mIsTemporary = temporary;
        return this;
    }

    public int getLowPeopleId() {
        return mLowPeopleId;
    }

    public CardInfo setLowPeopleId(int lowPeopleId) {
        mLowPeopleId = lowPeopleId;
        return this;
    }

    public String getIdCardNo() {
        return mIdCardNo;
    }

    public CardInfo setIdCardNo(String idCardNo) {
        mIdCardNo = idCardNo;
        return this;
    }

    public int getState() {
        return mState;
    }

    public CardInfo setState(int state) {
        mState = state;
        return this;
    }

    public void enabled() {
        // Clears bit 0 and keeps the other bits: 7 & ~1 gives 6, which is STATE_ENABLED.
        mState = mState & ~0x01;
    }

    public void disabled() {
        // Sets bit 0 and keeps the other bits: 6 | 1 gives 7, which is STATE_DISABLED.
        mState = mState | 0x01;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saved so that a failure rewinds the buffer before the ParseException is raised.
        int bufferPos = buffer.position();
        try {
            int ver = buffer.getInt(); // Version

            mCardNo = buffer.getLong();
            mType = buffer.getInt();
            mValidDays = buffer.getInt();

            mEndTime = SerializeHelper.parseOADate(buffer);

            mCardType = buffer.getInt();

            // Version 1 data has no state int, so mState keeps its current value, which is
            // STATE_ENABLED on a fresh instance.
            if (ver >= 2)
                mState = buffer.getInt();
        } catch (Exception err) {
            ((Buffer) buffer).position(bufferPos);

            // The ParseException carries the offset from SystemMethod.getLineNumber and the
            // original stack trace.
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
            buffer.putLong(mCardNo);
            buffer.putInt(mType);
            buffer.putInt(mValidDays);

            buffer.putDate(mEndTime);

            buffer.putInt(mCardType);
            buffer.putInt(mState);
        } catch (Exception err) {
            // Unlike the other messages, this one does not return null on failure: the error is
            // logged and toArray is still called.
            L.e(getClass().getSimpleName(), err);
        }

        return buffer.toArray();
    }

    public String checkCardType(boolean isAssist, boolean isAttach) {
        // Applies the static rules to this card's own kind.
        return checkCardType(isAssist, isAttach, mCardType);
    }

    @Override
    public String toString() {
        return "CardInfo{" +
                "mCardNo=" + mCardNo +
                ", mType=" + mType +
                ", mCardType=" + mCardType +
                ", mValidDays=" + mValidDays +
                ", mEndTime=" + mEndTime +
                ", mPhoneNo='" + mPhoneNo + '\'' +
                ", mIsTemporary=" + mIsTemporary +
                ", mLowPeopleId=" + mLowPeopleId +
                ", mIdCardNo='" + mIdCardNo + '\'' +
                ", mState=" + mState +
                '}';
    }
}
