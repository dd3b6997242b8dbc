/*
 * Builds message 0x43, whose body is one int apply id. toBytes writes it as a single int, and
 * getValue returns it boxed under PRO_APPLY_ID.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000043 extends MessageBag {
	
	public static final int ID = 0x00000043;
	/** data type: int{-1} */
	public static final int PRO_APPLY_ID = 0x00000001;
	
	private int mApplyId;
	
	/**
	 * Sets only the head, so mApplyId keeps Java's default of 0 and toBytes then writes 0.
	 */
	public MAMsg0x00000043(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x00000043(int applyId) {
		super(new MAMessageHead(ID));
		mApplyId = applyId;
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
			buffer.putInt(mApplyId);
		} catch (Exception e) {
			// On an exception the error is logged and the buffer is still returned as it stands,
			// which may be empty.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_APPLY_ID:
				return (E) (Integer) mApplyId;

			default:
				break;
		}
		// Any key other than PRO_APPLY_ID gives null.
		return null;
	}
	
}
