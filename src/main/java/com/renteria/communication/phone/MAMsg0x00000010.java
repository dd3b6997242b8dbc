/*
 * Holds only a phone number, which is read through getValue with key -1; toBytes returns null, so
 * this message has no payload of its own.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000010 extends MessageBag {
	
	public static final int ID = 0x10;
	
	@Override
	public <E> E getValue(int pro) {
		Object o = null;
		switch (pro) {
		// No named constant exists for -1; MAMsg0x00000012 uses the same key for its phone number.
		case -1:
			o = mPhoneNo;
			break;
		default:
			break;
		}
		return (E) o;
	}
	
	private String mPhoneNo;
	
	public MAMsg0x00000010(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x00000010(String phone) {
		super(new MAMessageHead(ID));
		mPhoneNo = phone;
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int pos = buffer.position();
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
