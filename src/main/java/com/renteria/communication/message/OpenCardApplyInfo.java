/*
 * Combines one open-card request with the full building record so the landlord's screen can show
 * both together. The second constructor copies the request's fields and attaches the AreaInfo as
 * it is given. The class has no serialization and no setters, so its values are fixed once it is
 * constructed.
 */
package com.renteria.communication.message;

import java.util.Date;

/**
 *
 * 便于表现房东收到的申请开卡信息，包含申请开卡表的原始数据和公寓信息全部数据方便界面显示
 */
public class OpenCardApplyInfo
{
    private String mServerId;
    private int mId;
    private String mUserName;
    private int mBuildId;
    private long mCardNo;
    private String mPhoneNumber;
    private Date mApplyDate;
    private AreaInfo mBuildInfo;

    public String getServerId()
    {
        return mServerId;
    }

    public int getId()
    {
        return mId;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public int getBuildId()
    {
        return mBuildId;
    }

    public long getCardNo()
    {
        return mCardNo;
    }

    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    public Date getApplyDate()
    {
        return mApplyDate;
    }

    public AreaInfo getBuild()
    {
        return mBuildInfo;
    }

    /**
     * Returns 0 when no building info is attached, which is the case after the no-argument
     * constructor or when null is passed.
     */
    public int getFloorCount()
    {
        return mBuildInfo == null ? 0 : mBuildInfo.getFloorCount();
    }

    public OpenCardApplyInfo()
    {
    }

    public OpenCardApplyInfo(OpenCardRequest openCardRequest, AreaInfo buildInfo)
    {
        this();
        mId = openCardRequest.getId();
        mServerId = openCardRequest.getServerId();
        mBuildId = openCardRequest.getBuildId();
        mCardNo = openCardRequest.getCardNo();
        // The phone number comes from the request's renter id. The user name is never copied, so
        // getUserName returns null for objects built by this constructor.
        mPhoneNumber = openCardRequest.getRenterId();
        mApplyDate = openCardRequest.getRequestTime();
        mBuildInfo = buildInfo;
    }

    @Override
    public String toString()
    {
        // The notice text embeds the phone number, which is the renter id taken from the request.
        return String.format("租客【%s】申请开卡！", mPhoneNumber);
    }
}
