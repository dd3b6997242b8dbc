package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 获取需要记录轨迹的人员
 */
public class MAMsg0x00000054 extends MessageBag {

	public static final int ID = 0x00000054;

	public static final int PRO_SERVER_ID = 1;

	public static final int PRO_WHERE = 2;
	
	public static final int PRO_PEOPLE_TEMPLET = 3;

	private String mServerId;
	
	private AccountKey mAccount;
	
	private String mTemplet;

	/**
	 * PRO_WHERE returns the account key, not a location string.
	 */
	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_SERVER_ID:
			return (E) mServerId;
		case PRO_WHERE:
			return (E) mAccount;
		case PRO_PEOPLE_TEMPLET:
			return (E) mTemplet;
		}
		return null;
	}

	public MAMsg0x00000054(String serverId, AccountKey account, String templet) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mAccount = account;
		mTemplet = templet;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		buffer.position();
	}

	/**
	 * Wire order is server id, account key, then the people template string, the same layout as
	 * message 0x53. If serialization throws, the error is logged and passed on; no partial bytes
	 * are returned.
	 */
	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			buffer.putServerId(mServerId, true);
			buffer.put(mAccount);
			buffer.putString(mTemplet);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
			throw new RuntimeException(e);
		}
		return buffer.toArray();
	}

}
