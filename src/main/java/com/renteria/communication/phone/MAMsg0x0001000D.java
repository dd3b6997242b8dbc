/*
 * Stands for the reply to the attendance ID notice, which carries no body fields: fill consumes
 * nothing from the buffer and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * MAGW通知参与考勤ID应答
 * 
 *
 */
public class MAMsg0x0001000D extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001000D;

	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x0001000D(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		// This only reads the position; the buffer is left unmoved.
		pdu.position();
	}
	@Override
	public byte[] toBytes() {
		return null;
	}

}
