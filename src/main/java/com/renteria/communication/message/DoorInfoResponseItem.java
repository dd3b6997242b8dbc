/*
 * Parses and writes a server's reply listing its doors grouped by building. The layout is a
 * version int, the server id, the total door count and a building count. Each building then
 * follows as its id and a DoorInfo list, and from version 2 a trailing string ends the payload.
 * While parsing, fill stamps each door with the server and building ids, which DoorInfo's own
 * bytes lack, and passes a non-empty trailing string to LowServiceHelper.putContractors for that
 * server.
 */
package com.renteria.communication.message;

import android.text.TextUtils;
import android.util.SparseArray;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;
import com.renteria.unit.LowServiceHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class DoorInfoResponseItem implements ISerialize {
    
    private final static String TAG = DoorInfoResponseItem.class.getSimpleName();
    
    private static final int VERSION = 2;
    
    private String mServerId;
    public String getServerId() {
        return mServerId;
    }
    public void setServerId(String value) {
        mServerId = value;
    }
    
    private int mTotalDoorCount = 0;
    public int getTotalDoorCount() {
        return mTotalDoorCount;
    }
    public void setTotalDoorCount(final int value) {
        mTotalDoorCount = value;
    }
    
    /**
     * Keyed by building id. A repeated id in the payload replaces the earlier list.
     */
    private SparseArray<List<DoorInfo>> mDoorInfoList = new SparseArray<>(); // <BuildId, List<DoorInfo>>
    public SparseArray<List<DoorInfo>> getDoorInfoList() {
        return mDoorInfoList;
    }

    /**
     * Reset by fill. A version 1 payload carries no value, so it is cleared there.
     */
    private String lowServiceExp;

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {
            int version = buffer.getInt();
            mServerId = SerializeHelper.parseGuid(buffer, true);
            mTotalDoorCount = buffer.getInt();
            // A new map replaces the old one before reading. If reading fails part-way, the map
            // holds only the buildings read so far, even though the buffer position is rewound.
            mDoorInfoList = new SparseArray<>();
            int buildCount = buffer.getInt();
            for (int i = 0; i < buildCount; i++) {
                int buildId = buffer.getInt();
                List<DoorInfo> doorInfos = SerializeHelper.parseIMsgSerializes(buffer, DoorInfo.class);
                for (DoorInfo doorInfo : doorInfos) {
                    // Doors carry no server or building id in their own bytes, so both are copied
                    // here from the enclosing values.
                    doorInfo.setServerId(mServerId);
                    doorInfo.setBuildId(buildId);
                }
                mDoorInfoList.put(buildId, doorInfos);
            }

            // Version 1 payloads end after the building lists.
            if (version >= 2) {
                lowServiceExp = SerializeHelper.parseString(buffer);
            } else {
                lowServiceExp = null;
            }
            if (!TextUtils.isEmpty(lowServiceExp)) {
                // Parsing has a side effect here: every fill that reads a non-empty string
                // registers it for this server id.
                LowServiceHelper.putContractors(mServerId, lowServiceExp);
            }
        } catch (Exception ex) {
            ((Buffer) buffer).position(pos);
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
    }
    
    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);
            buffer.putServerId(mServerId, true);
            buffer.putInt(mTotalDoorCount);
            // A null or empty map is written as a building count of 0, which fill reads back as an
            // empty map.
            if (mDoorInfoList != null && mDoorInfoList.size() > 0) {
                buffer.putInt(mDoorInfoList.size());
                for (int i = 0; i < mDoorInfoList.size(); i++) {
                    // keyAt visits building ids in ascending order, so the output order does not
                    // depend on the order the lists were put in.
                    int buildId = mDoorInfoList.keyAt(i);
                    buffer.putInt(buildId);
                    buffer.put(mDoorInfoList.get(buildId));
                }
            } else {
                buffer.putInt(0);
            }

            // Always written because the version written above is 2, so fill expects the string
            // after the building lists.
            buffer.putString(lowServiceExp);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
        return buffer.toArray();
    }
    
}
