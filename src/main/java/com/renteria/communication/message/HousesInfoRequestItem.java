/*
 * Holds the parameters of a paged request for houses in one area of one server, and converts them
 * to and from bytes. toBytes writes a version int, the server id as a GUID, then the area id, the
 * next-before houses id and the houses count as ints. fill reads the same fields back in that
 * order, so the two methods must change together.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class HousesInfoRequestItem implements ISerialize {
	private static final int VERSION = 1;
	private String mServerId;
	/**
	 * -1 marks an area, paging id or count that was never set. These defaults are serialized as
	 * they are if no setter is called.
	 */
	private int mAreaId = -1;
	private int mNextBeforeHousesId = -1;
	private int mHousesCount = -1;

	public String getServerId() {
		return mServerId;
	}
	/**
	 * Each setter returns this, so a request can be built in one chained expression.
	 */
	public HousesInfoRequestItem setServerId(String serverId) {
		this.mServerId = serverId;
		return this;
	}

	public int getAreaId() {
		return mAreaId;
	}
	public HousesInfoRequestItem setAreaId(int areaId) {
		this.mAreaId = areaId;
		return this;
	}

	public int getNextBeforeHousesId() {
		return mNextBeforeHousesId;
	}
	public HousesInfoRequestItem setNextBeforeHousesId(int nextBeforeHousesId) {
		this.mNextBeforeHousesId = nextBeforeHousesId;
		return this;
	}

	public int getHousesCount() {
		return mHousesCount;
	}
	public HousesInfoRequestItem setHousesCount(int housesCount) {
		this.mHousesCount = housesCount;
		return this;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			// The version is read and discarded, so every input is parsed with the layout below.
			buffer.getInt(); // version
			mServerId = SerializeHelper.parseGuid(buffer, true);
			mAreaId = buffer.getInt();
			mNextBeforeHousesId = buffer.getInt();
			mHousesCount = buffer.getInt();
		}
		catch (Exception e) {
			// Rewinding to the start position leaves the buffer as it was before the call, so the
			// caller can retry or skip this item.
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
			bufferSerialize.putInt(mNextBeforeHousesId);
			bufferSerialize.putInt(mHousesCount);
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
		}
		return bufferSerialize.toArray();
	}
}
