/*
 * Plain data holder for one tenant row: user name, floor, room name and insured flag. Its setters
 * return this so calls can be chained, and getStateDesc turns the flag into the text that the
 * adapter shows in the state column.
 */
package com.renteria.view.insurance;

/**
 * 保险信息
 */
public class InsuranceInfo {

    // 租户姓名
    private String mUserName;
    // 租户所在楼层
    private int mFloorNo;
    // 租户所在房间名称
    private String mHouseName;
    // 是否已保险
    private boolean mIsInsure;

    public String getUserName() {
        return mUserName;
    }

    public InsuranceInfo setUserName(String userName) {
        mUserName = userName;
        return this;
    }

    public int getFloorNo() {
        return mFloorNo;
    }

    public InsuranceInfo setFloorNo(int floorNo) {
        mFloorNo = floorNo;
        return this;
    }

    public String getHouseName() {
        return mHouseName;
    }

    public InsuranceInfo setHouseName(String houseName) {
        mHouseName = houseName;
        return this;
    }

    public boolean IsInsure() {
        return mIsInsure;
    }

    public InsuranceInfo setInsure(boolean insure) {
        mIsInsure = insure;
        return this;
    }

    /**
     * Returns "已投保" (insured) when the flag is set and "未投保" (not insured) otherwise.
     */
    public String getStateDesc() {
        return mIsInsure ? "已投保" : "未投保";
    }
}
