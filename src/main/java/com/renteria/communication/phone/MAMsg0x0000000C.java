/*
 * Builds the outgoing card-issuing message for one room in one building. It carries the card
 * number, the expiry time, the landlord's phone number and extension data. The seven-argument
 * constructor fills the fields under a head made from ID, and getValue hands them back by PRO_
 * key. toBytes writes them through ByteSerialize in the same order as the PRO_ keys.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class MAMsg0x0000000C extends MessageBag { //发卡
	
	public static final int ID = 12;

	public static final int PRO_SERVER_ID = 1; //设备的Server ID, 字符串
	public static final int PRO_BUILD_ID = PRO_SERVER_ID + 1; //需要发卡的栋
	public static final int PRO_CARD_NO = PRO_BUILD_ID + 1; //卡号, 长整形
	public static final int PRO_HOUSE_ID = PRO_CARD_NO + 1; //需要发卡的房间
	public static final int PRO_EXPIRED_TIME = PRO_HOUSE_ID + 1; //该卡的失效时间
	public static final int PRO_LANDLORD_PHONE_NO = PRO_EXPIRED_TIME + 1; //房东的电话号码
	public static final int PRO_EXTENT_DATA = PRO_LANDLORD_PHONE_NO + 1; //扩展数据

	/**
	 * Looks up the field for a PRO_ key, boxing primitives, and returns null for any other key.
	 * The cast to E is unchecked, so the caller must ask for the boxed type: PRO_CARD_NO gives a
	 * Long, and reading it as Integer fails with ClassCastException at the call site.
	 */
	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SERVER_ID:
			o = mServerId;
			break;
		case PRO_BUILD_ID:
			o = mBuildId;
			break;
		case PRO_CARD_NO:
			o = mCardNo;
			break;
		case PRO_HOUSE_ID:
			o = mHouseId;
			break;
		case PRO_EXPIRED_TIME:
			o = mExpiredTime;
			break;
		case PRO_LANDLORD_PHONE_NO:
			o = mLandlordPhoneNo;
			break;
		case PRO_EXTENT_DATA:
			o = mExtentData;
			break;
		default:
			break;
		}
		return (E) o;
	}

	private String mServerId;
	private int mBuildId;
	private int mHouseId;
	private long mCardNo;
	private Date mExpiredTime;
	private String mLandlordPhoneNo;
	private String mExtentData;

	public MAMsg0x0000000C(MessageHead msgHead) {
		super(msgHead);
	}

	/**
	 * The parameter order differs from both the keys and the wire order: the landlord phone comes
	 * first and the card number sixth, so callers must not pass arguments in PRO_ order.
	 */
	public MAMsg0x0000000C(String landlordPhoneNo, String serverId, int buildId, int houseId, Date time, long cardNo, String extendData) {
		super(new MAMessageHead(ID));
		mLandlordPhoneNo = landlordPhoneNo;
		mServerId = serverId;
		mBuildId = buildId;
		mHouseId = houseId;
		mExpiredTime = time;
		mCardNo = cardNo;
		mExtentData = extendData;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			// On the wire: server id, build id (int), card number (long), house id (int), expiry
			// date, landlord phone, then extension data.
			buffer.putServerId(mServerId, true);
			buffer.putInt(mBuildId);
			buffer.putLong(mCardNo);
			buffer.putInt(mHouseId);
			buffer.putDate(mExpiredTime);
			buffer.putString(mLandlordPhoneNo);
			buffer.putString(mExtentData);
		} catch (Exception ex) {
			L.e(getClass().getSimpleName(), ex);
			throw new IllegalStateException(ex);
		}
		return buffer.toArray();
	}
}
