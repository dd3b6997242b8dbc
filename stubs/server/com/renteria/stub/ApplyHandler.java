// Backend stand-in: the check-in application, renter and profile requests. MA 0x41 resend, 0x46
// grant/refuse/delete on SetCardRequestInfo; 0x49 renter's own temporary authorisation; 0x0D
// account details (and the account's person on the server it names); 0x3A/0x3B account info
// applications; 0x4A low-layer person properties; 0x4E move renters to another room; LOW_Query
// 0x58 open-door records; OSS_Action 0x56 places for the ID card pictures (OCR/A_<account>/...)
// in the bucket that WebServer keeps. A granted person lives in the low-layer server's
// CardHolderTable (found by its NotifyPhoneNumber) and in the cloud copies MJAreaAuthorInfo and
// PersonnelRoomInfo.
package com.renteria.stub;

import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AccountInfoApply;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AuthorByRenter;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.LowQueryPar;
import com.renteria.communication.message.LowQueryParByOpenDoor;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.communication.message.OssObject;
import com.renteria.communication.message.OssRequest;
import com.renteria.communication.message.UserImageRecord;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.communication.phone.MAMsg0x00000046;
import com.renteria.oss.OssHelper;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class ApplyHandler extends Handler
{
    private static final int LOW_QUERY = 0x58;
    private static final int OSS_ACTION = 0x56;
    private static final String OSS_SERVICE = "http://oss-cn-shenzhen.aliyuncs.com";
    private static final String OSS_BUCKET = "max-oss";


    ApplyHandler(Backend backend)
    {
        super(backend);
    }

    static boolean handles(int id)
    {
        return id == 0x0D || id == 0x3A || id == 0x3B || id == 0x41 || id == 0x46 || id == 0x49
                || id == 0x4A || id == 0x4E || id == LOW_QUERY || id == OSS_ACTION;
    }

    Reply handle(Session session, int id, ByteBuffer body) throws Exception
    {
        synchronized (mDb)
        {
            switch (id)
            {
                case 0x0D:
                    return setDetail(session, body);
                case 0x3A:
                    return submitInfoApply(session, body);
                case 0x3B:
                    return readInfoApply(session);
                case 0x41:
                    return resendApply(session, body);
                case 0x46:
                    return handleApply(session, body);
                case 0x49:
                    return authoriseRenter(session, body);
                case 0x4A:
                    return setPersonnel(body);
                case 0x4E:
                    return moveHouse(body);
                case OSS_ACTION:
                    return ossAction(body);
                default:
                    return openDoorRecords(body);
            }
        }
    }

    /**
     * 0x0D: server id (none from the profile screens), AccountDetailInfo; the logged-in account's
     * own details, and its person on the server named (made on first use, as MA 0x09 then needs).
     */
    private Reply setDetail(Session session, ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        AccountDetailInfo detail = SerializeHelper.parseIMsgSerialize(body, AccountDetailInfo.class);
        update("UPDATE UserInfo SET strUserName = ?, nSex = ?, dtBirthdate = ?, strAddress = ?, strCertificate = ? WHERE strPhoneNo = ?",
                detail.getUserName(), detail.getSex(), time(detail.getBirthdate()), detail.getAddress(), detail.getIdNo(), session.mPhoneNo);
        if (!serverId.equals(new UUID(0, 0).toString()))
            person(serverId, session.mPhoneNo, detail.getUserName(), detail.getIdNo());
        return Reply.ok(null);
    }

    /** 0x3B: the account's latest info application, or ACCOUNT_INFO_APPLY_NOT_FOUND. */
    private Reply readInfoApply(Session session) throws Exception
    {
        AccountInfoApply apply = new AccountInfoApply();
        try (ResultSet rs = query("SELECT TOP 1 * FROM UserInfoApply WHERE strAccount = ? ORDER BY ID DESC", session.mPhoneNo))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_INFO_APPLY_NOT_FOUND);
            apply.setId(rs.getLong("ID"));
            apply.setAccount(rs.getString("strAccount"))
                    .setUserName(rs.getString("strUserName"))
                    .setPhoneNo(rs.getString("strPhoneNo"))
                    .setAddress(rs.getString("strAddress"))
                    .setSex(rs.getInt("nSex"))
                    .setBirthdate(rs.getTimestamp("dtBirthdate"))
                    .setIdNo(rs.getString("strCertificate"))
                    .setIdType(rs.getInt("nIdType"))
                    .setUiVersion(rs.getInt("UiVersion"))
                    .setVipLevel(rs.getInt("nVipLevel"))
                    .setApplyTime(rs.getTimestamp("dtApplyTime"))
                    .setState(rs.getInt("nState"));
        }
        try (ResultSet rs = query("SELECT LowLayerServiceGuid FROM UserInfoApplyServer WHERE ApplyID = ?", apply.getId()))
        {
            while (rs.next())
                apply.getServerIds().add(rs.getString(1));
        }
        try (ResultSet rs = query("SELECT * FROM UserInfoApplyImage WHERE ApplyID = ? ORDER BY nImageType DESC", apply.getId()))
        {
            while (rs.next())
            {
                UserImageRecord image = new UserImageRecord(rs.getInt("nImageType"), rs.getString("strImageTypeId"), rs.getString("strImagePath"));
                image.setFinalPath(rs.getString("strFinalPath"));
                apply.getOssImages().add(image);
            }
        }
        ByteSerialize reply = new ByteSerialize();
        reply.put(apply);
        return Reply.ok(reply.toArray());
    }

    /** 0x3A: AccountInfoApply; a pending or refused application of the account is replaced, else a new one is kept. */
    private Reply submitInfoApply(Session session, ByteBuffer body) throws Exception
    {
        AccountInfoApply apply = SerializeHelper.parseIMsgSerialize(body, AccountInfoApply.class);
        Object[] values = { apply.getUserName(), apply.getPhoneNo(), apply.getAddress(), apply.getSex(),
                time(apply.getBirthdate()), apply.getIdNo(), apply.getIdType(), apply.getUiVersion(), apply.getVipLevel(),
                time(apply.getApplyTime()), apply.getState() };
        long id = apply.getId();
        if (id <= 0 || update("UPDATE UserInfoApply SET strUserName = ?, strPhoneNo = ?, strAddress = ?, nSex = ?, dtBirthdate = ?,"
                + " strCertificate = ?, nIdType = ?, UiVersion = ?, nVipLevel = ?, dtApplyTime = ?, nState = ?"
                + " WHERE ID = ? AND strAccount = ? AND nState <> ?",
                append(values, id, session.mPhoneNo, AccountInfoApply.STATE_ACCEPTED)) == 0)
        {
            try (PreparedStatement ps = prepare("INSERT INTO UserInfoApply (strUserName, strPhoneNo, strAddress, nSex, dtBirthdate,"
                    + " strCertificate, nIdType, UiVersion, nVipLevel, dtApplyTime, nState, strAccount)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS, append(values, session.mPhoneNo)))
            {
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys())
                {
                    keys.next();
                    id = keys.getLong(1);
                }
            }
        }
        update("DELETE FROM UserInfoApplyServer WHERE ApplyID = ?", id);
        for (String serverId : apply.getServerIds())
            update("INSERT INTO UserInfoApplyServer (ApplyID, LowLayerServiceGuid) VALUES (?, ?)", id, serverId.toUpperCase());
        update("DELETE FROM UserInfoApplyImage WHERE ApplyID = ?", id);
        for (UserImageRecord image : apply.getOssImages())
            update("INSERT INTO UserInfoApplyImage (ApplyID, nImageType, strImageTypeId, strImagePath, strFinalPath) VALUES (?, ?, ?, ?, ?)",
                    id, image.getImageType(), image.getImageTypeId(), image.getImagePath(), image.getFinalPath());
        return Reply.ok(null);
    }

    /** 0x41: the old state, then the renter's OpenCardRequest carrying its new state, room and data. */
    private Reply resendApply(Session session, ByteBuffer body) throws Exception
    {
        int oldState = body.getInt();
        OpenCardRequest request = SerializeHelper.parseIMsgSerialize(body, OpenCardRequest.class);
        int changed = update("UPDATE SetCardRequestInfo SET State = ?, AreaID = ?, RoomID = ?, ExtendData = ?,"
                + " ExpiredTime = COALESCE(?, ExpiredTime), RequestTime = CURRENT_TIMESTAMP"
                + " WHERE ID = ? AND State = ? AND TenantPhoneNO = ?",
                request.getState(), request.getBuildId(), request.getHouseId(), request.getExtendData(),
                time(request.getExpiredTime()), request.getId(), oldState, session.mPhoneNo);
        if (changed == 0)
            return Reply.error(exists(request.getId()) ? MAMessageHead.RESULT_CODE_SET_CARD_REQUEST_HANDLED
                    : MAMessageHead.RESULT_CODE_SET_CARD_REQUEST_NOT_FOUND);
        return Reply.ok(null);
    }

    /** 0x46: operation, application id. The landlord grants or refuses a waiting one; the renter deletes a handled one. */
    private Reply handleApply(Session session, ByteBuffer body) throws Exception
    {
        int operation = body.getInt();
        int id = body.getInt();
        String landlord, renter, serverId;
        int state, buildId, houseId;
        Timestamp expiredTime;
        try (ResultSet rs = query("SELECT * FROM SetCardRequestInfo WHERE ID = ?", id))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_SET_CARD_REQUEST_NOT_FOUND);
            landlord = rs.getString("LanlordPhoneNO");
            renter = rs.getString("TenantPhoneNO");
            serverId = rs.getString("LowLayerServiceGuid");
            state = rs.getInt("State");
            buildId = rs.getInt("AreaID");
            houseId = rs.getInt("RoomID");
            expiredTime = rs.getTimestamp("ExpiredTime");
        }
        if (operation == MAMsg0x00000046.OPERATION_DELETE)
        {
            if (!renter.equals(session.mPhoneNo) && !landlord.equals(session.mPhoneNo))
                return Reply.error(MAMessageHead.RESULT_CODE_NO_PRIVILEGE);
            update("DELETE FROM SetCardRequestInfo WHERE ID = ?", id);
            return Reply.ok(null);
        }
        if (!landlord.equals(session.mPhoneNo))
            return Reply.error(MAMessageHead.RESULT_CODE_NO_PRIVILEGE);
        if (state != OpenCardRequest.STATE_REQUESTING)
            return Reply.error(MAMessageHead.RESULT_CODE_SET_CARD_REQUEST_HANDLED);
        if (operation == MAMsg0x00000046.OPERATION_ACCEPT)
        {
            String name = null, idNo = null;
            try (ResultSet rs = query("SELECT strUserName, strCertificate FROM UserInfo WHERE strPhoneNo = ?", renter))
            {
                if (rs.next())
                {
                    name = rs.getString(1);
                    idNo = rs.getString(2);
                }
            }
            authorise(serverId, renter, name, idNo, buildId, houseId, expiredTime);
            update("UPDATE UserInfo SET strLandlordPhoneNo = ? WHERE strPhoneNo = ?", landlord, renter);
            update("UPDATE SetCardRequestInfo SET State = ? WHERE ID = ?", OpenCardRequest.STATE_ACCEPTED, id);
        } else if (operation == MAMsg0x00000046.OPERATION_REFUSE)
            update("UPDATE SetCardRequestInfo SET State = ? WHERE ID = ?", OpenCardRequest.STATE_REFUSED, id);
        else
            return Reply.error(MAMessageHead.RESULT_CODE_UNVALID);
        return Reply.ok(null);
    }

    /** 0x49: AuthorByRenter; the renter's own short authorisation for the building and room, with the cards read. */
    private Reply authoriseRenter(Session session, ByteBuffer body) throws Exception
    {
        AuthorByRenter author = SerializeHelper.parseIMsgSerialize(body, AuthorByRenter.class);
        String serverId = author.getHouse().getServerId();
        AccountDetailInfo account = author.getAccount();
        int personId = authorise(serverId, session.mPhoneNo, account.getUserName(), account.getIdNo(),
                author.getHouse().getBuildId(), author.getHouse().getHouseId(), time(author.getAuthor().getExpireTime()));
        for (CardInfo card : author.getCards())
        {
            update("MERGE INTO " + cloud("MJPersonelCardInfo", serverId)
                    + " (CardNo, PersonnelID, CardType, CardState, HardwareCardType, ValidStartTime, ValidEndTime) KEY (CardNo)"
                    + " VALUES (?, ?, ?, 0, ?, CURRENT_TIMESTAMP, ?)",
                    card.getCardNo(), personId, card.isUserIdCard() ? 1 : 0, card.getCardType(), time(card.getEndTime()));
        }
        return Reply.ok(null);
    }

    /** 0x4A: server id, person key (low personnel id), JSON {"property":[...]} of FullName, SocialSecurityNumber, ObjectExtData sets. */
    private Reply setPersonnel(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        AccountKey key = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
        JSONArray properties = new JSONObject(SerializeHelper.parseString(body)).getJSONArray("property");
        int personId = Integer.parseInt(key.getValue());
        if (!personExists(serverId, personId))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        for (int i = 0; i < properties.length(); i++)
        {
            JSONObject property = properties.getJSONObject(i);
            if (property.has("FullName"))
            {
                String name = property.getString("FullName");
                update("UPDATE " + low("CardHolderTable", serverId) + " SET strName = ? WHERE nID = ?", name, personId);
                update("UPDATE " + cloud("MJAreaAuthorInfo", serverId) + " SET FullName = ? WHERE PersonnelID = ?", name, personId);
                update("UPDATE " + cloud("PersonnelRoomInfo", serverId) + " SET UserName = ? WHERE UserID = ?", name, personId);
            }
            if (property.has("SocialSecurityNumber"))
            {
                String idNo = property.getString("SocialSecurityNumber");
                update("UPDATE " + low("CardHolderTable", serverId) + " SET strSocialSecurity = ? WHERE nID = ?", idNo, personId);
                update("UPDATE " + cloud("MJAreaAuthorInfo", serverId) + " SET IdCardNo = ? WHERE PersonnelID = ?", idNo, personId);
                update("UPDATE " + cloud("PersonnelRoomInfo", serverId) + " SET strCertificate = ? WHERE UserID = ?", idNo, personId);
            }
            if (property.has("ObjectExtData"))
            {
                JSONArray methods = property.getJSONObject("ObjectExtData").getJSONArray("method");
                for (int j = 0; j < methods.length(); j++)
                {
                    JSONObject method = methods.getJSONObject(j);
                    if (!"ExtData_Set".equals(method.getString("methodName")))
                        continue;
                    JSONArray params = method.getJSONArray("params");
                    String field = params.getString(0);
                    String value = params.getJSONObject(1).getJSONObject("valueObject").getString("value");
                    setExtData(serverId, personId, field, value);
                    if (field.equals("NotifyPhoneNumber"))
                        update("UPDATE " + cloud("MJAreaAuthorInfo", serverId) + " SET PhoneNo = ? WHERE PersonnelID = ?", value, personId);
                }
            }
        }
        return Reply.ok(null);
    }

    /** 0x4E: server id, from building and room, to building and room, the persons (low personnel ids) to move. */
    private Reply moveHouse(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int fromBuild = body.getInt();
        int fromHouse = body.getInt();
        int toBuild = body.getInt();
        int toHouse = body.getInt();
        List<AccountKey> persons = SerializeHelper.parseIMsgSerializes(body, AccountKey.class);
        try (ResultSet rs = query("SELECT 1 FROM " + cloud("BuildingRoomInfo", serverId)
                + " WHERE ContainerEntityID = 65 AND ContainerID = ? AND ChildEntityID = 66 AND ChildID = ?", toBuild, toHouse))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_ROOM_NOT_FOUND);
        }
        for (AccountKey person : persons)
        {
            if (update("UPDATE " + cloud("PersonnelRoomInfo", serverId) + " SET BuildingID = ?, RoomID = ?"
                    + " WHERE UserID = ? AND BuildingID = ? AND RoomID = ?",
                    toBuild, toHouse, Integer.parseInt(person.getValue()), fromBuild, fromHouse) == 0)
                return Reply.error(MAMessageHead.RESULT_CODE_NOT_FOUND_PERSONNEL_TO_BUILDING);
        }
        return Reply.ok(null);
    }

    /** LOW_Query 0x58: query type, then its parameters; answers DataSet XML (UserName, OpenTime, OpenType, OpenState). */
    private Reply openDoorRecords(ByteBuffer body) throws Exception
    {
        if (body.getInt() != LowQueryPar.TYPE_OPEN_DOOR_RECORD)
            return Reply.error(MAMessageHead.RESULT_CODE_UNSUPPORTED);
        LowQueryParByOpenDoor par = SerializeHelper.parseIMsgSerialize(body, LowQueryParByOpenDoor.class);
        String serverId = par.getServerId();
        Calendar day = Calendar.getInstance();
        day.setTime(par.getQueryTime());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Timestamp from = new Timestamp(day.getTimeInMillis());
        day.add(Calendar.DAY_OF_MONTH, 1);
        Timestamp to = new Timestamp(day.getTimeInMillis());
        SqlHandler.DataSet result = new SqlHandler.DataSet();
        try (ResultSet rs = query("SELECT TOP 200 * FROM ("
                + "SELECT ISNULL(strPersonName, nCardNo) AS UserName, dtStartTime AS OpenTime, 1 AS OpenType, nReadType AS OpenState"
                + " FROM " + low("CardLog", serverId)
                + " WHERE nPersonID <> 0 AND dtStartTime >= ? AND dtStartTime < ? AND nEnterAreaID = ?"
                + " UNION ALL SELECT ISNULL(C.strName, M.strPhoneNumber), M.dtOperateTime, 2, 0"
                + " FROM " + low("MobilePhoneOpenDoorLog", serverId) + " M"
                + " JOIN " + low("NameObject", serverId) + " N ON N.nID = M.nDeviceID"
                + " LEFT JOIN " + low("MobilePhoneOpenDoorLogHelp", serverId) + " MH ON MH.nID = M.nID"
                + " LEFT JOIN " + low("CardHolderTable", serverId) + " C ON C.nID = MH.nCardHolderID"
                + " WHERE M.dtOperateTime >= ? AND M.dtOperateTime < ? AND N.nAreaID = ?"
                + ") L ORDER BY OpenTime DESC", from, to, par.getBuildId(), from, to, par.getBuildId()))
        {
            result.add(rs);
        }
        return Reply.ok(SerializeHelper.makeByteArray(result.toBytes()));
    }

    /**
     * OSS_Action 0x56: count, then each request's type and body (OCR pictures only). A put gets the
     * object's bucket and key; a get gets the object's URL, or an empty path while nothing is stored.
     */
    private Reply ossAction(ByteBuffer body) throws Exception
    {
        List<OssObject> objects = new ArrayList<>();
        for (int i = body.getInt(); i > 0; i--)
        {
            if (body.getInt() != OssRequest.TYPE_OCR)
                return Reply.error(MAMessageHead.RESULT_CODE_OSS_ERROR);
            // As OssOCRRequest.toBytes writes it: the OssRequest, OssImageRequest and OssOCRRequest
            // blocks in turn, each starting with its length (counting that int) and version.
            ByteBuffer request = SerializeHelper.createBuffer(SerializeHelper.parseByteArray(body));
            int block = request.position() + request.getInt();
            request.getInt();
            int action = request.getInt();
            request.position(block);
            block = request.position() + request.getInt();
            request.getInt();
            int imgType = request.getInt();
            request.position(block);
            request.getInt();
            request.getInt();
            String account = SerializeHelper.parseString(request);
            String idCardNo = SerializeHelper.parseString(request);
            String key = OssHelper.getImagePath(account, idCardNo, imgType);
            String host = OSS_BUCKET + "." + OSS_SERVICE.substring("http://".length());
            String path = key;
            if (action == OssRequest.ACTION_GET)
                path = stored(host, "/" + key) ? "http://" + host + "/" + key : "";
            objects.add(new OssObject().setService(OSS_SERVICE).setBucket(OSS_BUCKET).setPath(path));
        }
        // OSS_Action_RS reads one OssResponse: version, STS key, secret and token, then the objects.
        ByteSerialize response = new ByteSerialize();
        response.putInt(1);
        // The key id, secret and token here are a fixed string and two fresh random UUIDs, so no
        // OSS request can be signed with them; a real OSS backend answers with temporary
        // credentials that a security token service has issued.
        response.putString("STS.stand-in");
        response.putString(UUID.randomUUID().toString());
        response.putString(UUID.randomUUID().toString());
        response.put(objects);
        ByteSerialize reply = new ByteSerialize();
        reply.putArray(response.toArray());
        return Reply.ok(reply.toArray());
    }

    /** Whether the stand-in's bucket host holds the object (asked over HTTP, as the app would fetch it). */
    private static boolean stored(String host, String path) throws Exception
    {
        try (Socket socket = new Socket(Backend.ADDRESS, WebServer.PORT))
        {
            socket.getOutputStream().write(String.format("GET %s HTTP/1.1\r\nHost: %s\r\nConnection: close\r\n\r\n", path, host)
                    .getBytes(StandardCharsets.UTF_8));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return status != null && status.split(" ")[1].equals("200");
        }
    }

    /**
     * Authorises the account's person (made on first use) in a building until expireTime and
     * places it in the room; returns the person's id.
     */
    private int authorise(String serverId, String phoneNo, String name, String idNo, int buildId, int houseId,
            Timestamp expireTime) throws Exception
    {
        int personId = person(serverId, phoneNo, name, idNo);
        String account = null;
        try (ResultSet rs = query("SELECT [Index] FROM UserInfo WHERE strPhoneNo = ?", phoneNo))
        {
            if (rs.next())
                account = rs.getString(1);
        }
        if (update("UPDATE " + cloud("MJAreaAuthorInfo", serverId) + " SET IsEnabled = 1, PhoneNo = ?, FullName = ?, IdCardNo = ?,"
                + " ExpireTime = ? WHERE AreaID = ? AND PersonnelID = ?", phoneNo, name, idNo, expireTime, buildId, personId) == 0)
            update("INSERT INTO " + cloud("MJAreaAuthorInfo", serverId) + " (AreaID, PersonnelID, IsPersonnel, IsEnabled, PhoneNo,"
                    + " FullName, IdCardNo, ExpireTime) VALUES (?, ?, 1, 1, ?, ?, ?, ?)", buildId, personId, phoneNo, name, idNo, expireTime);
        if (update("UPDATE " + cloud("PersonnelRoomInfo", serverId) + " SET RoomID = ?, UserName = ?, strCertificate = ?,"
                + " MAXPersonnelID = ? WHERE UserID = ? AND BuildingID = ?", houseId, name, idNo, account, personId, buildId) == 0)
            update("INSERT INTO " + cloud("PersonnelRoomInfo", serverId) + " (UserID, BuildingID, RoomID, UserName, strCertificate,"
                    + " MAXPersonnelID) VALUES (?, ?, ?, ?, ?, ?)", personId, buildId, houseId, name, idNo, account);
        return personId;
    }

    /** The person of the server whose NotifyPhoneNumber is this phone number, made on first use; returns its id. */
    private int person(String serverId, String phoneNo, String name, String idNo) throws Exception
    {
        int personId = cardHolder(serverId, phoneNo);
        if (personId != 0)
            return personId;
        try (ResultSet rs = query("SELECT COALESCE(MAX(nID), 1000) + 1 FROM " + low("CardHolderTable", serverId)))
        {
            rs.next();
            personId = rs.getInt(1);
        }
        update("INSERT INTO " + low("CardHolderTable", serverId) + " (nID, strName, strSocialSecurity) VALUES (?, ?, ?)",
                personId, name, idNo);
        setExtData(serverId, personId, "NotifyPhoneNumber", phoneNo);
        return personId;
    }

    private boolean exists(int applyId) throws SQLException
    {
        try (ResultSet rs = query("SELECT 1 FROM SetCardRequestInfo WHERE ID = ?", applyId))
        {
            return rs.next();
        }
    }



    private static Timestamp time(Date date)
    {
        return date == null ? null : new Timestamp(date.getTime());
    }

    private static Object[] append(Object[] values, Object... more)
    {
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return all;
    }
}
