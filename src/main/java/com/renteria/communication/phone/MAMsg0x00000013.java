/*
 * Asks for houses information with a caller-supplied data flag and one item naming a server id and
 * an area id. toBytes writes the flag as an int and then the one-item list through ByteSerialize,
 * and getValue returns the list or the boxed flag by PRO_ key.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.HousesInfoRequestItem;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x00000013 extends MessageBag {
	
	public static final int ID = 0x13;
	
	public static final int PRO_HOUSES_ITEMS = 1;
	public static final int PRO_DATA_FLAG = 2;
	
	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_HOUSES_ITEMS:
			o = mHousesItems;
			break;
		case PRO_DATA_FLAG:
			o = mDataFlag;
			break;
		default:
			break;
		}
		return (E) o;
	}
	
	private int mDataFlag;
	private List<HousesInfoRequestItem> mHousesItems;
	
	/**
	 * Leaves the list null and the flag zero.
	 */
	public MAMsg0x00000013(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x00000013(String serverId, int areaId, int dataFlag) {
		super(new MAMessageHead(ID));
		mDataFlag = dataFlag;
		mHousesItems = new ArrayList<>();
		// The item is built by chaining setters on HousesInfoRequestItem, so the list always holds
		// exactly one element.
		mHousesItems.add(new HousesInfoRequestItem().setServerId(serverId).setAreaId(areaId));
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
			buffer.put(mHousesItems);
		} catch (Exception ex) {
			// Failure is logged and toBytes returns null, so callers must check for null.
			L.e(getClass().getSimpleName(), ex);
			return null;
		}
		return buffer.toArray();
	}
}
