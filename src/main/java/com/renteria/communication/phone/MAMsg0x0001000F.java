/*
 * Stands for the reply to the floor information request, which carries no body fields: fill
 * consumes nothing and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 请求楼层信息应答
 * 
 *
 */
public class MAMsg0x0001000F extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001000F;

	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x0001000F(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		// This only reads the position; the buffer does not move.
		pdu.position();
	}
	@Override
	public byte[] toBytes() {
		return null;
	}

}
