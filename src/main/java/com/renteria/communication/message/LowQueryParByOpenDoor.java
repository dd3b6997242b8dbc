/*
 * Open-door record query that adds a building id and a query time to the base server id. Its bytes
 * are two sections, each preceded by an int length that counts its own 4 bytes. The first section
 * holds the base class bytes; the second holds a version, the building id and the time as a
 * string. fill hands the first section to the base fill in a separate buffer and parses the second
 * only when bytes remain.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class LowQueryParByOpenDoor extends LowQueryPar {

	private static final int VERSION = 1;
	private Date mQueryTime;
	private int mBuildId;

	@Override
	public int getType() {
		return TYPE_OPEN_DOOR_RECORD;
	}

	public Date getQueryTime() {
		return mQueryTime;
	}

	public void setQueryTime(Date queryTime) {
		this.mQueryTime = queryTime;
	}

	public int getBuildId() {
		return mBuildId;
	}

	public void setBuildId(int buildId) {
		this.mBuildId = buildId;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			// each part is prefixed with its length, which includes the 4-byte length field
			int length = buffer.getInt() - 4;
			// The length is checked before the array is allocated, so a prefix under 4 or one
			// longer than the remaining bytes is rejected.
			checkPartLength(length, buffer);
			byte[] bytes = new byte[length];
			buffer.get(bytes);
			// A separate buffer limits the base parser to exactly its own section, so it cannot
			// read into the second one.
			super.fill(SerializeHelper.createBuffer(bytes));
			// The second section is optional. When the first one ends the buffer, building id and
			// query time keep their current values.
			if (buffer.remaining() != 0) {
				length = buffer.getInt() - 4;
				checkPartLength(length, buffer);
				bytes = new byte[length];
				buffer.get(bytes);
				ByteBuffer tBuffer = SerializeHelper.createBuffer(bytes);
				tBuffer.getInt(); // version
				mBuildId = tBuffer.getInt();
				mQueryTime = SerializeHelper.parseStringDate(tBuffer);
			}
		} catch (Exception e) {
			buffer.position(index);
			ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			exception.setStackTrace(e.getStackTrace());
			exception.initCause(e.getCause());

			throw exception;
		}
	}

	/**
	 * For example, a prefix of 24 gives a length of 20, which passes only if at least 20 bytes
	 * remain.
	 */
	private static void checkPartLength(int length, ByteBuffer buffer) {
		if (length < 0 || length > buffer.remaining()) {
			throw new IllegalArgumentException("Invalid part length: " + length);
		}
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize bufferSerialize = new ByteSerialize();
		try {
			ByteSerialize tBufferSerialize = new ByteSerialize();
			tBufferSerialize.putInt(VERSION);
			tBufferSerialize.putInt(mBuildId);
			tBufferSerialize.putDateToString(mQueryTime);
			byte[] superDate = super.toBytes();
			byte[] tDate = tBufferSerialize.toArray();
			// Adds 4 so the prefix counts itself, as fill expects. A 20-byte base section is
			// written with prefix 24.
			bufferSerialize.putInt(superDate.length + 4);
			bufferSerialize.put(superDate);
			bufferSerialize.putInt(tDate.length + 4);
			bufferSerialize.put(tDate);
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
			// Null is returned on any failure instead of a partly built array.
			return null;
		}

		return bufferSerialize.toArray();
	}
}
