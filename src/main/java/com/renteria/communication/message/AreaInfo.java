/*
 * Describes one area record with names, address text, floor count, contact details and inherited
 * GPS coordinates, and serializes it in a versioned layout. toBytes always writes version 3 with
 * every field. fill accepts versions 1 to 3: it reads the GPS block and scope detail only from
 * version 2 on, and the contact fields only from version 3 on. The server id and the two boolean
 * flags are not part of the layout; AreaInfoResponseItem stamps the server id on after parsing.
 * SortComparator orders areas by name and then by id.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Comparator;

public class AreaInfo extends GpsLocation implements ISerialize {
    /**
     * Written as the first int by toBytes, and fill gates fields on it. Raising it requires fill
     * to gain a matching branch for any new trailing fields.
     */
    private static final int VERSION = 3;

    private String mServerId;
    private int mId;
    private String mName;
    private String mDescribe;
    private String mPath;
    private String mAddressScope;
    private String mNeighbourhood;
    private int mFloorCount;
    private String mAddScopeDetail;
    private String mInChargerName;
    private String mInChargerPhoneNo;

    private boolean mIsManage;
    private boolean mIsBindedToDevice;

    public String getServerId() {
        return mServerId;
    }

    public AreaInfo setServerId(String value) {
        mServerId = value;

        return this;
    }

    public int getId() {
        return mId;
    }

    public AreaInfo setId(int value) {
        mId = value;

        return this;
    }

    public String getName() {
        return mName;
    }

    public AreaInfo setName(String value) {
        mName = value;

        return this;
    }

    public String getDescribe() {
        return mDescribe;
    }

    public AreaInfo setDescribe(String value) {
        mDescribe = value;

        return this;
    }

    public String getPath() {
        return mPath;
    }

    public AreaInfo setPath(String value) {
        mPath = value;

        return this;
    }

    public String getAddressScope() {
        return mAddressScope;
    }

    public AreaInfo setAddressScope(String value) {
        mAddressScope = value;

        return this;
    }

    public String getAddScopeDetail() {
        return mAddScopeDetail;
    }

    public AreaInfo setAddScopeDetail(String value) {
        mAddScopeDetail = value;

        return this;
    }

    public String getNeighbourhood() {
        return mNeighbourhood;
    }

    public AreaInfo setNeighbourhood(String value) {
        mNeighbourhood = value;

        return this;
    }

    public int getFloorCount() {
        return mFloorCount;
    }

    public AreaInfo setFloorCount(int value) {
        mFloorCount = value;

        return this;
    }

    public String getInChargerName() {
        return mInChargerName;
    }

    public AreaInfo setInChargerName(String value) {
        mInChargerName = value;

        return this;
    }

    public String getInChargerPhoneNo() {
        return mInChargerPhoneNo;
    }

    public AreaInfo setInChargerPhoneNo(String value) {
        mInChargerPhoneNo = value;

        return this;
    }

    public boolean isManage() {
        return mIsManage;
    }

    public AreaInfo setManage(boolean value) {
        mIsManage = value;

        return this;
    }

    public boolean isBindedToDevice() {
        return mIsBindedToDevice;
    }

    public AreaInfo setBindedToDevice(boolean value) {
        mIsBindedToDevice = value;

        return this;
    }

    /**
     * Returns false without reading fields when serverId is null or areaId is zero or negative, so
     * isSame(null, 5) and isSame("a", 0) are both false. Otherwise mServerId must be non-null, and
     * both the server id and the id must match.
     */
    public boolean isSame(String serverId, int areaId) {
        boolean same = false;

        if (serverId != null && areaId > 0) {
            same = mServerId.equals(serverId) && mId == areaId;
        }

        return same;
    }

    @Override
    public void fill(ByteBuffer buf) throws ParseException {
        // On any failure the buffer is rewound to this position. The error is rethrown as a
        // ParseException whose offset comes from SystemMethod.getLineNumber and whose stack trace
        // is copied from the original exception.
        int position = buf.position();

        try {
            int version = buf.getInt();
            mId = buf.getInt();
            mName = SerializeHelper.parseString(buf);
            mDescribe = SerializeHelper.parseString(buf);
            mPath = SerializeHelper.parseString(buf);
            mAddressScope = SerializeHelper.parseString(buf);
            mNeighbourhood = SerializeHelper.parseString(buf);
            mFloorCount = buf.getInt();

            // Fields absent from older versions are left as they were. A version 1 record read
            // into a fresh object keeps zero GPS values and a null scope detail.
            if (version >= 2) {
                setGpsX(buf.getDouble());
                setGpsY(buf.getDouble());
                setGpsZ(buf.getDouble());
                setGpsType(buf.getInt());
                mAddScopeDetail = SerializeHelper.parseString(buf);
            }

            if (version >= 3) {
                mInChargerName = SerializeHelper.parseString(buf);
                mInChargerPhoneNo = SerializeHelper.parseString(buf);
            }
        } catch (Exception e) {
            ((Buffer) buf).position(position);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        byte[] bytes = null;

        ByteSerialize buf = new ByteSerialize();

        try {
            // The layout has no field tags, so this write order must match the read order in fill
            // exactly. The GPS values come from the getters inherited from GpsLocation.
            buf.putInt(VERSION);
            buf.putInt(mId);
            buf.putString(mName);
            buf.putString(mDescribe);
            buf.putString(mPath);
            buf.putString(mAddressScope);
            buf.putString(mNeighbourhood);
            buf.putInt(mFloorCount);
            buf.putDouble(getGpsX());
            buf.putDouble(getGpsY());
            buf.putDouble(getGpsZ());
            buf.putInt(getGpsType());
            buf.putString(mAddScopeDetail);
            buf.putString(mInChargerName);
            buf.putString(mInChargerPhoneNo);

            bytes = buf.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return bytes;
    }

    /**
     * Orders by name using the case-sensitive String.compareTo and breaks ties by ascending id.
     * For two areas named "B" with ids 3 and 7, the result is -1. Both names must be non-null.
     */
    public static class SortComparator implements Comparator<AreaInfo> {

        @Override
        public int compare(AreaInfo lhs, AreaInfo rhs) {
            int value = lhs.getName().compareTo(rhs.getName());
            if (value == 0) {
                if (lhs.getId() < rhs.getId()) {
                    value = -1;
                } else if (lhs.getId() == rhs.getId()) {
                    value = 0;
                } else {
                    value = 1;
                }
            }

            return value;
        }
    }
}
