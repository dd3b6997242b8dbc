/*
 * Decodes the reply that lists doors. fill parses the whole body as a list of DoorInfo through
 * SerializeHelper.parseIMsgSerializes. getValue returns that list under PRO_DOOR_LIST, or null
 * before fill or for other keys. toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.DoorInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

/**
 * 消息名称: 【0x0001005A】查询租客入住权限<br>
 * 消息说明：查询租户入住权限返回<br>
 */
public class MAX_QueryRenterPowerByDoor_RS extends MessageBag { // RS

	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001005A;

	public static final int PRO_DOOR_LIST = 0x01; // 门禁列表
	
	/**
	 * Assigned only after parsing returns, so a failed fill leaves the previous value in place.
	 */
	private List<DoorInfo> mDoorList;

	/**
	 * 接收消息类型
	 */
	public MAX_QueryRenterPowerByDoor_RS(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <E> E getValue(int pro) {
		E e = null;
		switch (pro) {
			case PRO_DOOR_LIST:
				e = (E) mDoorList;
				break;
			default:
				break;
		}
		return e;
	}

	@Override
	public void fill(ByteBuffer bb) throws ParseException {
		int index = bb.position();
		try {
			mDoorList = SerializeHelper.parseIMsgSerializes(bb, DoorInfo.class);
		} catch (Exception e) {
			((Buffer) bb).position(index);
			// The buffer has been rewound to its position on entry, and the cause is reported as a
			// ParseException carrying the original stack trace.
			ParseException pExp = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			pExp.setStackTrace(e.getStackTrace());
			pExp.initCause(e.getCause());
			throw pExp;
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
