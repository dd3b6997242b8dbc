/*
 * Decodes an uploaded card-swipe record. fill reads, in order, the server GUID, building id, door
 * id, card number, punch time, card type, low people id and expand string. getValue returns each
 * value boxed by its PRO_ constant, or null for any other number. toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 接收刷卡数据上传
 * 
 */
public class MAMsg0x0000F003 extends MessageBag {
	public static final int ID = 0x0000F003;

	public static final int PRO_SERVER_ID = 1;

	public static final int PRO_BUILD_ID = 2;

	public static final int PRO_DOOR_ID = 3;

	public static final int PRO_CARD_NO = 4;

	public static final int PRO_PUNCH_TIME = 5;

	public static final int PRO_CARD_TYPE = 6;

	public static final int PRO_LOW_PEOPLE_ID = 7;

	public static final int PRO_EXPAND_DATA = 8;

	private String mServerId;

	private int mBuildId;

	private int mDoorId;

	private long mCardNo;

	private Date mPunchTime;

	private int mCardType;

	private int mLowPeopleId;
	
	private String mExpandData;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_SERVER_ID:
			return (E) mServerId;
		case PRO_BUILD_ID:
			return (E) (Integer)mBuildId;
		case PRO_DOOR_ID:
			return (E) (Integer)mDoorId;
		case PRO_CARD_NO:
			return (E) (Long)mCardNo;
		case PRO_PUNCH_TIME:
			return (E) mPunchTime;
		case PRO_CARD_TYPE:
			return (E) (Integer)mCardType;
		case PRO_LOW_PEOPLE_ID:
			return (E) (Integer)mLowPeopleId;
		case PRO_EXPAND_DATA:
			return (E) mExpandData;
		}
		return null;
	}

	public MAMsg0x0000F003(MessageHead msgHead) {
		super(msgHead);
	}

	public MAMsg0x0000F003() {
		super(new MAMessageHead(ID));
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int position = buffer.position();
		try {
			// Layout after the GUID: two ints (8 bytes), an 8-byte long card number, an OA date
			// via parseOADate, two more ints and a string via parseString. Changing any one read
			// shifts every later field.
			mServerId = SerializeHelper.parseGuid(buffer, true);
			mBuildId = buffer.getInt();
			mDoorId = buffer.getInt();
			mCardNo = buffer.getLong();
			mPunchTime = SerializeHelper.parseOADate(buffer);
			mCardType = buffer.getInt();
			mLowPeopleId = buffer.getInt();
			mExpandData = SerializeHelper.parseString(buffer);
		} catch (Exception ex) {
			// Rewinding lets the caller read the record again from its start, but fields set
			// before the failure are not reset.
			buffer.position(position);
			ParseException exception = new ParseException(ex.getMessage(),
					SystemMethod.getLineNumber(ex));
			exception.setStackTrace(ex.getStackTrace());
			exception.initCause(ex.getCause());
			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
