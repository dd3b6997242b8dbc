package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.HousesInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Carries a HousesInfo record tagged with a server id. toBytes writes the server id and then the
 * record through ByteSerialize, and getValue returns either by its PRO_ key.
 */
public class MAMsg0x00000015 extends MessageBag {
	
	public static final int ID = 0x15;
	
	public static final int PRO_SERVER_ID = 1;
	public static final int PRO_HOUSES_INFO = PRO_SERVER_ID + 1;

	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SERVER_ID:
			o = mServerId;
			break;
		case PRO_HOUSES_INFO:
			o = mHousesInfo;
			break;
		default:
			break;
		}
		return (E) o;
	}
	
	private String mServerId;
	private HousesInfo mHousesInfo;
	
	public MAMsg0x00000015(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Leaves both fields null.
	 */
	public MAMsg0x00000015() {
		super(new MAMessageHead(ID));
	}
	
	public MAMsg0x00000015(String serverId, HousesInfo info) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mHousesInfo = info;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			// Matches the MAMsg0x00000014 layout but has no area id between the server id and the
			// record.
			buffer.putServerId(mServerId, true);
			buffer.put(mHousesInfo);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null, so callers must check for null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
