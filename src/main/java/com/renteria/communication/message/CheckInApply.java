/*
 * Holds a check-in application on top of OpenCardRequest and keeps six location fields in step
 * with the parent's extend data string. Each of the six location setters rebuilds the whole string
 * with createExtendData, which writes JSON or, if building the JSON fails, comma-separated text.
 * setExtendData and five of the getters call refreshExtendData, which clears the six fields and
 * parses the string back, trying JSON first and falling back to the comma form. The phone numbers
 * and the main and attach cards live only in this object and never enter the extend data.
 */
package com.renteria.communication.message;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 入住申请数据
 *
 * @see #getExtendData()
 */
public class CheckInApply extends OpenCardRequest {
    
    @Override
    public OpenCardRequest setExtendData(String extendData) {
        // The raw string is stored first so refreshExtendData has something to parse. Refreshing
        // then overwrites all six fields, including any that were set earlier through the setters.
        super.setExtendData(extendData);
        refreshExtendData();
        return this;
    }
    
    /*入住申请附带数据:JSON，解析失败时按逗号分隔:栋名,楼层,房间名,二维码编号,二维码类型,低层人员Id*/
    
    // region 入住申请附带数据
    private String mBuildName;
    public String getBuildName() {
        // Re-parses when the name is null or empty. The parse resets every field to the extend
        // data's values, so each setter also rewrites the extend data to keep its value through a
        // later re-parse.
        if (TextUtils.isEmpty(mBuildName)) refreshExtendData();
        return mBuildName;
    }
    public CheckInApply setBuildName(String value) {
        mBuildName = value;
        // Calls the parent setter directly rather than this class's override, so the new string is
        // stored without clearing and re-reading the fields.
        super.setExtendData(createExtendData());
        return this;
    }
    
    private int mFloorNo;
    public int getFloorNo() {
        // Zero or a negative floor counts as unset, so a stored floor of 0 triggers a re-parse on
        // every call.
        if (mFloorNo <= 0) refreshExtendData();
        return mFloorNo;
    }
    public CheckInApply setFloorNo(int value) {
        mFloorNo = value;
        super.setExtendData(createExtendData());
        return this;
    }
    
    private String mHouseName;
    public String getHouseName() {
        if (TextUtils.isEmpty(mHouseName)) refreshExtendData();
        return mHouseName;
    }
    public CheckInApply setHouseName(String value) {
        mHouseName = value;
        super.setExtendData(createExtendData());
        return this;
    }
    
    private int mCodeIndex;
    public int getCodeIndex() {
        if (mCodeIndex <= 0) refreshExtendData();
        return mCodeIndex;
    }
    public CheckInApply setCodeIndex(int value) {
        mCodeIndex = value;
        super.setExtendData(createExtendData());
        return this;
    }
    
    private int mCodeType;
    public int getCodeType() {
        if (mCodeType <= 0) refreshExtendData();
        return mCodeType;
    }
    public CheckInApply setCodeType(int value) {
        mCodeType = value;
        super.setExtendData(createExtendData());
        return this;
    }

    private int mLowPeopleId;
    /**
     * 低层人员Id
     */
    public int getLowPeopleId() {
        // Returns the field as it stands, without the lazy re-parse that the other location
        // getters do. It is filled by setExtendData, by its setter, or by a re-parse that one of
        // the other getters starts.
        return mLowPeopleId;
    }

    /**
     * Rebuilds the extend data like the other setters, so a later re-parse keeps this value.
     */
    public CheckInApply setLowPeopleId(int mLowPeopleId) {
        this.mLowPeopleId = mLowPeopleId;
        super.setExtendData(createExtendData());
        return this;
    }

    private String[] mCheckPhoneNos;
    /**
     * 用于验证的手机号
     */
    public String[] getCheckPhoneNos() {
        return mCheckPhoneNos;
    }

    public CheckInApply setCheckPhoneNos(String[] checkPhoneNos) {
        // Keeps the array reference as given. These numbers are not written into the extend data.
        this.mCheckPhoneNos = checkPhoneNos;
        return this;
    }

    // endregion
    
    public CheckInApply() {
        // Every new application starts with state 1 on the parent.
        setState(1);
    }
    
