/*
 * Models one door as a DoorKey (server id plus door id) with a build id, a name and full name, a
 * collect flag, a bitmask state and two open counters. An instance is filled from a DoorInfo
 * message, from a Base64 string or by clone(), and toBase64() writes the fields in the same order
 * the string constructor reads them. The name, full name, collect and state setters notify the
 * inherited property listener only when the value changes, and setState notifies the state
 * listener first. SortComparator puts collected doors first, then orders by name and then full
 * name.
 */
package com.renteria.unit;

import com.expand.util.DataUtilty;
import com.renteria.communication.message.DoorInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Comparator;

/**
 * Equality and hashing come from DoorKey, so two items with the same server id and door id match
 * even if their names or state differ.
 */
public class DoorItem extends DoorKey implements Cloneable {
    private int     mBuildId;
    private String  mName;
    private String  mFullName;
    /**
     * New items count as collected unless a DoorInfo or decoded string says otherwise; the
     * DoorInfo constructor never sets this field, so it stays true there.
     */
    private boolean mIsCollect = true;
    /**
     * Bitmask read by isOpen (bit 0x01) and isOnline (bit 0x04).
     */
    private int     mState = 0;

    private int mOpenCountTotal;
    private int mOpenCountRest;     // 剩余开门次数

    public DoorItem() { }
    public DoorItem(DoorInfo door) {
        super(door.getServerId(), door.getDoorId());
        mBuildId         = door.getBuildId();
        mName            = door.getDoorName();
        mFullName        = door.getDoorPath();
        mOpenCountTotal  = door.getOpenCountTotal();
        mOpenCountRest   = door.getOpenCountRest();
    }

    public int getBuildId() { return mBuildId; }
    /**
     * Returns the DoorKey type and fires no listener, so chaining a DoorItem-only setter after it
     * needs a cast.
     */
    public DoorKey setBuildId(int buildId) { mBuildId = buildId; return this; }
    public String getName() { return mName; }
    public DoorItem setName(String name) {
        if (mName != name) {
            mName = name;
            if (mListener != null) mListener.onPropertyChanged("Name", mName);
        }
        return this;
    }
    public String getFullName() { return mFullName; }
    public DoorItem setFullName(String fullName) {
        if (mFullName != fullName) {
            mFullName = fullName;
            if (mListener != null) mListener.onPropertyChanged("FullName", mFullName);
        }
        return this;
    }

    public int getOpenCountTotal() { return mOpenCountTotal; }
    public void setOpenCountTotal(int openCountTotal) { this.mOpenCountTotal = openCountTotal; }
    public int getOpenCountRest() { return mOpenCountRest; }
    public void setOpenCountRest(int openCountRest) { this.mOpenCountRest = openCountRest; }

    public boolean isCollect() { return mIsCollect; }
    public DoorItem setCollect(boolean isCollect) {
        if (mIsCollect != isCollect) {
            mIsCollect = isCollect;
            if (mListener != null) mListener.onPropertyChanged("IsCollect", mIsCollect);
        }
        return this;
    }
    public int getState() { return mState; }
    public DoorItem setState(int state) {
        if (mState != state) {
            mState = state;
            if (mOnStateChgListener != null) mOnStateChgListener.onChanged(this);
            if (mListener != null) mListener.onPropertyChanged("State", mState);
        }
        return this;
    }
    /**
     * For example, a state of 5 (0x04 | 0x01) reports both online and open, while 4 reports online
     * but closed.
     */
    public boolean isOnline() { return (mState & 0x04) == 0x04; }
    public boolean isOpen() { return (mState & 0x01) == 0x01; }
    private OnStateChangedListener mOnStateChgListener;
    public void setOnStateChangedListener(OnStateChangedListener listener) { mOnStateChgListener = listener; }

    /**
     * Decodes the layout toBase64 writes: a server GUID, door id, build id, name, full name, state
     * int and one collect byte, then optionally the total and remaining open counts.
     */
    public DoorItem(String val) throws ParseException {
        this();
        ByteBuffer buffer = SerializeHelper.parseBase64(val);
        String serverId = SerializeHelper.parseGuid(buffer, true);
        int    doorId   = buffer.getInt();
        int    buildId  = buffer.getInt();
        String name     = SerializeHelper.parseString(buffer);
        String fullName = SerializeHelper.parseString(buffer);
        int    state    = buffer.getInt();
        byte   isCollet = buffer.get();

        // Strings without the trailing counts still parse, and the counts then stay 0.
        if (buffer.remaining() > 0) {
            mOpenCountTotal  = buffer.getInt();
            mOpenCountRest   = buffer.getInt();
        }

        // setServerId refreshes the key with id 0, and setId refreshes it again only if doorId is
        // not 0, so the key ends up matching in both cases; all other fields are set directly, so
        // no listener fires during decoding.
        setServerId(serverId);
        setId(doorId);
        mBuildId = buildId;
        mName = name;
        mFullName = fullName;
        mState = state;
        mIsCollect = (isCollet != 0);
    }

    /**
     * Builds a fresh instance instead of calling super.clone(), so neither listener is copied, and
     * the setters rebuild the copy's Base64 key.
     */
    @Override
    public Object clone() {
        DoorItem door = new DoorItem();
        door.setServerId(getServerId());
        door.setId(getId());
        door.mBuildId           = mBuildId;
        door.mName              = mName;
        door.mFullName          = mFullName;
        door.mState             = mState;
        door.mIsCollect         = mIsCollect;
        door.mOpenCountTotal    = mOpenCountTotal;
        door.mOpenCountRest     = mOpenCountRest;

        return door;
    }

    /**
     * DoorKey.toBase64 writes the server GUID and door id, then build id, name, full name and this
     * tail of state, a one-byte collect flag and both open counts, in the order the string
     * constructor reads them back.
     */
    public String toBase64() {
        byte isCollect = (byte) (mIsCollect? 1: 0);

        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(mState);
            buffer.put(new byte[]{isCollect});

            buffer.putInt(mOpenCountTotal);
            buffer.putInt(mOpenCountRest);
        } catch (Exception e) { }

        return DoorKey.toBase64(getServerId(), getId(), DataUtilty.intToBytes(mBuildId),
                SerializeHelper.makeString(mName),
                SerializeHelper.makeString(mFullName),
                buffer.toArray());
    }

    @Override
    public String toString() { return String.format("%s/%s", getFullName(), getName()); }

    /**
     * Example: a collected door sorts before an uncollected one whatever the names; two collected
     * doors named "A" sort by full name.
     */
    public static class SortComparator implements Comparator<DoorItem> {
        @Override
        public int compare(DoorItem lhs, DoorItem rhs) {
            int iCompare;

            boolean isLHScollect = lhs.isCollect();
            boolean isRHScollect = rhs.isCollect();
            if (isLHScollect != isRHScollect) {
                iCompare = isLHScollect ? -1: 1;
            } else {
                iCompare = lhs.getName().compareTo(rhs.getName());
                if (0 == iCompare) iCompare = lhs.getFullName().compareTo(rhs.getFullName());
            }

            return iCompare;
        }
    }

    /**
     * Called from setState before the property listener, and only when the state value actually
     * changes.
     */
    public static interface OnStateChangedListener {
        public void onChanged(DoorItem door);
    }
}
