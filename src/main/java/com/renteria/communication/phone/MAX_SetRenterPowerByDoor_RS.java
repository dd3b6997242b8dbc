/*
 * The reply to setting door access. fill consumes nothing and toBytes returns null, so only the
 * MessageHead carries the outcome.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 消息名称: 【0x00010059】更新租客入住权限<br>
 * 消息说明：更新租客入住权限返回<br>
 */
public class MAX_SetRenterPowerByDoor_RS extends MessageBag { // RS

	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010059;

	/**
	 * 接收消息类型
	 */
	public MAX_SetRenterPowerByDoor_RS(MessageHead msgHead) {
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
