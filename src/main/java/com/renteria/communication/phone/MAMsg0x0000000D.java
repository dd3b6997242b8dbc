/*
 * Wraps a user account record, optionally tagged with a server id, as an outgoing message. toBytes
 * writes the server id and then the AccountDetailInfo through ByteSerialize, and getValue returns
 * each by its PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000000D extends MessageBag {

	public static final int ID = 0x0D;

	public static final int PRO_SERVER_ID = 0x01;
	public static final int PRO_ACCOUNT_INFO = PRO_SERVER_ID + 1; //用户账户

	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SERVER_ID:
			o = mServerId;
			break;
		case PRO_ACCOUNT_INFO:
			o = mAccountInfo;
			break;
		default:
			break;
		}
		return (E) o;
	}


	private String mServerId;
	private AccountDetailInfo mAccountInfo;

	public MAMsg0x0000000D(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Leaves both fields null.
	 */
	public MAMsg0x0000000D() {
		super(new MAMessageHead(ID));
	}

	/**
	 * Same as the two-argument form with a null server id; what putServerId writes for null is
	 * left to ByteSerialize.
	 */
	public MAMsg0x0000000D(AccountDetailInfo info) {
		super(new MAMessageHead(ID));
		mServerId = null;
		mAccountInfo = info;
	}
	
	public MAMsg0x0000000D(String serverId, AccountDetailInfo info) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mAccountInfo = info;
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
			buffer.put(mAccountInfo);
		} catch (Exception ex) {
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
