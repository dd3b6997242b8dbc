/*
 * Holds a server id, door id and state for one door. getKey combines the server and door ids
 * through DoorKey.toBase64 into a single string key.
 */
package com.renteria.communication.message;

import com.renteria.unit.DoorKey;

public class DoorStateInfo {
    
    public DoorStateInfo(String serverId, int doorId, final int state) {
        mServerId = serverId;
        mDoorId = doorId;
        mState = state;
    }
    
    private String mServerId;
    public String getServerId() {
        return mServerId;
    }
    public void setServerId(final String value) {
        mServerId = value;
    }
    
    private int mDoorId = 0;
    public int getDoorId() {
        return mDoorId;
    }
    public void setDoorId(final int value) {
        mDoorId = value;
    }
    
    private int mState = 0;
    public int getState() {
        return mState;
    }
    /**
     * The state is stored as given, and no flag values are checked here.
     */
    public void setState(final int value) {
        mState = value;
    }

    public String getKey() {
        return DoorKey.toBase64(mServerId, mDoorId);
    }
    
}
