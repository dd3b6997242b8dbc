/*
 * Decodes a door-open report for an entrance. fill reads a server GUID, then a door id int and a
 * door state int, and getValue returns them boxed by PRO_ constant. toBytes returns null, so the
 * message carries content only after fill.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 接收出入口开门报告
 * 
 */
public class MAMsg0x0000F001 extends MessageBag {

	public static final int ID = 0xF001;
	
	public static final int PRO_SERVER_ID = 1;
	
	public static final int PRO_DOOR_ID = 2;
	
	public static final int PRO_DOOR_STATE = 3;

	private String mServerId;
	
	private int mDoorId;
	
	private int mDoorState;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_SERVER_ID:
			return (E) mServerId;
		case PRO_DOOR_ID:
			return (E) (Integer)mDoorId;
		case PRO_DOOR_STATE:
			return (E) (Integer)mDoorState;
		}
		return null;
	}

	public MAMsg0x0000F001(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x0000F001() {
		super(new MAMessageHead(ID));
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		// The start position is saved so that a failed read rewinds the buffer; fields assigned
		// before the failure keep their new values.
		int position = buffer.position();
		try {
			mServerId = SerializeHelper.parseGuid(buffer, true);
			mDoorId = buffer.getInt();
			mDoorState = buffer.getInt();
		} catch(Exception ex){
			buffer.position(position);
			// The failure is rethrown as a ParseException that carries ex's stack trace and ex's
			// own cause; its offset argument comes from SystemMethod.getLineNumber(ex).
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
