// Backend stand-in: the money part. MA PAY_* (agent payment of the card management fee: orders
// that stay unpaid, since WeChat here never reports a payment; the payment records list the paid
// ones) on PayOrder/PayOrderItem, and the bill server's JSON requests (HTTP 8118, see WebServer)
// on the Bill* tables of seed-money.sql.
package com.renteria.stub;

import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MoneyHandler extends Handler
{
    static final int PAY_RECHARGE = 0x40088;
    static final int PAY_QUERY = 0x40089;
    static final int PAY_GET_BILL_SIMPLE = 0x4008B;
    static final int PAY_GET_BILL_ONE = 0x4008C;
    /** The card management fee: 5 yuan a month a person, in fen; 10 months paid give 12. */
    private static final int MONTH_FEE = 500;
    private static final String APP_ID = "wx0000000000renteria";
    private static final String MCH_ID = "1900000109";
    /** WeChat's trade state of a paid order. */
    private static final String PAID = "SUCCESS";

    private int mNextOrder = 1;

    MoneyHandler(Backend backend)
    {
        super(backend);
    }

    static boolean handles(int id)
    {
        return id == PAY_RECHARGE || id == PAY_QUERY || id == PAY_GET_BILL_SIMPLE || id == PAY_GET_BILL_ONE;
    }

    Reply handle(Session session, int id, ByteBuffer body) throws Exception
    {
        synchronized (mDb)
        {
            switch (id)
            {
                case PAY_RECHARGE:
                    return recharge(body);
                case PAY_QUERY:
                    return query(body);
                case PAY_GET_BILL_SIMPLE:
                    return billList(body);
                default:
                    return billOne(body);
            }
        }
    }

    /** PurchaseRequest: the payer and, per renter, the months to extend; makes an unpaid order. */
    private Reply recharge(ByteBuffer body) throws Exception
    {
        ByteBuffer request = item(body);
        request.getInt();
        ByteBuffer payer = item(request);
        payer.getInt();
        SerializeHelper.parseString(payer);
        String serverId = SerializeHelper.parseGuid(payer, true);
        int payerIdentity = payer.getInt();
        String payerName = SerializeHelper.parseString(payer);
        String payerPhone = SerializeHelper.parseString(payer);
        SerializeHelper.parseString(payer);
        int payType = payer.getInt();
        int platform = payer.getInt();
        int billType = payer.getInt();

        String orderNo = String.format("%tY%<tm%<td%<tH%<tM%<tS%04d", new Date(), mNextOrder++);
        int total = 0;
        int buildingId = 0;
        int buyers = request.getInt();
        for (int i = 0; i < buyers; i++)
        {
            ByteBuffer buyer = item(request);
            buyer.getInt();
            String buyerName = SerializeHelper.parseString(buyer);
            String buyerPhone = SerializeHelper.parseString(buyer);
            buyer.getInt();
            item(buyer);
            ByteBuffer mjAccount = item(buyer);
            mjAccount.getInt();
            String personnelId = SerializeHelper.parseString(mjAccount);
            int fees = request.getInt();
            for (int j = 0; j < fees; j++)
            {
                request.getInt();
                ByteBuffer fee = item(request);
                SerializeHelper.parseByteArray(fee);
                fee.getInt();
                buildingId = fee.getInt();
                String buildingName = SerializeHelper.parseString(fee);
                int roomId = fee.getInt();
                String roomName = SerializeHelper.parseString(fee);
                Date begin = SerializeHelper.parseOADate(fee);
                int months = fee.getInt();
                if (months <= 0)
                    return Reply.error(MAMessageHead.InValidCommodityRequest);
                int amount = months * MONTH_FEE;
                total += amount;
                update("INSERT INTO PayOrderItem (OrderNO, BuyerName, BuyerPhoneNO, PersonnelID, BuildingID, BuildingName, RoomID, RoomName,"
                                + " AuthorBeginTime, ExtensionAmount, RealExtensionAmount, Amount) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        orderNo, buyerName, buyerPhone, personnelId, buildingId, buildingName, roomId, roomName,
                        new Timestamp(begin.getTime()), months, months >= 10 ? months + 2 : months, amount);
            }
        }
        if (total <= 0)
            return Reply.error(MAMessageHead.InValidPurchaseRequest);
        update("INSERT INTO PayOrder (OrderNO, ServiceGuid, BuildingID, BillType, PayerIdentity, PayerName, PayerPhoneNO, PayType, Platform,"
                        + " Amount, TradeState, CreateTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'NOTPAY', CURRENT_TIMESTAMP)",
                orderNo, serverId, buildingId, billType, payerIdentity, payerName, payerPhone, payType, platform, total);

        // WeChat's unified order answer: an app payment (prepay_id) or a code to scan (code_url).
        JSONObject order = new JSONObject();
        order.put("return_code", "SUCCESS");
        order.put("return_msg", "OK");
        order.put("result_code", "SUCCESS");
        order.put("appid", APP_ID);
        order.put("mch_id", MCH_ID);
        order.put("out_trade_no", orderNo);
        order.put("prepay_id", "wx" + orderNo);
        order.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        order.put("trade_type", payType == 4 ? "NATIVE" : "APP");
        if (payType == 4)
            order.put("code_url", "weixin://wxpay/bizpayurl?pr=" + orderNo);

        ByteSerialize response = new ByteSerialize();
        response.putInt(1);
        response.putString(order.toString());
        response.putInt(total);
        response.putInt(0);
        ByteSerialize reply = new ByteSerialize();
        reply.putArray(response.toArray());
        return Reply.ok(reply.toArray());
    }

    /** RequeryPurchaseRequest (order number, server): the order's trade state. */
    private Reply query(ByteBuffer body) throws Exception
    {
        ByteBuffer request = item(body);
        request.getInt();
        String orderNo = SerializeHelper.parseString(request);
        String state = null;
        try (ResultSet rs = query("SELECT TradeState FROM PayOrder WHERE OrderNO = ?", orderNo))
        {
            if (rs.next())
                state = rs.getString(1);
        }
        if (state == null)
            return Reply.error(MAMessageHead.RESULT_CODE_EXPENSES_ORDER_NOT_FOUND);
        // WeChat's order query answer also has appid, mch_id, nonce_str and sign, and for a paid
        // order transaction_id and total_fee. This answer gives only the order number and the
        // TradeState stored in PayOrder.
        JSONObject result = new JSONObject();
        result.put("return_code", "SUCCESS");
        result.put("result_code", "SUCCESS");
        result.put("out_trade_no", orderNo);
        result.put("trade_state", state);

        ByteSerialize response = new ByteSerialize();
        response.putInt(1);
        response.putString(result.toString());
        response.putInt(0);
        ByteSerialize reply = new ByteSerialize();
        reply.putArray(response.toArray());
        return Reply.ok(reply.toArray());
    }

    /** The orders one phone number paid between two times (paid ones only, as the real records), as BillRecord items. */
    private Reply billList(ByteBuffer body) throws Exception
    {
        Date start = SerializeHelper.parseStringDate(body);
        Date end = SerializeHelper.parseStringDate(body);
        body.getInt();
        String serverId = SerializeHelper.parseGuid(body, true);
        String payerPhone = SerializeHelper.parseString(body);

        List<byte[]> records = new ArrayList<>();
        try (ResultSet rs = query("SELECT O.OrderNO, O.BillType, O.Amount, O.CreateTime, O.BuildingID, COUNT(I.ID),"
                        + " MAX(DATEADD('MONTH', I.RealExtensionAmount, I.AuthorBeginTime))"
                        + " FROM PayOrder O JOIN PayOrderItem I ON I.OrderNO = O.OrderNO"
                        + " WHERE O.PayerPhoneNO = ? AND UPPER(O.ServiceGuid) = UPPER(?) AND O.CreateTime BETWEEN ? AND ? AND O.TradeState = ?"
                        + " GROUP BY O.OrderNO, O.BillType, O.Amount, O.CreateTime, O.BuildingID ORDER BY O.CreateTime DESC",
                payerPhone, serverId, new Timestamp(start.getTime()), new Timestamp(end.getTime() + 1000), PAID))
        {
            while (rs.next())
            {
                JSONObject customize = new JSONObject();
                customize.put("buildingID", String.valueOf(rs.getInt(5)));
                customize.put("authorEndTime", SerializeHelper.DATE_FORMAT.format(rs.getTimestamp(7)));
                ByteSerialize record = new ByteSerialize();
                record.putInt(1);
                record.putInt(rs.getInt(2));
                record.putString(rs.getString(1));
                record.putString("卡管理费");
                record.putString("代缴卡管理费");
                record.putInt(rs.getInt(3));
                record.putDate(rs.getTimestamp(4));
                record.putInt(rs.getInt(6));
                record.putString(customize.toString());
                records.add(record.toArray());
            }
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(records.size());
        for (byte[] record : records)
            reply.putArray(record);
        return Reply.ok(reply.toArray());
    }

    /** One order in full: AuthorExtensionBill (payer, renters and their fee rows). */
    private Reply billOne(ByteBuffer body) throws Exception
    {
        int billType = body.getInt();
        String orderNo = SerializeHelper.parseString(body);
        ByteSerialize payer = new ByteSerialize();
        int amount;
        try (ResultSet rs = query("SELECT ServiceGuid, PayerIdentity, PayerName, PayerPhoneNO, PayType, Platform, Amount, TradeState,"
                + " CreateTime, FinishTime FROM PayOrder WHERE OrderNO = ?", orderNo))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_BILL_NOT_FOUND);
            amount = rs.getInt(7);
            boolean paid = PAID.equals(rs.getString(8));
            payer.putInt(1);
            payer.putString(rs.getString(4));
            payer.putInt(amount);
            payer.putDate(rs.getTimestamp(9));
            payer.putString("");
            payer.putDate(rs.getTimestamp(10));
            payer.putDate(rs.getTimestamp(9));
            payer.putServerId(rs.getString(1), true);
            payer.putString("");
            payer.putString(orderNo);
            payer.putInt(rs.getInt(2));
            payer.putString(rs.getString(3));
            payer.putString(rs.getString(4));
            payer.putInt(rs.getInt(5));
            payer.putInt(rs.getInt(6));
            payer.putInt(paid ? amount : 0);
            payer.putInt(paid ? 1 : 0);
            payer.putInt(2);
        }

        ByteSerialize purchase = new ByteSerialize();
        purchase.putInt(1);
        purchase.putArray(payer.toArray());
        List<byte[]> buyers = new ArrayList<>();
        try (ResultSet rs = query("SELECT BuyerName, BuyerPhoneNO, PersonnelID, BuildingID, BuildingName, RoomID, RoomName, AuthorBeginTime,"
                + " ExtensionAmount, RealExtensionAmount, Amount, ID FROM PayOrderItem WHERE OrderNO = ? ORDER BY ID", orderNo))
        {
            while (rs.next())
            {
                ByteSerialize buyer = new ByteSerialize();
                buyer.putInt(1);
                buyer.putInt(rs.getInt(11));
                buyer.putString(rs.getString(1));
                buyer.putString(rs.getString(2));
                buyer.putInt(2);
                buyer.putArray(intBytes(0));
                buyer.putArray(accountKey(rs.getString(3)));
                buyer.putString(orderNo);
                buyer.putInt(2);

                ByteSerialize commodity = new ByteSerialize();
                commodity.putInt(1);
                commodity.putInt(rs.getInt(11));
                commodity.putInt(rs.getInt(12));
                commodity.putDate(null);
                commodity.putInt(0);
                commodity.putArray(accountKey(rs.getString(3)));
                commodity.putString(orderNo);
                commodity.putInt(0);
                commodity.putInt(0);
                commodity.putDate(null);
                commodity.putString("");
                commodity.putInt(0);
                ByteSerialize extension = new ByteSerialize();
                extension.putInt(1);
                extension.putInt(rs.getInt(4));
                extension.putString(rs.getString(5));
                extension.putInt(rs.getInt(6));
                extension.putString(rs.getString(7));
                extension.putDate(rs.getTimestamp(8));
                extension.putInt(rs.getInt(9));
                extension.putInt(rs.getInt(10));
                ByteSerialize fee = new ByteSerialize();
                fee.put(sized(commodity.toArray()));
                fee.put(sized(extension.toArray()));

                ByteSerialize pair = new ByteSerialize();
                pair.putArray(buyer.toArray());
                pair.putInt(1);
                pair.putInt(2);
                pair.putArray(fee.toArray());
                buyers.add(pair.toArray());
            }
        }
        purchase.putInt(buyers.size());
        for (byte[] pair : buyers)
            purchase.put(pair);

        ByteSerialize base = new ByteSerialize();
        base.putInt(1);
        base.putString("卡管理费");
        base.putString("代缴卡管理费");
        ByteSerialize bill = new ByteSerialize();
        bill.put(sized(base.toArray()));
        bill.put(sized(purchase.toArray()));
        bill.put(sized(intBytes(1)));
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(billType);
        reply.putArray(bill.toArray());
        return Reply.ok(reply.toArray());
    }

    /** A length-prefixed item: its own buffer, the outer one moved past it. */
    private static ByteBuffer item(ByteBuffer buffer) throws Exception
    {
        return SerializeHelper.createBuffer(SerializeHelper.parseByteArray(buffer));
    }

    /** The bill layouts whose length counts its own four bytes. */
    private static byte[] sized(byte[] data) throws Exception
    {
        ByteSerialize bs = new ByteSerialize();
        bs.putInt(data.length + 4);
        bs.put(data);
        return bs.toArray();
    }

    private static byte[] intBytes(int value) throws Exception
    {
        ByteSerialize bs = new ByteSerialize();
        bs.putInt(value);
        return bs.toArray();
    }

    /** AccountKey type 1: a low-layer person id. */
    private static byte[] accountKey(String personnelId) throws Exception
    {
        ByteSerialize bs = new ByteSerialize();
        bs.putInt(1);
        bs.putString(personnelId);
        return bs.toArray();
    }

    // ------------------------------------------------------------------ the bill server (8118)

    /** The account a bill server log-in (account, token from MA log-in) is for, or null. */
    String billLogin(JSONObject params) throws SQLException
    {
        synchronized (mDb)
        {
            try (ResultSet rs = query("SELECT strPhoneNo FROM UserInfo WHERE strPhoneNo = ? AND strEnAccount = ?",
                    params.optString("account"), params.optString("token")))
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A bill server request: its data (JSON value), or null for none; an unknown path throws. */
    Object bill(String path, JSONObject params) throws Exception
    {
        synchronized (mDb)
        {
            String serviceId = params.optString("serviceId").toUpperCase();
            int buildingId = params.optInt("buildingId");
            switch (path)
            {
                case "bill/GetCommonFee/":
                    return commonFee();
                case "bill/GetBuildingFee/":
                    return buildingFee(serviceId, buildingId);
                case "bill/SetBuildingFee/":
                    setBuildingFee(serviceId, buildingId, params.getJSONArray("fee"));
                    return null;
                case "bill/UpdateBuildingFee/":
                    updateBuildingFee(serviceId, buildingId, params.getJSONArray("fee"));
                    return null;
                case "bill/GetBuildingRent/":
                    return buildingRent(serviceId, buildingId);
                case "bill/SetBuildingRent/":
                    setBuildingRent(serviceId, buildingId, params.getJSONObject("rent"));
                    return null;
                case "bill/GetBuildingDevice/":
                    return buildingDevice(serviceId, buildingId, params.optInt("deviceType"));
                case "bill/GetBuildingFeeInfo/":
                    return feeInfo(params.getJSONArray("services"), params.getString("duration"));
                case "bill/GetBuildingBill/":
                    return buildingBill(serviceId, buildingId, params.getString("duration"));
                case "bill/GetNewBillInfo/":
                    return newBill(serviceId, buildingId, params.getInt("roomId"), params.getString("duration"));
                case "bill/CreateBill/":
                    return createBill(serviceId, buildingId, params);
                case "bill/ModifyBill/":
                    modifyBill(params.getString("billId"), params.getJSONObject("fee"));
                    return null;
                case "bill/GetHistoryBill/":
                    return history(params.getString("billId"));
                default:
                    throw new IllegalArgumentException("无此接口：" + path);
            }
        }
    }

    private JSONArray commonFee() throws Exception
    {
        JSONArray fees = new JSONArray();
        try (ResultSet rs = query("SELECT Type, Name, Unit, MaxValue FROM BillCommonFee ORDER BY ID"))
        {
            while (rs.next())
                fees.put(new JSONObject().put("type", rs.getInt(1)).put("name", rs.getString(2))
                        .put("unit", rs.getString(3)).put("max", rs.getDouble(4)));
        }
        return fees;
    }

    private JSONArray buildingFee(String serviceId, int buildingId) throws Exception
    {
        try (ResultSet rs = query("SELECT FeeJson FROM BillBuildingFee WHERE ServiceId = ? AND BuildingId = ?", serviceId, buildingId))
        {
            return rs.next() ? new JSONArray(rs.getString(1)) : null;
        }
    }

    private void setBuildingFee(String serviceId, int buildingId, JSONArray fees) throws Exception
    {
        update("MERGE INTO BillBuildingFee KEY (ServiceId, BuildingId) VALUES (?, ?, ?)", serviceId, buildingId, fees.toString());
    }

    /** New unit prices from a bill: they replace the building's items of the same name or join them. */
    private void updateBuildingFee(String serviceId, int buildingId, JSONArray newFees) throws Exception
    {
        JSONArray fees = buildingFee(serviceId, buildingId);
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; fees != null && i < fees.length(); i++)
            byName.put(fees.getJSONObject(i).optString("name"), fees.getJSONObject(i));
        for (int i = 0; i < newFees.length(); i++)
            byName.put(newFees.getJSONObject(i).optString("name"), newFees.getJSONObject(i));
        setBuildingFee(serviceId, buildingId, new JSONArray(byName.values()));
    }

    private JSONObject buildingRent(String serviceId, int buildingId) throws Exception
    {
        JSONObject rents = new JSONObject();
        try (ResultSet rs = query("SELECT RoomId, Rent FROM BillRoomRent WHERE ServiceId = ? AND BuildingId = ?", serviceId, buildingId))
        {
            while (rs.next())
                rents.put(String.valueOf(rs.getInt(1)), rs.getDouble(2));
        }
        return rents;
    }

    private void setBuildingRent(String serviceId, int buildingId, JSONObject rents) throws Exception
    {
        JSONArray rooms = rents.names();
        for (int i = 0; rooms != null && i < rooms.length(); i++)
            update("MERGE INTO BillRoomRent KEY (ServiceId, RoomId) VALUES (?, ?, ?, ?)", serviceId, buildingId,
                    Integer.parseInt(rooms.getString(i)), rents.getDouble(rooms.getString(i)));
    }

    private JSONObject buildingDevice(String serviceId, int buildingId, int deviceType) throws Exception
    {
        try (ResultSet rs = query("SELECT DeviceAddress FROM BillDevice WHERE ServiceId = ? AND BuildingId = ? AND DeviceType = ?",
                serviceId, buildingId, deviceType))
        {
            return rs.next() ? new JSONObject().put("deviceAddress", rs.getString(1)) : null;
        }
    }

    /** Per building of each server: the rooms billed in the month and the sum of each fee. */
    private JSONArray feeInfo(JSONArray services, String duration) throws Exception
    {
        JSONArray result = new JSONArray();
        for (int i = 0; i < services.length(); i++)
        {
            JSONObject service = services.getJSONObject(i);
            String serviceId = service.getString("serviceId");
            JSONArray buildingIds = service.getJSONArray("buildingIds");
            JSONArray statistical = new JSONArray();
            for (int j = 0; j < buildingIds.length(); j++)
            {
                int buildingId = buildingIds.getInt(j);
                JSONArray roomIds = new JSONArray();
                Map<String, Double> sums = new LinkedHashMap<>();
                try (ResultSet rs = query("SELECT RoomId, FeeJson FROM BillInfo WHERE ServiceId = ? AND BuildingId = ? AND Duration = ? ORDER BY RoomId",
                        serviceId.toUpperCase(), buildingId, duration))
                {
                    while (rs.next())
                    {
                        roomIds.put(rs.getInt(1));
                        JSONObject fee = new JSONObject(rs.getString(2));
                        sums.merge("房租", fee.optDouble("rentAmount", 0), Double::sum);
                        JSONArray amounts = fee.optJSONArray("amount");
                        for (int k = 0; amounts != null && k < amounts.length(); k++)
                            sums.merge(amounts.getJSONObject(k).optString("name"), total(amounts.getJSONObject(k)), Double::sum);
                        sums.merge("其他费用", fee.optDouble("residualAmount", 0), Double::sum);
                    }
                }
                JSONArray statistics = new JSONArray();
                for (Map.Entry<String, Double> sum : sums.entrySet())
                    statistics.put(new JSONObject().put("name", sum.getKey()).put("value", sum.getValue()));
                statistical.put(new JSONObject().put("buildingId", buildingId).put("roomIds", roomIds).put("statistics", statistics));
            }
            result.put(new JSONObject().put("serviceId", serviceId).put("statistical", statistical));
        }
        return result;
    }

    /** A fee item's amount: a fixed value, or the metered use (wrapping at max) times the price. */
    private static double total(JSONObject item)
    {
        if (item.optInt("type") == 0)
            return Math.max(0, item.optDouble("value", 0));
        double start = item.optDouble("start", -1), end = item.optDouble("end", -1);
        double used = 0;
        if (start >= 0 && end >= 0)
        {
            used = end - start;
            if (used < 0 && item.optDouble("max", 0) > 0)
                used += item.optDouble("max", 0);
        }
        return Math.max(0, item.optDouble("price", 0) * used);
    }

    private JSONObject buildingBill(String serviceId, int buildingId, String duration) throws Exception
    {
        JSONObject rooms = new JSONObject();
        try (ResultSet rs = query("SELECT RoomId, BillId, FeeJson FROM BillInfo WHERE ServiceId = ? AND BuildingId = ? AND Duration = ?",
                serviceId, buildingId, duration))
        {
            while (rs.next())
            {
                String roomId = String.valueOf(rs.getInt(1));
                JSONObject room = rooms.optJSONObject(roomId);
                if (room == null)
                    rooms.put(roomId, room = new JSONObject().put("bills", new JSONObject()));
                room.getJSONObject("bills").put(rs.getString(2), rs.getString(3));
            }
        }
        // a month without bills has no rooms (the app reads the rooms' names only when there are rooms)
        JSONObject bills = new JSONObject().put("serviceId", serviceId).put("buildingId", buildingId);
        return rooms.length() == 0 ? bills : bills.put("rooms", rooms);
    }

    /**
     * A new bill for a room: its renter, its rent and the building's fee items, each meter starting
     * where the room's last bill ended.
     */
    private JSONObject newBill(String serviceId, int buildingId, int roomId, String duration) throws Exception
    {
        JSONObject bill = new JSONObject();
        String table = "[PersonnelRoomInfo@" + serviceId.replace('-', '_') + "]";
        try (ResultSet rs = query("SELECT UserName FROM " + table + " WHERE BuildingID = ? AND RoomID = ? ORDER BY UserID", buildingId, roomId))
        {
            if (rs.next())
                bill.put("name", rs.getString(1));
        }
        try (ResultSet rs = query("SELECT strUserName FROM UserInfo U JOIN LandlordManageScope S ON S.LandlordID = U.[Index]"
                + " WHERE UPPER(S.LowLayerServiceGuid) = ? AND S.BuildingID = ? AND S.UserIdentity = 2", serviceId, buildingId))
        {
            if (rs.next())
                bill.put("drawer", rs.getString(1));
        }
        try (ResultSet rs = query("SELECT Rent FROM BillRoomRent WHERE ServiceId = ? AND RoomId = ?", serviceId, roomId))
        {
            bill.put("rentAmount", rs.next() ? rs.getDouble(1) : 0);
        }
        bill.put("residualAmount", 0);
        JSONArray last = null;
        try (ResultSet rs = query("SELECT FeeJson FROM BillInfo WHERE ServiceId = ? AND RoomId = ? AND Duration < ? ORDER BY Duration DESC",
                serviceId, roomId, duration))
        {
            if (rs.next())
                last = new JSONObject(rs.getString(1)).optJSONArray("amount");
        }
        JSONArray fees = buildingFee(serviceId, buildingId);
        for (int i = 0; fees != null && i < fees.length(); i++)
        {
            JSONObject fee = fees.getJSONObject(i);
            if (fee.optInt("type") == 0)
                continue;
            fee.put("start", 0);
            for (int j = 0; last != null && j < last.length(); j++)
                if (fee.optString("name").equals(last.getJSONObject(j).optString("name")))
                    fee.put("start", last.getJSONObject(j).optDouble("end", 0));
        }
        bill.put("amount", fees == null ? new JSONArray() : fees);
        return bill;
    }

    private JSONObject createBill(String serviceId, int buildingId, JSONObject params) throws Exception
    {
        String billId;
        try (ResultSet rs = query("SELECT COUNT(*) FROM BillInfo"))
        {
            rs.next();
            billId = String.format("B%06d", rs.getInt(1) + 1);
        }
        String fee = params.getJSONObject("fee").toString();
        update("INSERT INTO BillInfo VALUES (?, ?, ?, ?, ?, ?)", billId, serviceId, buildingId, params.getInt("roomId"),
                params.getString("duration"), fee);
        update("INSERT INTO BillHistory (BillId, Content, ModifyTime) VALUES (?, ?, CURRENT_TIMESTAMP)", billId, fee);
        return new JSONObject().put("billId", billId);
    }

    private void modifyBill(String billId, JSONObject fee) throws Exception
    {
        if (update("UPDATE BillInfo SET FeeJson = ? WHERE BillId = ?", fee.toString(), billId) == 0)
            throw new IllegalArgumentException("账单不存在");
        update("INSERT INTO BillHistory (BillId, Content, ModifyTime) VALUES (?, ?, CURRENT_TIMESTAMP)", billId, fee.toString());
    }

    private JSONArray history(String billId) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        JSONArray history = new JSONArray();
        try (ResultSet rs = query("SELECT ModifyTime, Content FROM BillHistory WHERE BillId = ? ORDER BY ID DESC", billId))
        {
            while (rs.next())
                history.put(new JSONObject().put("modifyTime", format.format(rs.getTimestamp(1))).put("content", rs.getString(2)));
        }
        return history;
    }
}
