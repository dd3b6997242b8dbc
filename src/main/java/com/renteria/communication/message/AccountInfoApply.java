/*
 * Holds an account information application: server ids, profile fields, apply time, review state
 * and image records. It converts these to and from a binary form. fill reads a version int whose
 * value it does not use. It then reads a count-prefixed list of server ids, the profile fields,
 * the state and a list of UserImageRecord items, in the exact order toBytes writes them. The field
 * order differs from AccountDetailInfo: the user name comes before the phone number, and the id
 * number before the id type. Setters return this for chaining.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;
import com.renteria.view.common_v2.BuildHouseHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The STATE_ values are the review states kept in mState. A new object starts at STATE_NONE, with
 * an id type of ID_TYPE_IDENTITY_CARD.
 */
public class AccountInfoApply implements ISerialize {

	/**
	 * toBytes writes this first. fill reads the matching int and ignores its value.
	 */
	private static int VERSION = 1;

	/** 尚未申请 */
	public static final int STATE_NONE = 0;

	/** 申请中 */
	public static final int STATE_APPLYING = 1;

	/** 申请被拒绝 */
	public static final int STATE_REFUSED = 2;

	/** 通过申请 */
	public static final int STATE_ACCEPTED = 3;

	public long mId;

	/**
	 * Server ids are kept as strings. setServerIds rebuilds this list, and getServerIds returns
	 * the list itself.
	 */
	public List<String> mServerIds=new ArrayList<>();

	 /** 帐号*/
	 private String mAccount;

	 /** 昵称*/
	 private String mUserName;

	 /** 电话号码*/
	 private String mPhoneNo;

	 /** 地址*/
	 private String mAddress;

	 /** 性别*/
	 private   int mSex;

	 /** 出生日期*/
	 public   Date mBirthdate;

	 /** 证件类型*/
	 private   int mIdType=AccountDetailInfo.ID_TYPE_IDENTITY_CARD;

	 /** 证件号*/
	 private   String mIdNo;

	 private   int mUiVersion;

	 private   int mVipLevel;

	 /** 申请提交时间*/
	 private   Date mApplyTime;

	 /** 申请状态 */
	 private   int mState=STATE_NONE;

	 /**
	  * fill replaces this list as a whole with the list parsed from the buffer. getOssImages
	  * returns this same list.
	  */
	 private   List<UserImageRecord> mOssImages=new ArrayList<>();

	public long getId() {
		return mId;
	}

	public AccountInfoApply setId(long id) {
		this.mId = id;
		return this;
	}

	public List<String> getServerIds() {
		return mServerIds;
	}

	/**
	 * The list is cleared first, so it then holds only the ids of the given infos, in iteration
	 * order. A repeated info adds its id twice.
	 */
	public AccountInfoApply setServerIds(Collection<BuildHouseHelper.ServerInfo> serverInfos) {
		this.mServerIds.clear();
		for (BuildHouseHelper.ServerInfo info : serverInfos)
			this.mServerIds.add(info.getId());
		return this;
	}

	public String getAccount() {
		return mAccount;
	}

	public AccountInfoApply setAccount(String account) {
		this.mAccount = account;
		return this;
	}

	public String getPhoneNo() {
		return mPhoneNo;
	}

	public AccountInfoApply setPhoneNo(String phoneNo) {
		this.mPhoneNo = phoneNo;
		return this;
	}

	public String getUserName() {
		return mUserName;
	}

	public AccountInfoApply setUserName(String userName) {
		this.mUserName = userName;
		return this;
	}

	public int getSex() {
		return mSex;
	}

	public AccountInfoApply setSex(int sex) {
		this.mSex = sex;
		return this;
	}


	public Date getBirthdate() {
		return mBirthdate;
	}

	public AccountInfoApply setBirthdate(Date birthdate) {
		this.mBirthdate = birthdate;
		return this;
	}

	public String getAddress() {
		return mAddress;
	}

