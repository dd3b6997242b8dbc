/*
 * A check-out reply with no body: fill consumes none of the buffer and toBytes returns null, so
 * any result sits in the MessageHead alone.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x00010060】退房退租业务<br>
 * 消息说明：退房退租返回<br>
 */
public class MAX_CheckOut_RS extends MessageBag { // RS

	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010060;

	/**
	 * 接收消息类型
	 */
	public MAX_CheckOut_RS(MessageHead msgHead) {
		super(msgHead);
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException {
		bb.position();
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
