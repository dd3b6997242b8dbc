/*
 * Holds two string values from a 5008B message's extra data, an authorization end time and a
 * building ID, exposed through getters and printed by toString.
 */
package com.renteria.communication.message.Msg5008B;

/**
 * 5008B 的附加数据
 */

public class BillCustomizeData {

    //    授权过期时间
    private String authorEndTime;

    //    建筑ID
    private String buildingID;


    public String getAuthorEndTime() {
        return authorEndTime;
    }

    public String getBuildingID() {
        return buildingID;
    }


    @Override
    public String toString() {
        return "BillCustomizeData{" +
                "authorEndTime='" + authorEndTime + '\'' +
                ", buildingID='" + buildingID + '\'' +
                '}';
    }
}
