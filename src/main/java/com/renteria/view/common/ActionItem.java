/*
 * Holds the data for one action row: server and building ids given at construction, plus user,
 * phone, floor, house, card and time fields set through chained setters that return the same
 * object. getExpireTime combines the two stored time limits into one effective limit, and
 * isOverdue compares that limit with the current clock.
 */
package com.renteria.view.common;

import com.renteria.communication.ConnectHelper;

import java.util.Date;

/**
 * 通用功能操作属性
 */
public class ActionItem {
	private String mServerId;
	private int mBuildId;
	private String mUserName;
	private String mPhoneNo;
	private int mFloorNo;
	private String mHouseName;
	private int mAuthorId;
	private Date mCardEndTime;
	private long mCardNo;
	private int mLowPeopleId;
	private Date mExpireTime;
	private boolean mIsEnabled;

	public String getServerId() {
		return mServerId;
	}

	public int getBuildId() {
		return mBuildId;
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
		this.mUserName = userName;
		return this;
	}

	public String getPhoneNo() {
		return mPhoneNo;
	}

	public ActionItem setPhoneNo(String phoneNo) {
		this.mPhoneNo = phoneNo;
		return this;
	}

	public int getFloorNo() {
		return mFloorNo;
	}

	public ActionItem setFloorNo(int floorNo) {
		this.mFloorNo = floorNo;
		return this;
	}

	public String getHouseName() {
		return mHouseName;
	}

	public ActionItem setHouseName(String houseName) {
		this.mHouseName = houseName;
		return this;
	}

	public int getAuthorId() {
		return mAuthorId;
	}

	public ActionItem setAuthorId(int authorId) {
		this.mAuthorId = authorId;
		return this;
	}

	public long getCardNo() {
		return mCardNo;
	}

	public ActionItem setCardNo(long cardNo) {
		this.mCardNo = cardNo;
		return this;
	}

	public Date getExpireTime() {
		// The deprecated year-month-day constructor counts years from 1900, so this is the last
		// day of 1899, and any time earlier than it counts as unset. If both limits are unset the
		// result is null; if only one is set, that one is returned; if both are set, the earlier
		// is returned. For example, limits of June 1 and March 1 give March 1. Both fields must be
		// non-null, since Date.after throws on null.
		Date refTime = new Date(0, 0, 0);
		return refTime.after(mExpireTime) ? (refTime.after(mCardEndTime) ? null
				: mCardEndTime) : (refTime.after(mCardEndTime) ? mExpireTime
				: (mExpireTime.after(mCardEndTime) ? mCardEndTime : mExpireTime));
	}

	/**
	 * Stores mExpireTime, one of the two limits getExpireTime compares.
	 */
	public ActionItem setAuthorTime(Date expireTime) {
		this.mExpireTime = expireTime;
		return this;
	}

	public ActionItem setCardEndTime(Date endTime) {
		mCardEndTime = endTime;
		return this;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public ActionItem setEnabled(boolean enabled) {
		mIsEnabled = enabled;
		return this;
	}

	/**
	 * Compares with the phone number ConnectHelper holds for the current session; false when none
	 * is known.
	 */
	public boolean isLoginAccount() {
		String curPhoneNo = ConnectHelper.getPhoneNo();
		if (curPhoneNo == null)
			return false;
		return curPhoneNo.equals(this.mPhoneNo);
	}

	public boolean isOverdue() {
		Date expireTime = this.getExpireTime();
		// A null effective time, meaning both limits are unset, counts as overdue.
		return expireTime == null
				|| expireTime.before(new Date(System.currentTimeMillis()));
	}

	public ActionItem(String serverId, int buildId) {
		this.mServerId = serverId;
		this.mBuildId = buildId;
	}
}
