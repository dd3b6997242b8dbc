/*
 * Phone message with ID 7 that carries door IDs grouped by server ID. The map constructor copies
 * the caller's entries into its own HashMap. toBytes writes a count, followed by each server ID
 * with its length-prefixed list of door IDs.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAMsg0x00000007 extends MessageBag {
    public final static int ID = 0x00000007;

    /** Map<String,List<Integer>> */
    public final static int PRO_DOOR_ID_MAP = 1;

    /**
     * Null when built by the no-argument or head constructor; toBytes then throws inside its try,
     * logs the error and returns null.
     */
    private Map<String, List<Integer>> mDoorIdMap;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case PRO_DOOR_ID_MAP:
                return (E) mDoorIdMap;
        }

        return null;
    }

    public MAMsg0x00000007(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000007() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x00000007(Map<String, List<Integer>> doorMap) {
        super(new MAMessageHead(ID));

        mDoorIdMap = new HashMap<String, List<Integer>>();

        // Only the map is copied; the lists are shared with the caller, so later changes to them
        // show up in the body.
        mDoorIdMap.putAll(doorMap);
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = null;

        try {
            ByteSerialize buffer = new ByteSerialize();

            buffer.putInt(mDoorIdMap.size());

            // HashMap order is unspecified, so servers may appear in any order, but the count
            // prefixes still let each group be read. For example, {"S1":[3,7]} writes 1, S1, 2, 3,
            // 7.
            for (Map.Entry<String, List<Integer>> entry : mDoorIdMap.entrySet()) {
                List<Integer> value = entry.getValue();
                buffer.putServerId(entry.getKey(), true);
                buffer.putInt(value.size());

                for (Integer doorId : value) {
                    // Each Integer is unboxed here, so a null door ID throws; the exception is
                    // caught and logged, and null is returned.
                    buffer.putInt(doorId);
                }
            }

            bytes = buffer.toArray();
        } catch(Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return bytes;
    }

}
