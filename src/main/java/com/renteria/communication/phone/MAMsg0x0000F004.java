/*
 * Decodes a card-to-account binding request. fill reads the phone number, user name, server GUID,
 * building id, card number, house id and expiry date, an order that differs from the PRO_
 * numbering. getValue returns each value, and -1 is the only key for the phone number. toBytes
 * returns null.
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
 * 接收卡账号绑定请求
 * 
 */
public class MAMsg0x0000F004 extends MessageBag {

	public static final int ID = 0x0000F004;

	public static final int PRO_SERVER_ID = 1;

	public static final int PRO_CARD_NO = 2;

	public static final int PRO_USER_NAME = 3;

	public static final int PRO_BUILD_ID = 4;

	public static final int PRO_HOUSE_ID = 5;

	public static final int PRO_EXPIRED_TIME = 6;

	private String mServerId;

	private long mCardNo;

	private String mUserName;

	private int mBuildId;

	private int mHouseId;

	private Date mExpiredTime;
	
	/**
	 * Set by fill but has no PRO_ constant; read it with getValue(-1).
	 */
	private String mPhoneNumber;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case -1:
			return (E) mPhoneNumber;
		case PRO_SERVER_ID:
			return (E) mServerId;
		case PRO_CARD_NO:
			return (E) (Long) mCardNo;
		case PRO_USER_NAME:
			return (E) mUserName;
		case PRO_BUILD_ID:
			return (E) (Integer) mBuildId;
		case PRO_HOUSE_ID:
			return (E) (Integer) mHouseId;
		case PRO_EXPIRED_TIME:
			return (E) mExpiredTime;
		}
		return null;
	}

	public MAMsg0x0000F004(MessageHead msgHead) {
		super(msgHead);
	}

	public MAMsg0x0000F004() {
		super(new MAMessageHead(ID));
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int position = buffer.position();
		try {
			// The phone number comes first on the wire, before the user name and the GUID;
			// reordering these reads misaligns every later field.
			mPhoneNumber = SerializeHelper.parseString(buffer);
			mUserName = SerializeHelper.parseString(buffer);
			mServerId = SerializeHelper.parseGuid(buffer, true);
			mBuildId = buffer.getInt();
			mCardNo = buffer.getLong();
			mHouseId = buffer.getInt();
			mExpiredTime = SerializeHelper.parseOADate(buffer);
		} catch (Exception ex) {
			// On error the buffer goes back to its start, and the error becomes a ParseException
			// that carries the original stack trace.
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
