/*
 * Carries an open-card request from a renter, along with state constants, and converts it to and
 * from a versioned binary record. fill reads the base fields, then reads house id, expiry, state
 * and extend data only when the stored version is 2 or higher. toBytes always writes the current
 * VERSION together with every field, so any change to field order must be made in both methods.
 * The landlord id, landlord type, renter ID number and address are kept only in memory, because
 * neither method reads or writes them.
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

public class OpenCardRequest
    implements ISerialize
{
    /**
     * These are the values meant for mState. The class itself never compares mState against them.
     */
    public static final int STATE_END = -1;
    public static final int STATE_REQUESTING = 1;
    public static final int STATE_REFUSED = 2;
    public static final int STATE_ACCEPTED = 3;

    /**
     * toBytes writes this version, while mVersion holds whatever version fill last read.
     */
    private static final int VERSION = 3;
    private String mServerId;
    private int mId;
    private String mLandlordId;
    private int mLandlordType;
    private String mRenterId;
    private String mRenterName;
    private String mRenterIdNo;
    private String mRenterAddress;
    private int mBuildId;
    private long mCardNo;
    private Date mRequestTime;
    private int mVersion = VERSION;// 版本1没有后面的属性；版本2起增加房源ID、过期时间、状态和扩展数据
    private int mHouseId;
    private Date mExpiredTime;
    private int mState;
    private String mExtendData;

    public String getServerId()
    {
        return mServerId;
    }

    public OpenCardRequest setServerId(String serverId)
    {
        mServerId = serverId;
        return this;
    }

    public int getId()
    {
        return mId;
    }

    public OpenCardRequest setId(int id)
    {
        mId = id;
        return this;
    }

    public String getLandlordId()
    {
        return mLandlordId;
    }

    public OpenCardRequest setLandlordId(String landlordId)
    {
        mLandlordId = landlordId;
        return this;
    }

    public int getLandlordType()
    {
        return mLandlordType;
    }

    /**
     * Tests bit value 8 of the landlord type. For example, type 9 (binary 1001) gives true, and
     * type 7 (binary 0111) gives false.
     */
    public boolean isAssistManage()
    {
        return (mLandlordType & 8) == 8;
    }

    public OpenCardRequest setLandlordType(int landlordType)
    {
        this.mLandlordType = landlordType;
        return this;
    }

    public String getRenterId()
    {
        return mRenterId;
    }

    public OpenCardRequest setRenterId(String renterId)
    {
        mRenterId = renterId;
        return this;
    }

    public String getRenterName()
    {
        return mRenterName;
    }

    public OpenCardRequest setRenterName(String renterName)
    {
        mRenterName = renterName;
        return this;
    }

    public String getRenterIdNo()
    {
        return mRenterIdNo;
    }

    public OpenCardRequest setRenterIdNo(String renterIdNo)
    {
        mRenterIdNo = renterIdNo;
        return this;
    }

    public String getRenterAddress()
    {
        return mRenterAddress;
    }

    public OpenCardRequest setRenterAddress(String renterAddress)
    {
        mRenterAddress = renterAddress;
        return this;
    }

    public int getBuildId()
    {
        return mBuildId;
    }

    public OpenCardRequest setBuildId(int buildId)
    {
        mBuildId = buildId;
        return this;
    }

    public long getCardNo()
    {
        return mCardNo;
    }

    public OpenCardRequest setCardNo(long cardNo)
    {
        mCardNo = cardNo;
        return this;
    }

    public Date getRequestTime()
    {
        return mRequestTime;
    }

    public OpenCardRequest setRequestTime(Date requestTime)
    {
        this.mRequestTime = requestTime;
        return this;
    }

    public int getHouseId()
    {
        return mHouseId;
    }

    public OpenCardRequest setHouseId(int houseId)
    {
        this.mHouseId = houseId;
        return this;
    }

    public Date getExpiredTime()
    {
        return mExpiredTime;
    }

    public OpenCardRequest setExpiredTime(Date expiredTime)
    {
        this.mExpiredTime = expiredTime;
        return this;
    }

    public int getState()
    {
        return mState;
    }

    public OpenCardRequest setState(int state)
    {
        this.mState = state;
        return this;
    }

    public String getExtendData()
    {
        return mExtendData;
    }

    public OpenCardRequest setExtendData(String extendData)
    {
        this.mExtendData = extendData;
        return this;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException
    {
        int start = buffer.position();
        try
        {
            // The version is read first because it decides whether the trailing block is present.
            // With version 1 data, house id, expiry, state and extend data keep their previous
            // values, which are zero or null on a fresh object.
            mVersion = buffer.getInt();
            mId = buffer.getInt();
            mRenterId = SerializeHelper.parseString(buffer);
            mRenterName = SerializeHelper.parseString(buffer);
            mBuildId = buffer.getInt();
            mCardNo = buffer.getLong();
            // The flag passed here must match the one given to putServerId in toBytes, or the GUID
            // bytes will not round-trip.
            mServerId = SerializeHelper.parseGuid(buffer, true);
            mRequestTime = SerializeHelper.parseOADate(buffer);
            if (mVersion >= 2)
            {
                mHouseId = buffer.getInt();
                mExpiredTime = SerializeHelper.parseOADate(buffer);
                mState = buffer.getInt();
                mExtendData = SerializeHelper.parseString(buffer);
            }
        }
        catch (Exception ex)
        {
            // The buffer is rewound to its start before the failure is rethrown as a
            // ParseException, the same way the other records do it.
            buffer.position(start);
            ParseException parseException = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            parseException.setStackTrace(ex.getStackTrace());
            parseException.initCause(ex.getCause());
            throw parseException;
        }
    }

    @Override
    public byte[] toBytes()
    {
        ByteSerialize buffer = new ByteSerialize();
        try
        {
            // This writes VERSION, not mVersion. A record read from version 1 data is therefore
            // written back as version 3, with its extra fields at their default values.
            buffer.putInt(VERSION);
            buffer.putInt(mId);
            buffer.putString(mRenterId);
            buffer.putString(mRenterName);
            buffer.putInt(mBuildId);
            buffer.putLong(mCardNo);
            // The order from here on must mirror fill exactly: server id, request time, then the
            // version 2 block.
            buffer.putServerId(mServerId, true);
            buffer.putDate(mRequestTime);
            buffer.putInt(mHouseId);
            buffer.putDate(mExpiredTime);
            buffer.putInt(mState);
            buffer.putString(mExtendData);
        }
        catch (Exception ex)
        {
            L.e(this.getClass().getSimpleName(), ex);
            return null;
        }
        // Like the other records, a failure returns null rather than the bytes written so far.
        return buffer.toArray();
    }
}
