/*
 * Decodes the door-access reply that the MAGW sends at login into one flat list of doors. fill
 * reads a sequence of DoorInfoResponseItem records through SerializeHelper. It then walks each
 * item's SparseArray of door lists and appends every DoorInfo to a single list, which
 * getValue(PRO_DOOR_ITEMS) returns. If parsing fails, the buffer position is rewound and a
 * ParseException is thrown. toBytes returns null, so the message is only decoded here.
 */
package com.renteria.communication.phone;

import android.util.SparseArray;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.DoorInfo;
import com.renteria.communication.message.DoorInfoResponseItem;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * MAGW登录获取到门禁信息
 * 
 *
 */
public class MAMsg0x00010001 extends MessageBag{
	/**
	 * 消息ID
	 */
	public static final int ID = 0x00010001;
	
	/**
	 * 属性：门禁信息
	 */
	public static final int PRO_DOOR_ITEMS = 0x0001;
	/**
	 * 属性：门禁信息集合
	 */
	private List<DoorInfo> mDoorItems;
	
	

	/**
	 * 构造函数
	 * 
	 * @param msgHead 消息头
	 */
	public MAMsg0x00010001(MessageHead msgHead) {
		super(msgHead);
	}
	
	@Override
	public void fill(ByteBuffer pdu) throws ParseException {
		// The saved position is the rewind point for the catch block, so a failed parse leaves the
		// buffer where it started.
		int position = pdu.position();
		try {
			List<DoorInfoResponseItem> list = SerializeHelper.parseIMsgSerializes(pdu, DoorInfoResponseItem.class);
			mDoorItems = new ArrayList<DoorInfo>();
			for (DoorInfoResponseItem item : list) {
				SparseArray<List<DoorInfo>> doors = item.getDoorInfoList();
				// SparseArray is walked by index from 0 to size-1, and SparseArray keeps its keys
				// sorted ascending, so lists under lower keys come first: with keys 3 and 1, the
				// doors of key 1 are added before those of key 3.
				for (int i = 0; i < doors.size(); i++) {
					for (DoorInfo door : doors.valueAt(i)) {
						mDoorItems.add(door);
					}
				}
			}
		} catch (Exception e) {
			((Buffer) pdu).position(position);
			// The second ParseException argument is the error offset; it gets the value of
			// SystemMethod.getLineNumber(e), not a buffer offset.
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
			case PRO_DOOR_ITEMS:
				// Returns the list built by the most recent fill; it is null on an instance that
				// has not been filled.
				return (E)mDoorItems;
		}
		return null;
	}
}
