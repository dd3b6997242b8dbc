/*
 * Decodes a maintenance-fee item as two length-prefixed blocks: the first is handed to
 * CommodityResponse.fill, and the second, when bytes remain, holds this class's own fields. Each
 * block is copied out of the buffer before parsing, so the outer position advances by the declared
 * length whatever the inner parse reads.
 */
package com.renteria.communication.message.Msg50088;

import com.expand.util.SystemMethod;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class MaintenanceFeeResponse extends CommodityResponse {
    //版本号
    private int version;
    /**
     * This version comes from the second block and shadows the base field. Because getVersion is
     * overridden to return it, the CommodityResponse version can't be reached through this class.
     */
    @Override
    public int getVersion() {
        return version;
    }

    //楼栋id
    private int BuildingID;
    public int getBuildingID() {
        return BuildingID;
    }

    //房间id
    private int RoomID;
    public int getRoomID() {
        return RoomID;
    }

    //授权开始时间
    private Date AuthorBeginTime;
    public Date getAuthorBeginTime() {
        return AuthorBeginTime;
    }

    //延期金额
    private int ExtensionAmount;
    public int getExtensionAmount() {
        return ExtensionAmount;
    }


    private int RealExtensionAmount;
    public int getRealExtensionAmount() {
        return RealExtensionAmount;
    }



    @Override
    public String toString() {
        return "MaintenanceFeeResponse{" +
                "version=" + version +
                ", BuildingID=" + BuildingID +
                ", RoomID=" + RoomID +
                ", AuthorBeginTime=" + AuthorBeginTime +
                ", ExtensionAmount=" + ExtensionAmount +
                ", RealExtensionAmount=" + RealExtensionAmount +
                '}';
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int offSet = buffer.position();
        try {
            // The length prefix counts its own four bytes, so 4 is subtracted. A prefix of 20
            // gives 16 bytes, exactly the four ints CommodityResponse.fill reads.
            int superLen = buffer.getInt() - 4;
            byte[] bytes = new byte[superLen];
            buffer.get(bytes);
            super.fill(SerializeHelper.createBuffer(bytes));

            // When no bytes remain, the second block is skipped and its fields stay 0 or null.
            if(buffer.remaining() !=0){

                int len = buffer.getInt() - 4;
                byte[] data = new byte[len];
                buffer.get(data);
                ByteBuffer temp = SerializeHelper.createBuffer(data);

                version = temp.getInt();
                BuildingID = temp.getInt();
                RoomID = temp.getInt();
                AuthorBeginTime = SerializeHelper.parseOADate(temp);
                ExtensionAmount = temp.getInt();
                RealExtensionAmount = temp.getInt();
            }

        } catch (Exception ex) {
            buffer.position(offSet);
            ParseException ne = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            ne.setStackTrace(ex.getStackTrace());
            ne.initCause(ex.getCause());
            throw ne;
        }
    }

    @Override
    public byte[] toBytes() {
        return super.toBytes();
    }
}
