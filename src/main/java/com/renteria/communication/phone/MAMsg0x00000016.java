package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Names one houses entry by server id and houses id. toBytes writes the server id and then the
 * houses id as an int, and getValue returns them by PRO_ key, with the houses id boxed to Integer.
 */
public class MAMsg0x00000016 extends MessageBag {
	
	public static final int ID = 0x16;
	
	public static final int PRO_SERVER_ID = 1;
	public static final int PRO_HOUSES_ID = PRO_SERVER_ID + 1;

	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SERVER_ID:
			o = mServerId;
			break;
		case PRO_HOUSES_ID:
			o = mHousesId;
			break;
		default:
			break;
		}
		return (E) o;
	}
	
	private String mServerId;
	private int mHousesId;
	
	public MAMsg0x00000016(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Leaves the server id null and the houses id zero, which toBytes still writes.
	 */
	public MAMsg0x00000016() {
		super(new MAMessageHead(ID));
	}
	
	public MAMsg0x00000016(String serverId, int housesId) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mHousesId = housesId;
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
			buffer.putInt(mHousesId);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null, so callers must check for null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
