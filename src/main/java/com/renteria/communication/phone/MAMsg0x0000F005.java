/*
 * Decodes a single login-device int from a message with ID 0xF005 and returns it boxed for
 * PRO_LOGIN_DEVICE. fill tolerates a body shorter than four bytes, and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000F005 extends MessageBag {
	
	public static final int ID = 0x0000F005;
	
	public static final int PRO_LOGIN_DEVICE = 1;
	
	private int mLoginDevice;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_LOGIN_DEVICE:
			return (E) (Integer)mLoginDevice;
		}
		return null;
	}

	public MAMsg0x0000F005(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x0000F005() {
		super(new MAMessageHead(ID));
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// Example: with 2 bytes left the read is skipped, the position stays where it was and
		// getValue returns 0; with 4 or more bytes left, exactly four are consumed.
		int position = buffer.position();
		try {
			// The device int is read only when at least four bytes remain. Otherwise mLoginDevice
			// keeps its default of 0 and no exception is raised.
			if(buffer.remaining() >= 4){
				mLoginDevice = buffer.getInt();
			}
		} catch(Exception ex){
			buffer.position(position);
			ParseException exception = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
			exception.setStackTrace(ex.getStackTrace());
			exception.initCause(ex.getCause());
			throw exception;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
