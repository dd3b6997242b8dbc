/*
 * Builds message 0x44 from a server id, two int ids and an expiry date, all fixed at construction.
 * toBytes writes them in that order through ByteSerialize, and getValue returns each one under its
 * PRO_ key, boxing the ints.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class MAMsg0x00000044 extends MessageBag {
	
	public static final int ID = 0x00000044;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	/** data type: int{-1} */
	public static final int PRO_LOW_PEOPLE_ID = 0x00000002;
	/** data type: int{-1} */
	public static final int PRO_AUTHOR_RECORD_ID = 0x00000003;
	/** data type: Date{null} */
	public static final int PRO_EXPIRE_TIME = 0x00000004;
	
	private String mServerId;
	private int mLowPeopleId;
	private int mAuthorRecordId;
	private Date mExpireTime;
	
	public MAMsg0x00000044(String serverId, int lowPeopleId, int authorRecordId, Date expireTime) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mLowPeopleId = lowPeopleId;
		mAuthorRecordId = authorRecordId;
		mExpireTime = expireTime;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int startPosition = buffer.position();
		startPosition = startPosition + 0;
	}
	
	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			// This order is the byte layout of the body: server id, low people id, author record
			// id, then expire time. Swapping any two lines changes the encoded message.
			buffer.putServerId(mServerId, true);
			buffer.putInt(mLowPeopleId);
			buffer.putInt(mAuthorRecordId);
			buffer.putDate(mExpireTime);
		} catch (Exception e) {
			// On failure the error is logged and the bytes already written are returned, so the
			// output can stop before the date.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_SERVER_ID:
				return (E) (String) mServerId;
			case PRO_LOW_PEOPLE_ID:
				return (E) (Integer) mLowPeopleId;
			case PRO_AUTHOR_RECORD_ID:
				return (E) (Integer) mAuthorRecordId;
			case PRO_EXPIRE_TIME:
				return (E) (Date) mExpireTime;

			default:
				break;
		}
		// Keys outside 1 to 4 fall through to null.
		return null;
	}
	
}
