/*
 * Builds message 0x42, which carries a list of string keys. toBytes writes a count and then each
 * key, and getValue returns the same array under PRO_KEYS.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000042 extends MessageBag {
	
	public static final int ID = 0x00000042;
	/** data type: String[]{""} */
	public static final int PRO_KEYS = 0x00000001;
	
	private String[] mKeys;
	
	public MAMsg0x00000042(String... keys) {
		super(new MAMessageHead(ID));
		// Keeps the caller's array itself rather than a copy, so later changes to that array show
		// up in toBytes and getValue.
		mKeys = keys;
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
			// A null array and an empty one (a call with no arguments) both encode as a count of 0
			// with no strings after it.
			if(mKeys == null){
				buffer.putInt(0);
			}else{
				buffer.putInt(mKeys.length);
				for (String key : mKeys) {
					buffer.putString(key);
				}
			}
		} catch (Exception e) {
			// The error is logged only, and the bytes written before the failing key are still
			// returned.
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}
	
	@Override
	public <E> E getValue(int key) {
		switch (key) {
			case PRO_KEYS:
				return (E) mKeys;

			default:
				break;
		}
		return null;
	}
	
}
