/*
 * Decodes the MAGW reply with elevator floor information into lists of DoorDetailInfo grouped by
 * GUID string. The body is an int count. Each group then holds a GUID followed by a list parsed by
 * SerializeHelper.parseIMsgSerializes. getValue(PRO_DOOR_INFO_MAP) returns the map.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.DoorDetailInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MAGW应答电梯楼层信息
 * 
 *
 */
public class MAMsg0x0001000E extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x0001000E;
	
	/**
	 * 属性：电梯楼层信息条目
	 */
	public static final int PRO_DOOR_INFO_MAP = 0x0001;
	/**
	 * 属性：电梯楼层信息条目
	 */
	private Map<String, List<DoorDetailInfo>> mDoorInfoMap;
	
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x0001000E(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			int count;
			// A new map is made on each fill, so groups from an earlier message are dropped.
			mDoorInfoMap = new HashMap<String, List<DoorDetailInfo>>();
			count = pdu.getInt();
			for(int i = 0; i < count; i++) {
				// The GUID comes before its list on the wire, so the two reads must stay in this
				// order.
				String serverCode = SerializeHelper.parseGuid(pdu, true);
				List<DoorDetailInfo> list = SerializeHelper.parseIMsgSerializes(pdu, DoorDetailInfo.class);
				// A repeated GUID replaces the earlier list instead of merging with it: two groups
				// keyed "S" leave only the second list. HashMap iteration does not follow wire
				// order.
				mDoorInfoMap.put(serverCode, list);
			}
		} catch (Exception e) {
			((Buffer) pdu).position(position);
			ParseException ec = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			ec.setStackTrace(e.getStackTrace());
			ec.initCause(e.getCause());
			throw ec;
		}
	}
	@Override
	public byte[] toBytes() {
		return null;
	}
	@SuppressWarnings("unchecked")
	@Override
	public <E> E getValue(int uid) {
		switch(uid) {
			case PRO_DOOR_INFO_MAP:
				return (E)mDoorInfoMap;
		}
		return null;
	}

}
