/*
 * Asks for data on one houses entry, choosing the parts through bit flags. The three-argument
 * constructor stores the flag, server id and houses id. toBytes writes the flag as an int first,
 * then the server id, then the houses id, and getValue returns each by its PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000017 extends MessageBag {
	
	public static final int ID = 0x17;
	
	/**
	 * The flags are separate bits and are combined with |; for example BASE|IMAGE = 1|4 = 5.
	 */
	public static final int DATA_FLAG_BASE = 1;
	public static final int DATA_FLAG_REST = 2;
	public static final int DATA_FLAG_IMAGE = 4;
	
	/**
	 * All three bits set: 1|2|4 = 7.
	 */
	public static final int DATA_FLAT_Full = DATA_FLAG_BASE | DATA_FLAG_REST | DATA_FLAG_IMAGE;
	
	public static final int PRO_DATA_FLAG = 1;
	public static final int PRO_SERVER_ID = 2;
	public static final int PRO_HOUSES_ID = 3;

	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_DATA_FLAG:
			o = mDataFlag;
			break;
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
	
	private int mDataFlag;
	private String mServerId;
	private int mHousesId;
	
	public MAMsg0x00000017(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Leaves the flag and houses id zero and the server id null.
	 */
	public MAMsg0x00000017() {
		super(new MAMessageHead(ID));
	}
	
	public MAMsg0x00000017(int dataFlag, String serverId, int housesId) {
		super(new MAMessageHead(ID));
		mDataFlag = dataFlag;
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
			buffer.putInt(mDataFlag);
			buffer.putServerId(mServerId, true);
			buffer.putInt(mHousesId);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