    /**
     * Writes all six fields under fixed keys. For example, name "A", floor 3, house "301", index
     * 2, type 1 and low id 0 give a JSON object with those keys. If put throws, the catch emits
     * "A,3,301,2,1,0" instead, which is the order refreshExtendData reads back.
     */
    private String createExtendData() {
        String result;
        JSONObject json = new JSONObject();
        try {
            json.put("buildName", mBuildName);
            json.put("floorNo", mFloorNo);
            json.put("houseName", mHouseName);
            json.put("qrcodeIndex", mCodeIndex);
            json.put("qrcodeType", mCodeType);
            json.put("lowPeopleId", mLowPeopleId);
            result = json.toString();
        } catch (Exception _ex) {
            result = String.format("%s,%d,%s,%d,%d,%d", mBuildName, mFloorNo, mHouseName, mCodeIndex, mCodeType,mLowPeopleId);
        }
        return result;
    }
    
    private void refreshExtendData() {
        // The fields are cleared first, so keys missing from the JSON, or trailing items missing
        // from the comma form, end up empty or zero instead of keeping old values.
        mBuildName = "";
        mFloorNo = 0;
        mHouseName = "";
        mCodeIndex = 0;
        mCodeType = 0;
        mLowPeopleId = 0;
        String extendData = getExtendData();
        if (!TextUtils.isEmpty(extendData)) {
            try {
                JSONObject json = new JSONObject(extendData);
                if (json.has("buildName")) mBuildName = json.getString("buildName");
                if (json.has("floorNo")) mFloorNo = json.getInt("floorNo");
                if (json.has("houseName")) mHouseName = json.getString("houseName");
                if (json.has("qrcodeIndex")) mCodeIndex = json.getInt("qrcodeIndex");
                if (json.has("qrcodeType")) mCodeType = json.getInt("qrcodeType");
                if (json.has("lowPeopleId")) mLowPeopleId = json.getInt("lowPeopleId");
            } catch (Exception _ex) {
                // Any JSON failure lands here, including text that is not JSON at all. For
                // example, "A,3" sets only the name and floor. A non-numeric item in an int
                // position throws NumberFormatException out to the calling getter or
                // setExtendData.
                String[] datas = extendData.split(",");
                if (datas.length > 0) mBuildName = datas[0];
                if (datas.length > 1) mFloorNo = Integer.valueOf(datas[1]);
                if (datas.length > 2) mHouseName = datas[2];
                if (datas.length > 3) mCodeIndex = Integer.valueOf(datas[3]);
                if (datas.length > 4) mCodeType = Integer.valueOf(datas[4]);
                if (datas.length > 5) mLowPeopleId = Integer.valueOf(datas[5]);
            }
        }
    }
    
    private CardInfo mMainCard;
    public CardInfo getMainCard() {
        return mMainCard;
    }
    public void setMainCard(CardInfo value) {
        mMainCard = value;
    }
    public boolean hasMainCard() {
        return mMainCard != null;
    }

    private CardInfo mAttachCard;
    public CardInfo getAttachCard() {
        return mAttachCard;
    }
    public void setAttachCard(CardInfo value) {
        mAttachCard = value;
        if (mAttachCard != null) {
            // Adding an attach card moves a main card of type 3 to state 7, while clearing the
            // attach card puts any main card in state 6. setMainCard alone changes no state, so
            // the main card must be set before the attach card for this to take effect.
            if (mMainCard != null && mMainCard.getCardType() == 3) mMainCard.setState(7);
        } else {
            if (mMainCard != null) mMainCard.setState(6);
        }
    }
    public boolean hasAttachCard() {
        return mAttachCard != null;
    }

    public boolean hasCard() {
        return mMainCard != null || mAttachCard != null;
    }

    /**
     * Checks both slots, and is false when neither card is set.
     */
    public boolean existCardNo(long cardNo) {
        return (mMainCard != null && mMainCard.getCardNo() == cardNo)
            || (mAttachCard != null && mAttachCard.getCardNo() == cardNo);
    }

    /**
     * Builds a fresh list on each call, main card first, holding zero, one or two cards.
     */
    public List<CardInfo> getCardList() {
        List<CardInfo> result = new ArrayList<>();
        if (mMainCard != null) result.add(mMainCard);
        if (mAttachCard != null) result.add(mAttachCard);
        return result;
    }
    
    @Override
    public String toString() {
        // Reads mBuildName directly, so it shows an empty name or null unless a getter, a setter
        // or setExtendData has filled the field.
        return String.format("租客【%s】申请进入【%s】！", getRenterName(), mBuildName);
    }
}
