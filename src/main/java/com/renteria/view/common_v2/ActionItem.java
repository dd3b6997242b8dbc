/*
 * Plain data record for one entry in a building's list, carrying ids, name, user type, phone,
 * floor, house, card count, expiry and an enabled flag. Server id, building id and building name
 * are fixed by the constructor and have only getters. Every other field has a setter that returns
 * this, so calls chain, e.g. new ActionItem(s, b, n).setUserName(name).setFloorNo(3).
 * isLoginAccount compares the stored phone number with the one ConnectHelper reports.
 */
package com.renteria.view.common_v2;

import com.renteria.communication.ConnectHelper;

import java.util.Date;

public class ActionItem {
	private int mAuthorId;
	private int mLowPeopleId;
	private String mUserName;
	private int mUserType;
	private String mPhoneNo;
	/**
	 * ActionAdapter compares this between neighbouring rows to decide where one floor group ends.
	 */
	private int mFloorNo;
	private int mHouseId;
	private String mHouseName;
	private int mCardCount;
	private String mServerId;
	private int mBuildId;
	private String mBuildName;
	/**
	 * Stays null until setExpireTime is called.
	 */
	private Date mExpireTime;
	private boolean mIsEnabled;

	public String getServerId() {
		return mServerId;
	}

	public int getBuildId() {
		return mBuildId;
	}

	public String getBuildName() {
		return mBuildName;
	}
	
	public int getAuthorId() {
		return mAuthorId;
	}

	public ActionItem setAuthorId(int authorId) {
		mAuthorId = authorId;
		return this;
	}

	public int getLowPeopleId() {
		return mLowPeopleId;
	}

	public ActionItem setLowPeopleId(int lowPeopleId) {
		mLowPeopleId = lowPeopleId;
		return this;
	}

	public String getUserName() {
		return mUserName;
	}

	public ActionItem setUserName(String userName) {
		mUserName = userName;
		return this;
	}

	public int getUserType() {
		return mUserType;
	}

	public ActionItem setUserType(int userType) {
		mUserType = userType;
		return this;
	}

	public String getPhoneNo() {
		return mPhoneNo;
	}

	public ActionItem setPhoneNo(String phoneNo) {
		mPhoneNo = phoneNo;
		return this;
	}

	public int getFloorNo() {
		return mFloorNo;
	}

	public ActionItem setFloorNo(int floorNo) {
		mFloorNo = floorNo;
		return this;
	}

	public int getHouseId() {
		return mHouseId;
	}

	public ActionItem setHouseId(int houseId) {
		mHouseId = houseId;
		return this;
	}

	public String getHouseName() {
		return mHouseName;
	}

	public ActionItem setHouseName(String houseName) {
		mHouseName = houseName;
		return this;
	}
	
	/**绑定的门禁卡数*/
	public int getCardCount() {
		return mCardCount;
	}
	
	public ActionItem setCardCount(int cardCount) {
		mCardCount = cardCount;
		return this;
	}

	public Date getExpireTime() {
		return mExpireTime;
	}

	public ActionItem setExpireTime(Date expireTime) {
		mExpireTime = expireTime;
		return this;
	}
	
	public boolean isEnabled() {
		return mIsEnabled;
	}

	public ActionItem setEnabled(boolean enabled) {
		mIsEnabled = enabled;
		return this;
	}
	
	/**是否表示登录帐号*/
	public boolean isLoginAccount() {
		String curPhoneNo = ConnectHelper.getPhoneNo();
		// A null current phone number means no login account, so the result is false; equals also
		// gives false when mPhoneNo is null. ActionAdapter calls this each time a row is bound.
		return curPhoneNo == null ? false : curPhoneNo.equals(mPhoneNo);
	}

	/**
	 * This is the only constructor; the three values it takes cannot be changed afterwards.
	 */
	public ActionItem(String serverId, int buildId, String buildName) {
		mServerId = serverId;
		mBuildId = buildId;
		mBuildName = buildName;
	}
}
