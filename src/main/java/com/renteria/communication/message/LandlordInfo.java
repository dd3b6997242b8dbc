/*
 * Extends AccountDetailInfo with a list of user image records and a type, and serializes the whole
 * profile in a versioned layout. fill reads account, phone, name, sex, birthdate, address, id
 * type, id number, portrait bytes and the image records, plus the type from version 2 on. It then
 * saves the portrait bytes to the bitmap cache and stores a FilePath to that local copy. toBytes
 * loads the portrait from that path and always writes the version-2 layout.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.BitmapLoader;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class LandlordInfo extends AccountDetailInfo {
	/**
	 * A version-2 layout ends with the type int. fill also accepts lower versions, which lack that
	 * int.
	 */
	private static final int VERSION = 2;
	private List<UserImageRecord> mUserImageRecordList = new ArrayList<UserImageRecord>();
	private int mType;

	public int getType() {
		return mType;
	}
	public LandlordInfo setType(int type) {
		this.mType = type;
		return this;
	}

	public List<UserImageRecord> getUserImageRecordList() {
		return mUserImageRecordList;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			int version = buffer.getInt();
			setAccount(SerializeHelper.parseString(buffer));
			setPhoneNo(SerializeHelper.parseString(buffer), false);
			setUserName(SerializeHelper.parseString(buffer));
			setSex(buffer.getInt());
			setBirthdate(SerializeHelper.parseOADate(buffer));
			setAddress(SerializeHelper.parseString(buffer));
			setIdType(buffer.getInt());
			setIdNo(SerializeHelper.parseString(buffer));
			byte[] portrait = SerializeHelper.parseByteArray(buffer);
			mUserImageRecordList = SerializeHelper.parseIMsgSerializes(buffer, UserImageRecord.class);
			// A lower-version buffer ends after the image records, so the type is read only when
			// the version says it is present; otherwise mType keeps its previous value.
			if (version >= 2) {
				mType = buffer.getInt();
			}
			// The cache is written only after every field has parsed, so a malformed buffer leaves
			// the cache and the portrait untouched.
			String local = BitmapLoader.saveToCache(portrait);
			setPortrait(new FilePath(null, local));
		}
		catch (Exception e) {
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
		// mPortrait must be non-null here, because its local path is read before the try block.
		byte[] portrait = BitmapLoader.loadBitmap(mPortrait.getLocalPath());
		byte[] bytes = null;
		ByteSerialize bufferSerialize = new ByteSerialize();
		try {
			bufferSerialize.putInt(VERSION);
			bufferSerialize.putString(getAccount());
			bufferSerialize.putString(getPhoneNo());
			bufferSerialize.putString(getUserName());
			bufferSerialize.putInt(getSex());
			bufferSerialize.putDate(getBirthdate());
			bufferSerialize.putString(getAddress());
			bufferSerialize.putInt(getIdType());
			bufferSerialize.putString(getIdNo());
			bufferSerialize.putArray(portrait);
			bufferSerialize.put(SerializeHelper.makeIMsgSerializes(mUserImageRecordList));
			bufferSerialize.putInt(mType);
			bytes = bufferSerialize.toArray();
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
		}
		// Null is returned when any write fails, after the error is logged.
		return bytes;
	}
}
