package com.renteria.view.expenses_v3;

/**
 * 代缴列表中的一行：租客、所住房间及其门禁授权到期时间
 */
public class AgentPayment {

    private int LowUserId;
    private int HouseId;
    private String HouseName;
    private String UserName;
    private String PhoneNo;
    private String IdCardNo;
    private String ExpireTime;

    public int getLowUserId() {
        return LowUserId;
    }

    public void setLowUserId(int lowUserId) {
        LowUserId = lowUserId;
    }

    public int getHouseId() {
        return HouseId;
    }

    public void setHouseId(int houseId) {
        HouseId = houseId;
    }

    public String getHouseName() {
        return HouseName;
    }

    public void setHouseName(String houseName) {
        HouseName = houseName;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPhoneNo() {
        return PhoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        PhoneNo = phoneNo;
    }

    public void setIdCardNo(String idCardNo) {
        IdCardNo = idCardNo;
    }

    public String getExpireTime() {
        return ExpireTime;
    }

    public void setExpireTime(String expireTime) {
        ExpireTime = expireTime;
    }

    @Override
    public String toString() {
        return "AgentPayment{" +
                "LowUserId=" + LowUserId +
                ", HouseId=" + HouseId +
                ", HouseName='" + HouseName + '\'' +
                ", UserName='" + UserName + '\'' +
                ", PhoneNo='" + PhoneNo + '\'' +
                ", IdCardNo='" + IdCardNo + '\'' +
                ", ExpireTime='" + ExpireTime + '\'' +
                '}';
    }
}
