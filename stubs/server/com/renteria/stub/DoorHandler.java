// Backend stand-in: the building and door requests. An account sees the buildings it manages
// (LandlordManageScope; building 0 is every building of the server) or is authorised in
// (MJAreaAuthorInfo@<server>, by phone number), and their doors (NameObject in the low-layer
// schema, nState in stubs/seed-doors.sql). A phone open writes MobilePhoneOpenDoorLog, opens the
// door (0xF001 to every online phone), and the lock closes again a few seconds later. A landlord
// sets a renter's phone rights per door (MAX 0x59/0x5A, RenterDoorPower in the low-layer schema);
// a door the renter's rights disable refuses the renter's phone.
package com.renteria.stub;

import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.AreaInfoRequestItem;
import com.renteria.communication.message.AreaInfoResponseItem;
import com.renteria.communication.message.DoorInfo;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Answers the building and door messages listed in handles() under the mDb lock, reading building,
 * room, door, rights and open-log tables for each server. builds(phoneNo) gathers the account's
 * buildings per server, and the doors, rights and open-door paths all check against that set. An
 * open passes four checks in order: the door exists, its building is in that set, its rights lack
 * the disabled bit, and fewer than OPENS_PER_DAY opens are logged since midnight. It then logs the
 * open, sets the door to ONLINE_OPEN and pushes the state to online sessions. A daemon thread sets
 * ONLINE_CLOSED RELOCK_SECONDS later, taking the same lock.
 */
class DoorHandler extends Handler
{
    private static final int DOORS = 0x01, OPEN_DOOR = 0x02, DOOR_STATES = 0x07, BUILDS = 0x12, SYNC_BUILD = 0x23, BUILDS_BY_KEY = 0x4D;
    private static final int SET_RENTER_POWER = 0x59, RENTER_POWER = 0x5A;
    private static final int DOOR_STATE = 0xF001;
    /** Door states: bit 0x04 online, bit 0x01 open. */
    private static final int ONLINE_CLOSED = 0x04, ONLINE_OPEN = 0x05;
    /** Phone opens a phone number has per door and day. */
    private static final int OPENS_PER_DAY = 10;
    private static final int RELOCK_SECONDS = 5;
    private static final int IDENTITY_LANDLORD = 2;

