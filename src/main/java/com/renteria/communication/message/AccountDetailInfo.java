/*
 * Holds a user's detailed profile and converts it to and from a versioned binary form, read in the
 * exact order toBytes writes it. fill reads the version-1 fields and gates later fields on the
 * received version. It discards the portrait bytes and path it reads, and it always ends by
 * setting the id type to ID_TYPE_IDENTITY_CARD. toBytes writes VERSION 6 with every field. It
 * sends the portrait as a remote path, or, when that path is empty, as bitmap bytes loaded from
 * the local path. Setters return this so they can be chained.
 */
package com.renteria.communication.message;

import android.text.TextUtils;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 用户详情
 */
public class AccountDetailInfo implements ISerialize {

	private static final int VERSION = 6;

	/**
	 * 身份证
	 */
	public static final int ID_TYPE_IDENTITY_CARD = 1;

	public static final int UI_VERSION_V1 = 0;

	public static final int UI_VERSION_V2 = 1;

	/**
	 * A new object's mSex is 0, which equals SEX_MALE.
	 */
	public static final int SEX_MALE = 0;

	/**
	 * 女
	 */
	public static final int SEX_FEMALE = 1;

	/**
	 * 未知
	 */
	public static final int SEX_UNKNOWN = 2;

	/**
	 * 保密
	 */
	public static final int SEX_UNNOTIFY = 3;

	/**
	 * 帐号
	 */
	private String mAccount;

	/**
	 * 手机号码
	 */
	private String mPhoneNo;

	/**
	 * 昵称
	 */
	private String mUserName;

	/**
	 * 性别
	 */
	private int mSex;

	/**
	 * 出生日期
	 */
	public Date mBirthdate;

	/**
	 * 地址
	 */
	private String mAddress;

	/**
	 * 证件类型 1：身份证
	 */
	private int mIdCardType;

	/**
	 * 证件号
	 */
	private String mIdCardNo;

	public FilePath mPortrait;

	private int mUiVersion;

	private int mVipLevel;

	public String mLandlordPhoneNo;

	/**
	 * Returns true for null or empty text and for one fixed placeholder string. getUserName turns
	 * any such value into null.
	 */
	public static final boolean isEmptyUserName(String value) {
		return TextUtils.isEmpty(value) || "\u672a\u8bbe\u7f6e".equals(value);
	}

	public String getAccount() {
		return mAccount;
	}

	public AccountDetailInfo setAccount(String account) {
		mAccount = account;
		return this;
	}

	public String getPhoneNo() {
		return mPhoneNo;
	}

	/**
	 * With copyToAccount true, the account is overwritten by the same number, so both fields then
	 * hold it.
	 */
	public AccountDetailInfo setPhoneNo(String phoneNo, boolean copyToAccount) {
		mPhoneNo = phoneNo;
		if (copyToAccount)
			mAccount = phoneNo;
		return this;
	}

