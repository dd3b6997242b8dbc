/*
 * Wraps a BuildGpsInfo in an outgoing message with ID 0x52. The constructor stores it, getValue
 * returns it for PRO_BUILD_GPS, and toBytes serializes it as the whole body. fill leaves the
 * buffer untouched.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.BuildGpsInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 上传手机定位信息
 * 
 */
public class MAMsg0x00000052 extends MessageBag {
	
	public static final int ID = 0x00000052;
	
	public static final int PRO_BUILD_GPS = 1;
	
	private BuildGpsInfo mGpsInfo;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_BUILD_GPS:
			return (E) mGpsInfo;
		}
		return null;
	}

	public MAMsg0x00000052(BuildGpsInfo gpsInfo) {
		super(new MAMessageHead(ID));
		mGpsInfo = gpsInfo;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		buffer.position();
	}

	@Override
	public byte[] toBytes() {
		ByteSerialize buffer = new ByteSerialize();
		// A failure inside put is logged rather than thrown, and whatever bytes were written
		// before it are returned.
		try {
			buffer.put(mGpsInfo);
		} catch (Exception e) {
			L.e(getClass().getSimpleName(), e);
		}
		return buffer.toArray();
	}

}
