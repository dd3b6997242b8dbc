/*
 * Builds a door-listing request that asks either for every door or for chosen door ids under one
 * server id. The no-argument constructor sets the "all" flag. The varargs constructor clears the
 * flag and stores a one-entry map from the server id to the ids. toBytes writes an int flag and
 * the map size, then, for a targeted query, each server id with its id count and ids.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAMsg0x0000000E extends MessageBag { //列出门
	
	public static final int ID = 14;
	
	public static final int PRO_IS_GETTING_ALL = 1; //列出所有门
	public static final int PRO_DOOR_MAP = 2; //查询门， List<Integer>是门的ID
	
	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		case PRO_IS_GETTING_ALL:
			o = mIsGettingAll;
			break;
		case PRO_DOOR_MAP:
			o = mDoorMap;
			break;
		default:
			break;
		}
		return (E) o;
	}

	/**
	 * When this is true, mDoorMap stays null, and toBytes never reads the map in that branch.
	 */
	private boolean mIsGettingAll;
	private Map<String, List<Integer>> mDoorMap; //查询门的方案
	
	public MAMsg0x0000000E(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x0000000E() {
		super(new MAMessageHead(ID));
		mIsGettingAll = true;
	}
	
	/**
	 * Example: ("S1", 3, 7) gives {"S1"=[3, 7]}; with no ids the list is empty but the flag is
	 * still false.
	 */
	public MAMsg0x0000000E(String serverId, int ... doorId) {
		super(new MAMessageHead(ID));
		mIsGettingAll = false;
		List<Integer> doorIds = new ArrayList<>();
		for (int id : doorId) {
			doorIds.add(id);
		}
		mDoorMap = new HashMap<>();
		mDoorMap.put(serverId, doorIds);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			// Example layouts: all doors gives int 1, int 0; ("S1", 3, 7) gives int 0, int 1,
			// server id, int 2, int 3, int 7.
			if (mIsGettingAll) {
				buffer.putInt(1); //is all
				buffer.putInt(0); //size of map
			} else {
				buffer.putInt(0);
				buffer.putInt(mDoorMap.size());
				for (Map.Entry<String, List<Integer>> en : mDoorMap.entrySet()) {
					List<Integer> doorIds = en.getValue();
					buffer.putServerId(en.getKey(), true);
					buffer.putInt(doorIds.size());
					for (Integer id : doorIds) {
						buffer.putInt(id);
					}
				}
			}
		} catch (Exception ex) {
			L.e(getClass().getSimpleName(), ex);
		}
		return buffer.toArray();
	}
}
