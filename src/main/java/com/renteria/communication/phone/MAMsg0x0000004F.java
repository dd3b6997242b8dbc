/*
 * Builds message 0x4F from a server id, an AccountKey and an end date. toBytes writes them in that
 * order, and getValue returns each one under its PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class MAMsg0x0000004F extends MessageBag {
	
	public static final int ID = 0x0000004F;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	/** data type: AccountKey{null} */
	public static final int PRO_LOW_PEOPLE_ID = 0x00000002;
	/** data type: Date{null} */
	public static final int PRO_END_DATE = 0x00000003;
	
	private String mServerId;
	/**
	 * Read back through PRO_LOW_PEOPLE_ID, which returns this AccountKey rather than an int.
	 */
	private AccountKey mAccount;
	private Date mEndDate;
	
	public MAMsg0x0000004F(String serverId, AccountKey account, Date endDate) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mAccount = account;
		mEndDate = endDate;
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
			// The byte order is server id, account, then end date.
			buffer.putServerId(mServerId, true);
			buffer.put(mAccount);
			buffer.putDate(mEndDate);
		} catch (Exception e) {
			// The error is only logged, so the returned bytes may lack the account or the date.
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
				return (E) (AccountKey) mAccount;
			case PRO_END_DATE:
				return (E) (Date) mEndDate;

			default:
				break;
		}
		// Unknown keys give null.
		return null;
	}
	
}
