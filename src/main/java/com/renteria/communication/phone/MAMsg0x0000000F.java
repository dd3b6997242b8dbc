/*
 * Carries a person record to be placed in one room of one building, along with a short code. The
 * four-argument constructor sets the server id, person info, building id and house id, and fixes
 * the code. toBytes writes the fields in the order they are declared, with the code as a short,
 * and getValue returns each by its PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.LowPersonInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000000F extends MessageBag {
	
	public static final int ID = 0x0F;
	
	public static final int PRO_SERVER_ID = 1;
	public static final int PRO_PERSON_INFO = PRO_SERVER_ID + 1;
	public static final int PRO_BUILD_ID = PRO_PERSON_INFO + 1;
	public static final int PRO_HOUSE_ID = PRO_BUILD_ID + 1;
	public static final int PRO_SECURITY_CODE = PRO_HOUSE_ID + 1;
	
	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SERVER_ID:
			o = mServerId;
			break;
		case PRO_PERSON_INFO:
			o = mPersonInfo;
			break;
		case PRO_BUILD_ID:
			o = mBuildId;
			break;
		case PRO_HOUSE_ID:
			o = mHouseId;
			break;
		case PRO_SECURITY_CODE:
			o = mSecurityCode;
			break;
		default:
			break;
		}
		return (E) o;
	}

	private String mServerId;
	private LowPersonInfo mPersonInfo;
	private int mBuildId;
	private int mHouseId;
	/**
	 * Held as a short, so getValue boxes it to Short and the caller must cast to Short, not
	 * Integer.
	 */
	private short mSecurityCode;
	
	public MAMsg0x0000000F(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Leaves the references null and the numbers zero, so toBytes then writes zero building, house
	 * and code values.
	 */
	public MAMsg0x0000000F() {
		super(new MAMessageHead(ID));
	}
	
	public MAMsg0x0000000F(String serverId, LowPersonInfo info, int buildId, int houseId) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mPersonInfo = info;
		mBuildId = buildId;
		mHouseId = houseId;
		// The int literal fits the short range, so Java narrows this constant without a cast.
		mSecurityCode = 1234;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			buffer.putServerId(mServerId, true);
			buffer.put(mPersonInfo);
			buffer.putInt(mBuildId);
			buffer.putInt(mHouseId);
			buffer.putShort(mSecurityCode);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null, so callers must check for null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
