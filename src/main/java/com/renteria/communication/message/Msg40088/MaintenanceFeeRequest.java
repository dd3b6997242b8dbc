/*
 * Extends the commodity request with building, room, authorization start time and extension count
 * for one maintenance fee entry. Its toBytes puts the parent's encoding ahead of its own versioned
 * fields. PurchaseRequest writes a list of these under each buyer.
 */
package com.renteria.communication.message.Msg40088;

import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class MaintenanceFeeRequest extends CommodityRequest {
    /**
     * Kept apart from the parent's private version field, so the encoding carries two version
     * ints: the parent's first, then this one.
     */
    private int m_version = 1;

    // 楼栋ID
    private int BuildingID;
    // 楼栋名
    private  String BuildingName;
    // 房间ID
    private int RoomID;
    // 房间名
    private String RoomName;
    // 授权开始时间
    private Date AuthorBeginTime;
    // 展期数
    private int ExtensionAmount;

    public void setM_version(int m_version) {
        this.m_version = m_version;
    }

    public void setBuildingID(int buildingID) {
        BuildingID = buildingID;
    }

    public void setBuildingName(String buildingName) {
        BuildingName = buildingName;
    }

    public void setRoomID(int roomID) {
        RoomID = roomID;
    }

    public void setRoomName(String roomName) {
        RoomName = roomName;
    }

    public void setAuthorBeginTime(Date authorBeginTime) {
        AuthorBeginTime = authorBeginTime;
    }

    public void setExtensionAmount(int extensionAmount) {
        ExtensionAmount = extensionAmount;
    }



    @Override
    public String toString() {
        return "MaintenanceFeeRequest{" +
                "m_version=" + m_version +
                ", BuildingID=" + BuildingID +
                ", BuildingName='" + BuildingName + '\'' +
                ", RoomID=" + RoomID +
                ", RoomName='" + RoomName + '\'' +
                ", AuthorBeginTime=" + AuthorBeginTime +
                ", ExtensionAmount=" + ExtensionAmount +
                '}';
    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        // Parsing is left entirely to CommodityRequest.fill.
        super.fill(buff);
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        byte[] bs;
        try {
            // The parent's encoding (its version, then CommodityID) is handed to putArray first,
            // so the subclass fields always follow the commodity header.
            serialize.putArray(super.toBytes());
            serialize.putInt(m_version);
            serialize.putInt(BuildingID);
            serialize.putString(BuildingName);
            serialize.putInt(RoomID);
            serialize.putString(RoomName);
            serialize.putDate(AuthorBeginTime);
            serialize.putInt(ExtensionAmount);
            bs = serialize.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            bs = null;
        }
        return bs;
    }
}
