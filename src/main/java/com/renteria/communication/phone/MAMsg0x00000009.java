/*
 * Phone message with ID 9 that carries door IDs grouped by server ID plus a phone number. It is
 * built from one server ID and a varargs list of door IDs. toBytes writes the same grouped layout
 * as the ID 7 message, then appends the phone number string.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAMsg0x00000009 extends MessageBag {
    public final static int ID = 0x00000009;

    /** Map<String,List<Integer>> */
    public final static int PRO_DOOR_ID_MAP = 1;

    /**
     * Holds an empty string when the varargs constructor without a phone number is used, and null
     * with the no-argument or head constructor. It is returned by getValue(-1).
     */
    private String mPhoneNo;

    private Map<String, List<Integer>> mDoorIdMap;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case -1:
                return (E) mPhoneNo;

            case PRO_DOOR_ID_MAP:
                return (E) mDoorIdMap;
        }

        return null;
    }

    public MAMsg0x00000009(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000009() {
        super(new MAMessageHead(ID));
    }
    
    /**
     * Delegates with an empty phone number.
     */
    public MAMsg0x00000009(String serverId, int... doorIds){
        this("",serverId,doorIds);
    }

    public MAMsg0x00000009(String newMasterPhoneNo, String serverId, int... doorIds) {
        super(new MAMessageHead(ID));
        this.mPhoneNo=newMasterPhoneNo;
        

        mDoorIdMap = new HashMap<String, List<Integer>>();

        // Null or empty doorIds leaves the map empty, so the body starts with count 0 and lists no
        // server. For example, ("S1", 4, 9) gives {"S1":[4,9]}.
        if (null != doorIds && 0 < doorIds.length) {
            List<Integer> doorIdList = new ArrayList<Integer>();

            for (int doorId : doorIds) {
                doorIdList.add(Integer.valueOf(doorId));
            }

            mDoorIdMap.put(serverId, doorIdList);
        }
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        byte[] bytes = null;

        try {
            // Layout: group count, then for each server its ID, list size and door IDs, then the
            // phone number last. With a null map (no-argument or head constructor) this line
            // throws, the error is logged, and null is returned.
            buffer.putInt(mDoorIdMap.size());

            for (Map.Entry<String, List<Integer>> entry : mDoorIdMap.entrySet()) {
                List<Integer> value = entry.getValue();
                buffer.putServerId(entry.getKey(), true);
                buffer.putInt(value.size());

                for (Integer buildId : value) {
                    buffer.putInt(buildId);
                }
            }
            buffer.putString(mPhoneNo);
            bytes = buffer.toArray();
        } catch(Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return bytes;
    }

}
