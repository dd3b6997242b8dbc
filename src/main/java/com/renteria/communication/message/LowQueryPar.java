/*
 * Base for query parameter messages. Subclasses report their query kind through getType, while
 * this class serializes the shared part: a version int and the server id as a GUID.
 * LowQueryParByOpenDoor embeds these bytes as the first section of its own length-prefixed layout.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public abstract class LowQueryPar implements ISerialize {
	/**
	 * The value getType returns in LowQueryParByOpenDoor.
	 */
	public static final int TYPE_OPEN_DOOR_RECORD = 1;
	private static final int VERSION = 1;
	private String mServerId;

	public String getServerId() {
		return mServerId;
	}

	public LowQueryPar setServerId(String serverId) {
		this.mServerId = serverId;
		return this;
	}

	/**
	 * Identifies the query kind. It is not among the bytes this class writes.
	 */
	public abstract int getType();

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int index = buffer.position();
		try {
			buffer.getInt(); // version
			mServerId = SerializeHelper.parseGuid(buffer, true);
		} catch (Exception e) {
			buffer.position(index);
			ParseException exception = new ParseException(e
					.getMessage(), SystemMethod
					.getLineNumber(e));
			exception.setStackTrace(e.getStackTrace());
			exception.initCause(e.getCause());

			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = null;
		ByteSerialize bufferSerialize = new ByteSerialize();
		try {
			bufferSerialize.putInt(VERSION);
			bufferSerialize.putServerId(mServerId, true);
			bytes = bufferSerialize.toArray();
		} catch (Exception e) {
			L.e(this.getClass().getSimpleName(), e);
		}

		// Null after a logged failure. A subclass that embeds these bytes then gets null as well.
		return bytes;
	}
}
