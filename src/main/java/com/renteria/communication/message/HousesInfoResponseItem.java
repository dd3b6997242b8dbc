/*
 * Carries one page of house records for an area on a server: a version int, the server GUID, the
 * area id, a count, then a list of HousesInfo entries. fill parses the list with SerializeHelper
 * and then sets every parsed entry's server id to the one read for this response. toBytes writes
 * the fields back in the same order.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class HousesInfoResponseItem implements ISerialize {
	private static final int VERSION = 1;
	private String mServerId;
	private int mAreaId = -1;
	/**
	 * This count is read and written right after the area id, and is exposed through getAreaCount
	 * and setAreaCount.
	 */
	private int mHouseseCount;
	private List<HousesInfo> mHousesInfoList = new ArrayList<HousesInfo>();

	public String getServerId() {
		return mServerId;
	}
	public HousesInfoResponseItem setServerId(String serverId) {
		this.mServerId = serverId;
		return this;
	}

	public int getAreaId() {
		return mAreaId;
	}
	public HousesInfoResponseItem setAreaId(int areaId) {
		this.mAreaId = areaId;
		return this;
	}

	public int getAreaCount() {
		return mHouseseCount;
	}
	public HousesInfoResponseItem setAreaCount(int areaCount) {
		this.mHouseseCount = areaCount;
		return this;
	}

	/**
	 * Returns the held list itself, so entries a caller adds are written by toBytes. fill replaces
	 * this list with a newly parsed one.
	 */
	public List<HousesInfo> getHousesInfoList() {
		return mHousesInfoList;
	}


	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			buffer.getInt(); // version
			mServerId = SerializeHelper.parseGuid(buffer, true);
			mAreaId = buffer.getInt();
			mHouseseCount = buffer.getInt();
			mHousesInfoList = SerializeHelper.parseIMsgSerializes(buffer, HousesInfo.class);
			// Each parsed entry receives the server id read above. An empty list leaves nothing to
			// update.
			for (HousesInfo housesInfo : mHousesInfoList) {
				housesInfo.setServerId(mServerId);
			}
		}
		catch (Exception e) {
			buffer.position(index);
			ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			exception.setStackTrace(e.getStackTrace());
			exception.initCause(e.getCause());
			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize bufferSerialize = new ByteSerialize();
		try {
			bufferSerialize.putInt(VERSION);
			bufferSerialize.putServerId(mServerId, true);
			bufferSerialize.putInt(mAreaId);
			bufferSerialize.putInt(mHouseseCount);
			bufferSerialize.put(mHousesInfoList);
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
			// A serialization failure is logged and then rethrown unchecked, so callers never get
			// a partial array from this class.
			throw new RuntimeException(e);
		}
		return bufferSerialize.toArray();
	}
}