	public AccountInfoApply setAddress(String address) {
		this.mAddress = address;
		return this;
	}

	public int getIdType() {
		return mIdType;
	}

	public AccountInfoApply setIdType(int idType) {
		this.mIdType = idType;
		return this;
	}

	public String getIdNo() {
		return mIdNo;
	}

	public AccountInfoApply setIdNo(String idNo) {
		this.mIdNo = idNo;
		return this;
	}

	public int getUiVersion() {
		return mUiVersion;
	}

	public AccountInfoApply setUiVersion(int uiVersion) {
		this.mUiVersion = uiVersion;
		return this;
	}

	public int getVipLevel() {
		return mVipLevel;
	}

	public AccountInfoApply setVipLevel(int vipLevel) {
		this.mVipLevel = vipLevel;
		return this;
	}

	public List<UserImageRecord> getOssImages() {
		return mOssImages;
	}

	public Date getApplyTime() {
		return mApplyTime;
	}

	public AccountInfoApply setApplyTime(Date applyTime) {
		this.mApplyTime = applyTime;
		return this;
	}

	public int getState() {
		return mState;
	}

	public AccountInfoApply setState(int state) {
		this.mState = state;
		return this;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int lastIndex = buffer.position();
		try {
			// 版本号
			buffer.getInt();
			mId = buffer.getLong();
			// The count int precedes the ids. Each id is read with parseGuid(buffer, true),
			// matching putServerId(serverId, true) in toBytes, and a count of 0 reads no ids.
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
				mServerIds.add(SerializeHelper.parseGuid(buffer, true));
			mAccount = SerializeHelper.parseString(buffer);
			mUserName = SerializeHelper.parseString(buffer);
			mPhoneNo = SerializeHelper.parseString(buffer);
			mAddress = SerializeHelper.parseString(buffer);
			mSex = buffer.getInt();
			mBirthdate = SerializeHelper.parseOADate(buffer);
			mIdNo = SerializeHelper.parseString(buffer);
			mIdType = buffer.getInt();
			mUiVersion = buffer.getInt();
			mVipLevel = buffer.getInt();
			mApplyTime = SerializeHelper.parseOADate(buffer);
			mState = buffer.getInt();
			// The images come last. They are read by parseIMsgSerializes as UserImageRecord items
			// and written by buffer.put(mOssImages).
			mOssImages = SerializeHelper.parseIMsgSerializes(buffer, UserImageRecord.class);
		} catch (Exception e) {
			((Buffer) buffer).position(lastIndex);
			// The buffer has already been rewound to lastIndex. The failure is thrown as a
			// ParseException with e's message, stack trace and cause.
			ParseException ex = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			ex.setStackTrace(e.getStackTrace());
			ex.initCause(e.getCause());
			throw ex;
		}
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = null;
		ByteSerialize buffer = new ByteSerialize();
		try {
			// 版本号
			buffer.putInt(VERSION);
			buffer.putLong(mId);
			// The size written here equals the number of putServerId calls that follow, which
			// keeps fill's count loop in step with the data.
			buffer.putInt(mServerIds.size());
			for (String serverId : mServerIds)
				buffer.putServerId(serverId, true);
			buffer.putString(mAccount);
			buffer.putString(mUserName);
			buffer.putString(mPhoneNo);
			buffer.putString(mAddress);
			buffer.putInt(mSex);
			buffer.putDate(mBirthdate);
			buffer.putString(mIdNo);
			buffer.putInt(mIdType);
			buffer.putInt(mUiVersion);
			buffer.putInt(mVipLevel);
			buffer.putDate(mApplyTime);
			buffer.putInt(mState);
			buffer.put(mOssImages);
			bytes = buffer.toArray();
		} catch (Exception e) {
			// On failure bytes stays null, so callers receive null instead of a partial array.
			L.e(getClass().getSimpleName(), e);
		}
		return bytes;
	}
}
