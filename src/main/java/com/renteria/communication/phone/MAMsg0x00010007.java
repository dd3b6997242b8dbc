/*
 * Decodes the MAGW push of door states into a flat list of DoorStateInfo entries. The body is an
 * int server count. Each server then has a GUID string, an int door count and that many pairs of
 * id and state ints. Every pair becomes one entry tagged with its server's GUID, and
 * getValue(PRO_DOOR_STATE_MAP) returns the list.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.DoorStateInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * MAGW通知手机门禁状态
 * 
 *
 */
public class MAMsg0x00010007 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010007;
	
	/**
	 * 属性：门禁状态条目
	 */
	public static final int PRO_DOOR_STATE_MAP = 0x0001;
	/**
	 * 属性：门禁状态条目
	 */
	private List<DoorStateInfo> mDoorStateMap;
	
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010007(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		int position = pdu.position();
		try {
			int count;
			// A new list is made on each fill, so entries from an earlier message never mix in.
			mDoorStateMap = new ArrayList<DoorStateInfo>();
			count = pdu.getInt();
			// A zero or negative count skips the loop and leaves an empty list.
			for(int i = 0; i < count; i++) {
				String serverCode = SerializeHelper.parseGuid(pdu, true);
				int num = pdu.getInt();
				// Example: count 1, GUID "S", num 2 and pairs (5,1) and (7,0) give two entries,
				// ("S",5,1) and ("S",7,0). Each door uses 8 bytes after its server's header.
				for (int j = 0; j < num; j++) {
					int id = pdu.getInt();
					int state = pdu.getInt();
					mDoorStateMap.add(new DoorStateInfo(serverCode, id, state));
				}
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
			case PRO_DOOR_STATE_MAP:
				return (E)mDoorStateMap;
		}
		return null;
	}

}