    private final ScheduledExecutorService mLocks = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread t = new Thread(r, "backend-locks");
        t.setDaemon(true);
        return t;
    });

    DoorHandler(Backend backend)
    {
        super(backend);
    }

    static boolean handles(int id)
    {
        switch (id)
        {
            case DOORS: case OPEN_DOOR: case DOOR_STATES: case BUILDS: case SYNC_BUILD: case BUILDS_BY_KEY: case SET_RENTER_POWER: case RENTER_POWER:
                return true;
            default:
                return false;
        }
    }

    Reply handle(Session session, int id, ByteBuffer body) throws Exception
    {
        synchronized (mDb)
        {
            switch (id)
            {
                case DOORS:
                    return doors(session);
                case OPEN_DOOR:
                    return openDoor(session, body);
                case DOOR_STATES:
                    return doorStates(body);
                case BUILDS:
                    SerializeHelper.parseIMsgSerializes(body, AreaInfoRequestItem.class);
                    String phoneNo = SerializeHelper.parseString(body);
                    return builds(builds(phoneNo == null || phoneNo.isEmpty() ? session.mPhoneNo : phoneNo));
                case SYNC_BUILD:
                    // The cloud copies are the stand-in's own tables: always in step.
                    return Reply.ok(null);
                case SET_RENTER_POWER:
                    return setRenterPower(body);
                case RENTER_POWER:
                    return renterPower(body);
                default:
                    AccountKey key = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
                    return builds(buildsByIdNo(key.getValue()));
            }
        }
    }

    /** MA 0x12 / 0x4D reply: one AreaInfoResponseItem per server with its buildings. */
    private Reply builds(Map<String, Set<Integer>> builds) throws Exception
    {
        List<AreaInfoResponseItem> items = new ArrayList<>();
        for (Map.Entry<String, Set<Integer>> server : builds.entrySet())
        {
            AreaInfoResponseItem item = new AreaInfoResponseItem().setServerId(server.getKey());
            for (int buildId : server.getValue())
                item.getAreaInfoList().add(build(server.getKey(), buildId));
            item.setAreaCount(item.getAreaInfoList().size());
            items.add(item);
        }
        return Reply.ok(SerializeHelper.makeIMsgSerializes(items));
    }

    private AreaInfo build(String serverId, int buildId) throws SQLException
    {
        AreaInfo build = new AreaInfo().setId(buildId);
        try (ResultSet rs = query(String.format("SELECT A.strName, E.GPSType, E.Longitude, E.Latitude FROM %s A LEFT JOIN %s E ON E.BuildingID = A.nID WHERE A.nID = ?",
                cloud("AreaInfo", serverId), cloud("BuildingExtInfo", serverId)), buildId))
        {
            if (rs.next())
            {
                build.setName(rs.getString(1)).setPath(rs.getString(1));
                build.setGpsType(rs.getInt(2));
                build.setGpsX(rs.getDouble(3));
                build.setGpsY(rs.getDouble(4));
            }
        }
        try (ResultSet rs = query(String.format("SELECT COUNT(DISTINCT R.Floor) FROM %s R JOIN %s B ON B.ChildID = R.nID WHERE B.ContainerID = ?",
                cloud("RoomInfo", serverId), cloud("BuildingRoomInfo", serverId)), buildId))
        {
            rs.next();
            build.setFloorCount(rs.getInt(1));
        }
        try (ResultSet rs = query("SELECT TOP 1 U.strUserName, U.strPhoneNo FROM LandlordManageScope S JOIN UserInfo U ON U.[Index] = S.LandlordID"
                + " WHERE S.LowLayerServiceGuid = ? AND S.BuildingID IN (?, 0) AND S.UserIdentity = ?", serverId, buildId, IDENTITY_LANDLORD))
        {
            if (rs.next())
                build.setInChargerName(rs.getString(1)).setInChargerPhoneNo(rs.getString(2));
        }
        return build;
    }

    /** The buildings a phone number manages or is authorised in, by server. */
    private Map<String, Set<Integer>> builds(String phoneNo) throws SQLException
    {
        Map<String, Set<Integer>> builds = new LinkedHashMap<>();
        try (ResultSet rs = query("SELECT S.LowLayerServiceGuid, S.BuildingID FROM LandlordManageScope S JOIN UserInfo U ON U.[Index] = S.LandlordID"
                + " WHERE U.strPhoneNo = ?", phoneNo))
        {
            while (rs.next())
            {
                String serverId = rs.getString(1);
                if (rs.getInt(2) != 0)
                    builds.computeIfAbsent(serverId, k -> new TreeSet<>()).add(rs.getInt(2));
                else
                    try (ResultSet all = query(String.format("SELECT nID FROM %s", cloud("AreaInfo", serverId))))
                    {
                        while (all.next())
                            builds.computeIfAbsent(serverId, k -> new TreeSet<>()).add(all.getInt(1));
                    }
            }
        }
        for (String serverId : servers())
            try (ResultSet rs = query(String.format("SELECT AreaID FROM %s WHERE PhoneNo = ? AND IsEnabled = 1", cloud("MJAreaAuthorInfo", serverId)), phoneNo))
            {
                while (rs.next())
                    builds.computeIfAbsent(serverId, k -> new TreeSet<>()).add(rs.getInt(1));
            }
        return builds;
    }

    /** MA 0x4D: the buildings a person (by ID card number) is authorised in. */
    private Map<String, Set<Integer>> buildsByIdNo(String idNo) throws SQLException
    {
        Map<String, Set<Integer>> builds = new LinkedHashMap<>();
        for (String serverId : servers())
            try (ResultSet rs = query(String.format("SELECT AreaID FROM %s WHERE UPPER(IdCardNo) = UPPER(?) AND IsEnabled = 1", cloud("MJAreaAuthorInfo", serverId)), idNo))
            {
                while (rs.next())
                    builds.computeIfAbsent(serverId, k -> new TreeSet<>()).add(rs.getInt(1));
            }
        return builds;
    }

    private List<String> servers() throws SQLException
    {
        List<String> servers = new ArrayList<>();
        try (ResultSet rs = query("SELECT DISTINCT LowLayerServiceGuid FROM LandlordManageScope"))
        {
            while (rs.next())
                servers.add(rs.getString(1));
        }
        return servers;
    }

    /** MA 0x01: the doors of the account's buildings, by server and building (DoorInfoResponseItem). */
    private Reply doors(Session session) throws Exception
    {
        List<byte[]> items = new ArrayList<>();
        for (Map.Entry<String, Set<Integer>> server : builds(session.mPhoneNo).entrySet())
        {
            String serverId = server.getKey();
            ByteSerialize item = new ByteSerialize();
            item.putInt(2);
            item.putServerId(serverId, true);
            ByteSerialize groups = new ByteSerialize();
            int total = 0;
            for (int buildId : server.getValue())
            {
                List<DoorInfo> doors = doors(serverId, buildId, session.mPhoneNo);
                groups.putInt(buildId);
                groups.put(doors);
                total += doors.size();
            }
            item.putInt(total);
            item.putInt(server.getValue().size());
            item.put(groups.toArray());
            item.putString(null);
            items.add(item.toArray());
        }
        ByteSerialize body = new ByteSerialize();
        body.putInt(items.size());
        for (byte[] item : items)
            body.put(SerializeHelper.makeByteArray(item));
        return Reply.ok(body.toArray());
    }

    /** The doors of a building as a phone number has them: its opens left today, whether it ever opened each, its rights there. */
    private List<DoorInfo> doors(String serverId, int buildId, String phoneNo) throws SQLException
    {
        List<DoorInfo> doors = new ArrayList<>();
        try (ResultSet rs = query(String.format("SELECT N.nID, N.strName, A.strName FROM %s N JOIN %s A ON A.nID = N.nAreaID WHERE N.nAreaID = ? ORDER BY N.nID",
                low("NameObject", serverId), cloud("AreaInfo", serverId)), buildId))
        {
            while (rs.next())
            {
                DoorInfo door = new DoorInfo();
                door.setDoorId(rs.getInt(1));
                door.setDoorName(rs.getString(2));
                door.setDoorDesc(rs.getString(3));
                door.setDoorPath(rs.getString(3));
                door.setOpenCountTotal(OPENS_PER_DAY);
                door.setOpenCountRest(OPENS_PER_DAY - opensToday(serverId, door.getDoorId(), phoneNo));
                if (hasOpened(serverId, door.getDoorId(), phoneNo))
                    door.setAttributeState(DoorInfo.ATTRIBUTE_STATE_HAS_EVER_OPEND);
                door.setAttribute(power(serverId, door.getDoorId(), phoneNo));
                doors.add(door);
            }
        }
        return doors;
    }

    /**
     * MAX 0x5A: renter key (phone number), server, and the renter's building (RenterPowerByDoorDialog
     * sends the building where the message names a door); answers the building's doors with the
     * renter's rights (DoorInfo list).
     */
    private Reply renterPower(ByteBuffer body) throws Exception
    {
        AccountKey renter = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
        String serverId = SerializeHelper.parseGuid(body, true);
        int buildId = body.getInt();
        return Reply.ok(SerializeHelper.makeIMsgSerializes(doors(serverId, buildId, renter.getValue())));
    }

    /** MAX 0x59: renter key (phone number), server, then door and attribute pairs; keeps the renter's rights per door. */
    private Reply setRenterPower(ByteBuffer body) throws Exception
    {
        AccountKey renter = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
        String serverId = SerializeHelper.parseGuid(body, true);
        for (int i = body.getInt(); i > 0; i--)
        {
            int doorId = body.getInt();
            int attribute = body.getInt();
            update(String.format("MERGE INTO %s (strPhoneNumber, nDeviceID, nAttribute) KEY (strPhoneNumber, nDeviceID) VALUES (?, ?, ?)",
                    low("RenterDoorPower", serverId)), renter.getValue(), doorId, attribute);
        }
        return Reply.ok(null);
    }

    /** MA 0x07: per server, each asked door's state. */
    private Reply doorStates(ByteBuffer body) throws Exception
    {
        ByteSerialize reply = new ByteSerialize();
        int servers = body.getInt();
        reply.putInt(servers);
        for (int i = 0; i < servers; i++)
        {
            String serverId = SerializeHelper.parseGuid(body, true);
            int count = body.getInt();
            List<int[]> states = new ArrayList<>();
            for (int j = 0; j < count; j++)
            {
                int doorId = body.getInt();
                try (ResultSet rs = query(String.format("SELECT nState FROM %s WHERE nID = ?", low("NameObject", serverId)), doorId))
                {
                    if (rs.next())
                        states.add(new int[]{doorId, rs.getInt(1)});
                }
            }
            reply.putServerId(serverId, true);
            reply.putInt(states.size());
            for (int[] state : states)
            {
                reply.putInt(state[0]);
                reply.putInt(state[1]);
            }
        }
        return Reply.ok(reply.toArray());
    }

    /** MA 0x02: opens a door of the account's buildings; the reply holds the opens left today. */
    private Reply openDoor(Session session, ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int doorId = body.getInt();
        int buildId;
        try (ResultSet rs = query(String.format("SELECT nAreaID FROM %s WHERE nID = ?", low("NameObject", serverId)), doorId))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_DOOR_NOT_FOUND);
            buildId = rs.getInt(1);
        }
        Set<Integer> builds = builds(session.mPhoneNo).get(serverId);
        if (builds == null || !builds.contains(buildId))
            return Reply.error(MAMessageHead.RESULT_CODE_NOT_IN_MANAGE_SCOPE);
        if ((power(serverId, doorId, session.mPhoneNo) & DoorInfo.ATTRIBUTE_DISABLED) != 0)
            return Reply.error(MAMessageHead.RESULT_CODE_OPEN_DOOR_LIMITED);
        int rest = OPENS_PER_DAY - opensToday(serverId, doorId, session.mPhoneNo);
        if (rest <= 0)
            return Reply.error(MAMessageHead.RESULT_CODE_OPEN_DOOR_TIMES_OVER_LIMITED);

        int logId;
        try (PreparedStatement ps = prepare(String.format("INSERT INTO %s (strPhoneNumber, nDeviceID, dtOperateTime) VALUES (?, ?, CURRENT_TIMESTAMP)",
                low("MobilePhoneOpenDoorLog", serverId)), Statement.RETURN_GENERATED_KEYS, session.mPhoneNo, doorId))
        {
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            logId = keys.getInt(1);
        }
        update(String.format("INSERT INTO %s (nID, nCardHolderID) VALUES (?, ?)", low("MobilePhoneOpenDoorLogHelp", serverId)),
                logId, cardHolder(serverId, session.mPhoneNo));
        setState(serverId, doorId, ONLINE_OPEN);
        mLocks.schedule(() ->
        {
            synchronized (mDb)
            {
                setState(serverId, doorId, ONLINE_CLOSED);
            }
            return null;
        }, RELOCK_SECONDS, TimeUnit.SECONDS);

        ByteSerialize reply = new ByteSerialize();
        reply.putInt(rest - 1);
        return Reply.ok(reply.toArray());
    }

    /** Sets a door's state and pushes it (0xF001) to every online phone. */
    private void setState(String serverId, int doorId, int state) throws Exception
    {
        update(String.format("UPDATE %s SET nState = ? WHERE nID = ?", low("NameObject", serverId)), state, doorId);
        ByteSerialize push = new ByteSerialize();
        push.putServerId(serverId, true);
        push.putInt(doorId);
        push.putInt(state);
        for (Session online : mBackend.mOnline.values())
            online.push(DOOR_STATE, push.toArray());
    }

    private int opensToday(String serverId, int doorId, String phoneNo) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT COUNT(*) FROM %s WHERE nDeviceID = ? AND strPhoneNumber = ? AND dtOperateTime >= CAST(CURRENT_DATE AS TIMESTAMP)",
                low("MobilePhoneOpenDoorLog", serverId)), doorId, phoneNo))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    private boolean hasOpened(String serverId, int doorId, String phoneNo) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT TOP 1 nID FROM %s WHERE nDeviceID = ? AND strPhoneNumber = ?",
                low("MobilePhoneOpenDoorLog", serverId)), doorId, phoneNo))
        {
            return rs.next();
        }
    }

    /** A phone number's rights at a door (DoorInfo attribute): 0 unless a landlord set them. */
    private int power(String serverId, int doorId, String phoneNo) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT nAttribute FROM %s WHERE nDeviceID = ? AND strPhoneNumber = ?",
                low("RenterDoorPower", serverId)), doorId, phoneNo))
        {
            return rs.next() ? rs.getInt(1) : DoorInfo.ATTRIBUTE_NONE;
        }
    }
}
