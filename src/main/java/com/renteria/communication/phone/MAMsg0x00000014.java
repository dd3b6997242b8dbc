/*
 * Carries a HousesInfo record for one server id and area id. toBytes writes the server id, then
 * the area id as an int, then the HousesInfo through ByteSerialize. getValue returns each by its
 * PRO_ key, with the area id boxed to Integer.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.HousesInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000014 extends MessageBag {
	
	public static final int ID = 0x14;
	
	public static final int PRO_SERVER_ID = 1;
	public static final int PRO_AREA_ID = PRO_SERVER_ID + 1;
	public static final int PRO_HOUSES_INFO = PRO_AREA_ID + 1;

	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_SERVER_ID:
			o = mServerId;
			break;
		case PRO_AREA_ID:
			o = mAreaId;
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
	private int mAreaId;
	private HousesInfo mHousesInfo;
	
	public MAMsg0x00000014(MessageHead msgHead) {
		super(msgHead);
	}
	
	/**
	 * Leaves the server id and info null and the area id zero.
	 */
	public MAMsg0x00000014() {
		super(new MAMessageHead(ID));
	}
	
	public MAMsg0x00000014(String serverId, int areaId, HousesInfo info) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
		mAreaId = areaId;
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
			// The area id sits between the server id and the record; MAMsg0x00000015 has the same
			// layout without it.
			buffer.putServerId(mServerId, true);
			buffer.putInt(mAreaId);
			buffer.put(mHousesInfo);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
