/*
 * Holds an account's names, sex, type bits, state and feature bits, and converts them to and from
 * a versioned binary form. fill reads a leading version int, then the strings and ints in a fixed
 * order. It reads state only from version 2 and the feature bits only from version 3. toBytes
 * always writes VERSION 3 with every field. Type and feature values are bit flags tested with
 * masks.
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

public class AccountBaseInfo implements ISerialize
{
    /**
     * toBytes writes this first. fill compares the received version against 2 and 3 to decide how
     * many trailing ints follow.
     */
    private static final int VERSION = 3;

    /**
     * Each feature flag is a distinct bit, 0x0001 to 0x0010, so several can be combined with OR
     * into mUseFunc.
     */
    public static final int USE_FUNC_NONE = 0x0000,
            /**租客分享*/
            USE_FUNC_RENT_PRINT = 0x0001,
            /**充值*/
            USE_FUNC_RECHARGE = 0x0002,
            /**充电功能*/
            USE_FUNC_RENTER_POWER = 0x0004,
            /**展示广告*/
            USE_FUNC_SHOW_ADVERT = 0x0008,
            /**下载租客信息*/
            USE_FUNC_DOWNLOAD_RENTER = 0x0010;

    /**
     * The first four types are single bits. TYPE_ALL_MANAGE, 0x0A, is TYPE_LANDLORD |
     * TYPE_ASSIST_MANAGE rather than a bit of its own.
     */
    public static final int TYPE_TENANT = 0x01,
            TYPE_LANDLORD = 0x02,
            TYPE_ENGINEERING = 0x04,
            TYPE_ASSIST_MANAGE = 0x08,
            TYPE_ALL_MANAGE=0x0A;

    public static final int STATE_NONE = 0,
            STATE_VERIFIED = 1;

    private String mAccountName, mPhoneNumber, mUserName;
    private int mSex, mType, mState,mUseFunc;

    public String getAccountName()
    {
        return mAccountName;
    }

    public void setAccountName(String accountName)
    {
        mAccountName = accountName;
    }

    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        mPhoneNumber = phoneNumber;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    public int getSex()
    {
        return mSex;
    }

    public void setSex(int sex)
    {
        mSex = sex;
    }

    public int getType()
    {
        return mType;

    }

    public void setType(int type)
    {
        mType = type;
    }

    /**
     * This is a mask test. With mType 0x0A, 0x0A & 0x02 = 0x02, so isLandlord is true; 0x0A & 0x04
     * = 0, so isEngineer is false.
     */
    public boolean isLandlord(){return (mType&TYPE_LANDLORD)==TYPE_LANDLORD;}

    public boolean isEngineer() { return (mType&TYPE_ENGINEERING)==TYPE_ENGINEERING;}

    public int getState()
    {
        return mState;
    }

    public void setState(int state)
    {
        mState = state;
    }

    public int getUseFunc()
    {
        return mUseFunc;
    }

    public void setUseFunc(int useFunc)
    {
        this.mUseFunc = useFunc;
    }

    @Override
	public void fill(ByteBuffer buffer) throws ParseException
    {
        int lastIndex = buffer.position();
        try
        {
            int version=buffer.getInt();
            mAccountName = SerializeHelper.parseString(buffer);
            mPhoneNumber = SerializeHelper.parseString(buffer);
            mUserName = SerializeHelper.parseString(buffer);
            mSex = buffer.getInt();
            mType = buffer.getInt();
            // Version 1 data stops after the type. mState and mUseFunc then keep their previous
            // values, which are 0 on a new object.
            if(version>=2)
                mState = buffer.getInt();
            if(version>=3)
                mUseFunc=buffer.getInt();
        }
        catch (Exception e)
        {
            ((Buffer) buffer).position(lastIndex);
            // After the buffer is rewound to lastIndex, the failure is thrown as a ParseException
            // carrying e's message, stack trace and cause.
            ParseException ex = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ex.setStackTrace(e.getStackTrace());
            ex.initCause(e.getCause());
            throw ex;
        }
    }

    @Override
    public byte[] toBytes()
    {
        // A failing put is logged through L.e rather than thrown, and toArray is still called on
        // the same ByteSerialize.
        ByteSerialize buffer = new ByteSerialize();
        try
        {
            buffer.putInt(VERSION);
            buffer.putString(mAccountName);
            buffer.putString(mPhoneNumber);
            buffer.putString(mUserName);
            buffer.putInt(mSex);
            buffer.putInt(mType);
            buffer.putInt(mState);
            buffer.putInt(mUseFunc);
        }
        catch(Exception e)
        {
            L.e(getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }
}
