/*
 * Decodes feedback that lists online security substations and their doors into a map from server
 * id to DoorInfo list. fill reads a count, then a GUID and a DoorInfo list for each entry. The map
 * constructor copies a given map into a new HashMap whose lists are shared with the source map.
 * getValue returns the map itself for PRO_DOOR_ITEMS.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.DoorInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在线安防分站信息反馈
 * 
 */
public class MAMsg0x0000F002 extends MessageBag {

	public static final int ID = 0x0000F002;
	
	public static final int PRO_DOOR_ITEMS = 1;
	
	private Map<String, List<DoorInfo>> mDoorItems;

	@Override
	public <E> E getValue(int field) {
		switch (field) {
		case PRO_DOOR_ITEMS:
			return (E) mDoorItems;
		}
		return null;
	}

	public MAMsg0x0000F002(MessageHead msgHead) {
		super(msgHead);
	}
	
	public MAMsg0x0000F002(Map<String, List<DoorInfo>> doorItems) {
		super(new MAMessageHead(ID));
		mDoorItems = new HashMap<String, List<DoorInfo>>();
		mDoorItems.putAll(doorItems);
	}

	@Override
	public void fill(ByteBuffer buffer) throws ParseException {
		int position = buffer.position();
		try {
			mDoorItems = new HashMap<String, List<DoorInfo>>();
			// A count of zero or less skips the loop and leaves an empty map.
			int count = buffer.getInt();
			for(int i=0; i<count; i++){
				String serverId = SerializeHelper.parseGuid(buffer, true);
				List<DoorInfo> infos = SerializeHelper.parseIMsgSerializes(buffer, DoorInfo.class);
				// Repeated server ids are merged. For example, entries A (2 doors), B (1) and A
				// (3) give A with 5 doors and B with 1, with the later doors appended to the first
				// list read for A.
				if(mDoorItems.containsKey(serverId)){
					mDoorItems.get(serverId).addAll(infos);
				} else{
					mDoorItems.put(serverId, infos);
				}
			}
		} catch(Exception ex){
			// On failure the buffer is rewound to where fill began, and the map holds only the
			// entries decoded so far.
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