	/**
	 * 在身份证号和帐号其一为空时判定为空
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(mAccount) || TextUtils.isEmpty(mIdCardNo);
	}

	public String getUserName() {
		// A stored placeholder or empty name is reported as null, while toBytes still writes the
		// raw value.
		return isEmptyUserName(mUserName) ? null : mUserName;
	}

	public AccountDetailInfo setUserName(String userName) {
		mUserName = userName;
		return this;
	}

	public int getSex() {
		return mSex;
	}

	public AccountDetailInfo setSex(int sex) {
		mSex = sex;
		return this;
	}

	public Date getBirthdate() {
		return mBirthdate;
	}

	public AccountDetailInfo setBirthdate(Date birthdate) {
		mBirthdate = birthdate;
		return this;
	}

	public String getAddress() {
		return mAddress;
	}

	public AccountDetailInfo setAddress(String address) {
		mAddress = address;
		return this;
	}

	public int getIdType() {
		return mIdCardType;
	}

	public AccountDetailInfo setIdType(int idType) {
		mIdCardType = idType;
		return this;
	}

	public String getIdNo() {
		return mIdCardNo;
	}

	public AccountDetailInfo setIdNo(String idNo) {
		mIdCardNo = idNo;
		return this;
	}

	public FilePath getPortrait() {
		return mPortrait;
	}

	public AccountDetailInfo setPortrait(FilePath path) {
		mPortrait = path;
		return this;
	}

	public int getUiVersion() {
		return mUiVersion;
	}

	public AccountDetailInfo setUiVersion(int uiVersion) {
		mUiVersion = uiVersion;
		return this;
	}

	public int getVipLevel() {
		return mVipLevel;
	}

	public AccountDetailInfo setVipLevel(int vipLevel) {
		this.mVipLevel = vipLevel;
		return this;
	}

	public String getLandlordPhoneNo() {
		return mLandlordPhoneNo;
	}

	public AccountDetailInfo setLandlordPhoneNo(String landlordPhoneNo) {
		this.mLandlordPhoneNo = landlordPhoneNo;
		return this;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int lastIndex = buffer.position();
		try {
			// 版本号
			int version = buffer.getInt();
			mAccount = SerializeHelper.parseString(buffer);
			mPhoneNo = SerializeHelper.parseString(buffer);
			mUserName = SerializeHelper.parseString(buffer);
			mSex = buffer.getInt();
			mBirthdate = SerializeHelper.parseOADate(buffer);
			mAddress = SerializeHelper.parseString(buffer);
			mIdCardType = buffer.getInt();
			// Version 2 and later data carries a byte array after the id number. It is read and
			// discarded only to move the position past it.
			mIdCardNo = SerializeHelper.parseString(buffer);
			// 版本号为2及以上时，下面解析数据
			if (version >= 2)
				SerializeHelper.parseByteArray(buffer);
			// Each later field exists only from the version named. For example, version 4 data
			// reads the UI version and VIP level and leaves mPortrait and mLandlordPhoneNo
			// unchanged.
			if (version >= 3)
				mUiVersion = buffer.getInt();
			if (version >= 4)
				mVipLevel = buffer.getInt();
			// From version 5 a path string follows. It is skipped and the portrait is reset to
			// null, so a parsed object carries no portrait.
			if (version >= 5) {
				mPortrait = null;
				SerializeHelper.parseString(buffer);
			}
			// Whatever id type the data held, it is replaced after this by ID_TYPE_IDENTITY_CARD.
			if (version >= 6)
				mLandlordPhoneNo = SerializeHelper.parseString(buffer);

			// 证件类型默认为身份证
			mIdCardType = ID_TYPE_IDENTITY_CARD;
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
		byte[] data = null;
		String oss = null;
		// If a portrait is set and its remote path is non-empty, the path is sent and no bytes are
		// loaded. If the path is empty, BitmapLoader reads the local file instead. With no
		// portrait, both data and oss stay null.
		if (mPortrait != null) {
			oss = mPortrait.getOssPath();
			if (TextUtils.isEmpty(oss))
				data = BitmapLoader.loadBitmap(mPortrait.getLocalPath());
		}
		ByteSerialize buffer = new ByteSerialize();
		try {
			// 版本号
			buffer.putInt(VERSION);
			buffer.putString(mAccount);
			buffer.putString(mPhoneNo);
			buffer.putString(mUserName);
			buffer.putInt(mSex);
			buffer.putDate(mBirthdate);
			buffer.putString(mAddress);
			buffer.putInt(mIdCardType);
			buffer.putString(mIdCardNo);
			// The array and the path sit where fill expects the version 2 and version 5 fields,
			// which keeps both layouts aligned.
			buffer.putArray(data);
			buffer.putInt(mUiVersion);
			buffer.putInt(mVipLevel);
			buffer.putString(oss);
			buffer.putString(mLandlordPhoneNo);
			bytes = buffer.toArray();
		} catch (Exception e) {
			// On failure bytes stays null, so callers receive null rather than a partial array.
			L.e(getClass().getSimpleName(), e);
		}

		return bytes;
	}
}
