/*
 * Looks up check-in requests tied to one phone number on a remote SQL service, either as a single
 * count or as full rows turned into CheckInApply objects. Both lookups build the same filter: rows
 * where the number is the landlord's with State 1, or the tenant's with State 2 or 3, after single
 * quotes are doubled. The SQL is sent in an MAMsg0x00000011 through ConnectHelper.sendMessage. The
 * answer arrives later in onCallbackByMsg, which reads a DataTable from index 1 of the returned
 * MessageBag and hands the result to the caller's callback interface.
 */
package com.renteria.view.navigation_v2;

import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.CheckInApply;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;

import java.util.ArrayList;
import java.util.List;

public class CheckInApplyHelper {

    /**
     * Counts matching requests and reports the number through applyCount; a null callback means
     * nothing is sent and nothing is reported.
     */
    public static void existApply(String phoneNo, IApplyCount applyCount) {
        if (applyCount == null) {
            return;
        }
        if (phoneNo == null) {
            // A null phone number answers 0 at once, without any query.
            applyCount.onCallback(0);
        }
        else {
            // Escape single quotes before embedding the phone number in SQL
            String phone = phoneNo.replace("'", "''");
            // The phone value goes inside quotes in the SQL text, so the quote doubling above is
            // what keeps a value like O'Neil from ending the literal early.
            FormatBuilder where = new FormatBuilder("(LanlordPhoneNO = '%s' AND State = %d) ", phone, 1);
            where.append("OR (TenantPhoneNO = '%s' AND State IN (%d,%d))", phone, 3, 2);
            String sql = String.format("SELECT COUNT(0) ApplyCount FROM SetCardRequestInfo WHERE %s", where);
            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    // On an error reply the count stays 0, so the caller gets the same value as
                    // for no matching rows.
                    int count = 0;
                    if (!backBag.isError()) {
                        DataTable dt = (DataTable) backBag.getValue(1);
                        count = dt.getSignInteger(0);
                    }
                    applyCount.onCallback(count);
                    return true;
                }
            });
        }
    }

    /**
     * Passing -1 as the count leaves out the TOP clause, so every matching row is requested.
     */
    public static void readAllApply(String receiverId, IReadApply readNotify) {
        readApply(receiverId, -1, readNotify);
    }

    /**
     * Reads matching requests, joined with tenant and landlord user details and ordered by request
     * time, and returns them as CheckInApply objects; readCount limits the rows only when it is
     * positive.
     */
    public static void readApply(String handlerId, int readCount, final IReadApply callback) {
        if (callback == null) {
            return;
        }
        if (handlerId == null) {
            // A null handler id yields a null list, not an empty one, flagged as the end.
            callback.onCallback(null, true);
        }
        else {
            String handler = handlerId.replace("'", "''");
            FormatBuilder where = new FormatBuilder("(S.LanlordPhoneNO = '%s' AND S.State = %d) ", handler, 1);
            where.append("OR (S.TenantPhoneNO = '%s' AND S.State IN (%d,%d))", handler, 3, 2);
            FormatBuilder sql = new FormatBuilder("SELECT ");
            // A readCount of 5 adds "TOP 5 "; zero or a negative value adds nothing.
            if (readCount > 0) {
                sql.append(String.format("TOP %d ", readCount));
            }
            // The column aliases here (LandlordPhoneNo, UserName, ServerId) must match the names
            // read from each row below.
            sql.append(" S.ID,S.LanlordPhoneNO LandlordPhoneNo,S.TenantPhoneNO,S.AreaID,RU.strUserName UserName");
            sql.append(" ,RU.strCertificate,RU.strAddress,LU.nType");
            sql.append(" ,S.LowLayerServiceGuid ServerId,S.RoomID,S.State,S.ExtendData");
            sql.append(" ,CONVERT(VARCHAR(19),S.RequestTime,120) RequestTime");
            sql.append(" ,CONVERT(VARCHAR(19),S.ExpiredTime,120) ExpiredTime ");
            // Both joins are inner joins, so a request whose tenant or landlord phone has no
            // UserInfo row is left out of the result.
            sql.append("FROM SetCardRequestInfo S JOIN UserInfo RU ON S.TenantPhoneNo = RU.strPhoneNo ");
            sql.append("     JOIN UserInfo LU ON S.LanlordPhoneNO = LU.strPhoneNo ");
            sql.append("WHERE %s ", where);
            sql.append("ORDER BY S.RequestTime");
            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString()) {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag) {
                    DataTable.DataRow row;
                    CheckInApply request;
                    // A fresh list is built per reply; on an error reply it stays empty but is
                    // still delivered.
                    List<CheckInApply> requests = new ArrayList<>();
                    if (!backBag.isError()) {
                        DataTable dt = (DataTable) backBag.getValue(1);
                        int count = dt.count();
                        for (int i = 0; i < count; i++) {
                            // Each row is mapped inside its own try, so a bad row is logged and
                            // skipped while the rest are still returned.
                            try {
                                row = dt.getRow(i);
                                request = new CheckInApply();
                                request.setId(row.getInteger("ID", 0));
                                request.setLandlordId(row.get("LandlordPhoneNo"));
                                // Missing values fall back to defaults: nType 1, State -1, and 0
                                // for ID, AreaID and RoomID.
                                request.setLandlordType(row.getInteger("nType", 1));
                                request.setRenterId(row.get("TenantPhoneNO"));
                                request.setRenterName(row.get("UserName"));
                                request.setRenterIdNo(row.get("strCertificate"));
                                request.setRenterAddress(row.get("strAddress"));
                                request.setServerId(row.get("ServerId"));
                                request.setBuildId(row.getInteger("AreaID", 0));
                                request.setHouseId(row.getInteger("RoomID", 0));
                                request.setRequestTime(row.getDate("RequestTime"));
                                request.setExpiredTime(row.getDate("ExpiredTime"));
                                request.setState(row.getInteger("State", -1));
                                request.setExtendData(row.get("ExtendData"));
                                requests.add(request);
                            }
                            catch (Exception e) {
                                L.e("CheckInApplyHelper.readApply", e);
                            }
                        }
                    }
                    // The bag's end flag is passed through unchanged with the rows.
                    callback.onCallback(requests, backBag.isEnd());
                    return true;
                }
            });
        }
    }

    public interface IReadApply {
        void onCallback(List<CheckInApply> requests, boolean isEnd);
    }

    public interface IApplyCount {
        void onCallback(int count);
    }
}
