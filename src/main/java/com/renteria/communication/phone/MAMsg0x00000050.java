/*
 * Builds message 0x50, whose body is only the server id. toBytes writes it through putServerId,
 * and getValue returns it under PRO_SERVER_ID.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000050 extends MessageBag {
	
	public static final int ID = 0x00000050;
	/** data type: String{""} */
	public static final int PRO_SERVER_ID = 0x00000001;
	
	
	private String mServerId;
	
	public MAMsg0x00000050(String serverId) {
		super(new MAMessageHead(ID));
		mServerId = serverId;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int startPosition = buffer.position();
		startPosition = startPosition + 0;
	}
	
	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		try {
			// The server id is the whole body; no count or other field follows it.
			buffer.putServerId(mServerId, true);
		} catch (Exception e) {
			// If the write fails, the error is logged and the buffer is returned as it stands,
			// possibly empty.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_SERVER_ID:
				return (E) (String) mServerId;

			default:
				break;
		}
		// Any key other than PRO_SERVER_ID yields null.
		return null;
	}
	
}
