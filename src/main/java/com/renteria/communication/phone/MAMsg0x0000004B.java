/*
 * Builds message 0x4B with the same three parts as 0x4A: a server id, an AccountKey and a JSON
 * string. Only the ID in the head differs. toBytes writes the parts in constructor order, and
 * getValue hands them back by PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000004B extends MessageBag {
	
	public static final int ID = 0x0000004B;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	/** data type: AccountKey{null} */
	public static final int PRO_ACCOUNT = 0x00000002;
	/** data type: String{""} */
	public static final int PRO_JSON_DATA = 0x00000003;
	
	private String mServerId;
	private AccountKey mAccount;
	private String mJsonData;
	
	public MAMsg0x0000004B(String serverId, AccountKey account, String jsonData) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mAccount = account;
		mJsonData = jsonData;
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
			// The byte order is server id, then account, then the JSON text as a string.
			buffer.putServerId(mServerId, true);
			buffer.put(mAccount);
			buffer.putString(mJsonData);
		} catch (Exception e) {
			// After logging, the partly filled buffer is returned rather than null.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_SERVER_ID:
				return (E) (String) mServerId;
			case PRO_ACCOUNT:
				return (E) (AccountKey) mAccount;
			case PRO_JSON_DATA:
				return (E) (String) mJsonData;

			default:
				break;
		}
		// Any key not listed above gives null.
		return null;
	}
	
}
