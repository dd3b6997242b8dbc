/*
 * Describes a person: account, name, id number, phone, sex, native place, address, portrait,
 * notify and landlord phone numbers, and a guardian id. fill reads a versioned layout in which
 * each higher version appends fields: 2 adds portrait bytes, 3 the two extra phone numbers, 4 the
 * guardian id. Portrait bytes live in the bitmap cache, and the field keeps only the path, which
 * toBytes loads again. toBytes always writes the version-4 layout with every field.
 */
package com.renteria.communication.message;

import android.text.TextUtils;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.UUID;

public class LowPersonInfo implements ISerialize {
	private static final int VERSION = 4;
	private String mAccount;
	private String mUserName;
	private String mIdCardNo;
	private String mPhoneNo;
	private int mSex;
	private String mNativeplace;
	private String mAddress;
	/**
	 * Holds a cache path, not image data. fill sets it from BitmapLoader.saveToCache, and toBytes
	 * reads the image back with loadBitmap.
	 */
	public String mPortrait;

	public String mNotifyPhoneNo;
	public String mLandlordPhoneNo;

	private int mGuardianId;

	/**
	 * On first access with a null or empty account, assigns a random UUID and keeps it, so later
	 * calls and the serialized output share one value.
	 */
	public String getAccount() {
        if (TextUtils.isEmpty(mAccount)) {
            mAccount = UUID.randomUUID().toString();
        }
		return mAccount;
	}

	public String getUserName() {
		return mUserName;
	}

	public LowPersonInfo setUserName(String username) {
		this.mUserName = username;
		return this;
	}

	public String getIdNo() {
		return mIdCardNo;
	}

	public LowPersonInfo setIdNo(String idCardNo) {
		this.mIdCardNo = idCardNo;
		return this;
	}

	public String getPhoneNumber() {
		return mPhoneNo;
	}

	public LowPersonInfo setPhoneNumber(String phoneNo) {
		this.mPhoneNo = phoneNo;
		return this;
	}

	public int getSex() {
		return mSex;
	}

	public LowPersonInfo setSex(int sex) {
		this.mSex = sex;
		return this;
	}

	public String getNativeplace() {
		return mNativeplace;
	}

	public LowPersonInfo setNativeplace(String nativeplace) {
		this.mNativeplace = nativeplace;
		return this;
	}

	public String getAddress() {
		return mAddress;
	}

	public LowPersonInfo setAddress(String address) {
		this.mAddress = address;
		return this;
	}

	public String getPortrait() {
		return mPortrait;
	}

	public LowPersonInfo setPortrait(String portrait) {
		this.mPortrait = portrait;
		return this;
	}

	public String getNotifyPhoneNo() {
		return mNotifyPhoneNo;
	}

	public LowPersonInfo setNotifyPhoneNo(String phoneNo) {
		mNotifyPhoneNo = phoneNo;
		return this;
	}

	public String getLandlordPhoneNo() {
		return mLandlordPhoneNo;
	}

	public LowPersonInfo setLandlordPhoneNo(String phoneNo) {
		mLandlordPhoneNo = phoneNo;
		return this;
	}

	public int getGuardianId() {
		return mGuardianId;
	}

	public LowPersonInfo setGuardianId(int guardianId) {
		this.mGuardianId = guardianId;
		return this;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			// The version read here decides how many trailing field groups follow.
			int version = buffer.getInt(); // VERSION
			mAccount = SerializeHelper.parseString(buffer);
			mUserName = SerializeHelper.parseString(buffer);
			mIdCardNo = SerializeHelper.parseString(buffer);
			mPhoneNo = SerializeHelper.parseString(buffer);

			mSex = buffer.getInt();
			mNativeplace = SerializeHelper.parseString(buffer);
			mAddress = SerializeHelper.parseString(buffer);
			// A version-1 record ends after the address, so each later group is read only when the
			// version includes it. For example, a version-3 record fills both extra phones and
			// leaves mGuardianId at its previous value.
			if (version >= 2) {
				byte[] portrait = SerializeHelper.parseByteArray(buffer);
				// Only the path returned by the cache is kept, not the bytes.
				mPortrait = BitmapLoader.saveToCache(portrait);
			}
			if (version >= 3) {
				mNotifyPhoneNo = SerializeHelper.parseString(buffer);
				mLandlordPhoneNo = SerializeHelper.parseString(buffer);
			}
			if (version >= 4) {
				mGuardianId = buffer.getInt();
			}
		} catch (Exception e) {
			buffer.position(index);
			ParseException exception = new ParseException(e
					.getMessage(), SystemMethod
					.getLineNumber(e));
			exception.setStackTrace(e.getStackTrace());
			exception.initCause(e.getCause());

			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		// The image is loaded from the cache file named by mPortrait before any field is written.
		byte[] portrait = BitmapLoader.loadBitmap(mPortrait);

		ByteSerialize bufferSerialize = new ByteSerialize();
		byte[] bytes = null;
		try {
			bufferSerialize.putInt(VERSION);
			// getAccount is used instead of the field, so an empty account is replaced by a
			// generated UUID before it is written.
			bufferSerialize.putString(getAccount());
			bufferSerialize.putString(mUserName);
			bufferSerialize.putString(mIdCardNo);
			bufferSerialize.putString(mPhoneNo);

			bufferSerialize.putInt(mSex);
			bufferSerialize.putString(mNativeplace);
			bufferSerialize.putString(mAddress);
			// Every group is written unconditionally because the output always declares version 4,
			// which fill reads in full.
			bufferSerialize.putArray(portrait);
			bufferSerialize.putString(mNotifyPhoneNo);
			bufferSerialize.putString(mLandlordPhoneNo);

			bufferSerialize.putInt(mGuardianId);

			bytes = bufferSerialize.toArray();
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
		}

		// Null when any write failed.
		return bytes;
	}
}
