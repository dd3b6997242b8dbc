// Backend stand-in: the card requests. Persons live in the low-layer CardHolderTable (found by
// their account or NotifyPhoneNumber), their rooms in PersonnelRoomInfo@<server>, their building
// authorisations in MJAreaAuthorInfo@<server> and their cards in MJPersonelCardInfo@<server>;
// open-card requests in SetCardRequestInfo. MA 0x0F/0x48 add a person, 0x0B opens a card,
// 0x09 authorises, 0x1D defers/enables/disables an authorisation, 0x22/0x25/0x31 take back or
// set cards, 0x24 removes a person, MAX 0x60 checks out, 0x0C/0x20/0x1F are open-card requests,
// 0x4B/0x53/0x54 read person properties, 0x4C/0x4F bind and activate, 0x50/0x5E configs, 0x52 GPS,
// 0x5F checks an SMS code, 0x1C answers the persons authorised in a building, 0x57 refreshes
// nothing. MA 0x0A with listening on makes the building's desk reader read a card (CardReaderQueue
// in stubs/seed-cards.sql, else a new blank one) and pushes it as 0xF003.
package com.renteria.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AuthorInfo;
import com.renteria.communication.message.BuildAuthorInfo;
import com.renteria.communication.message.BuildGpsInfo;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.CardRecord;
import com.renteria.communication.message.HousePath;
import com.renteria.communication.message.LowServiceExConfig;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.communication.message.Personnel;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class CardHandler extends Handler
{
    private static final int AUTHORISE = 0x09, READ_CARD = 0x0A, OPEN_CARD = 0x0B, APPLY = 0x0C, SET_PERSON = 0x0F;
    private static final int REFRESH = 0x1C, SET_AUTHOR = 0x1D, CLOSE_APPLY = 0x1F, APPLIES = 0x20, CARD_STATE = 0x22;
    private static final int CANCEL_PERSON = 0x24, SET_CARD = 0x25, SET_CARDS = 0x31, AUTHOR = 0x48, EXT_DATA = 0x4B, BIND = 0x4C, ACTIVATE = 0x4F;
    private static final int SERVICE_CONFIG = 0x50, SET_GPS = 0x52, GUARDIANS = 0x53, CHILDREN = 0x54, REFRESH_AUTHOR = 0x57, SERVER_CONFIG = 0x5E;
    private static final int CHECK_CODE = 0x5F, CHECK_OUT = 0x60;
    private static final int CARD_READ = 0xF003;
    /** MAMsg0x0000001D operations. */
    private static final int DEFER = 0, ENABLE = 1, DISABLE = 2, DELETE = 3;
    /** MAMsg0x00000022 operations. */
    private static final int LOST = 0, UNLOST = 1, BACK = 2;
    private static final int CARD_STATE_ACTIVATED = 1, CARD_STATE_LOST = 2;
    private static final int HARDWARE_IC_CARD = 1;
    /** AccountKey type of a low-layer person id. */
    private static final int KEY_LOW_PEOPLE_ID = 1, KEY_ID_CARD_NO = 3;
    /** Days an open-card request that names no expiry waits for the landlord (as the seeded one). */
    private static final int APPLY_DAYS = 7;


    CardHandler(Backend backend)
    {
        super(backend);
    }

    static boolean handles(int id)
    {
        switch (id)
        {
            case AUTHORISE: case READ_CARD: case OPEN_CARD: case APPLY: case SET_PERSON: case REFRESH:
            case SET_AUTHOR: case CLOSE_APPLY: case APPLIES: case CARD_STATE: case CANCEL_PERSON: case SET_CARD:
            case SET_CARDS: case AUTHOR: case EXT_DATA: case BIND: case ACTIVATE: case SERVICE_CONFIG: case SET_GPS:
            case GUARDIANS: case CHILDREN: case REFRESH_AUTHOR: case SERVER_CONFIG: case CHECK_CODE: case CHECK_OUT:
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
                case AUTHORISE:
                    return authorise(body);
                case READ_CARD:
                    return readCard(session, body);
                case OPEN_CARD:
                    return openCard(body);
                case APPLY:
                    return apply(session, body);
                case SET_PERSON:
                    return setPerson(body);
                case REFRESH:
                    return authors(body);
                case REFRESH_AUTHOR:
                    // The cloud copies of the building's tables are the only copies here: nothing to refresh.
                    return Reply.ok(null);
                case SET_AUTHOR:
                    return setAuthor(body);
                case CLOSE_APPLY:
                    return closeApply(body);
                case APPLIES:
                    return applies(body);
                case CARD_STATE:
                    return cardState(body);
                case CANCEL_PERSON:
                    return cancelPerson(body);
                case SET_CARD:
                    return setCard(body);
                case SET_CARDS:
                    return setCards(body);
                case AUTHOR:
                    return authorByLandlord(body);
                case EXT_DATA:
                    return extData(body);
                case BIND:
                    return bindAccount(body);
                case ACTIVATE:
                    return activate(body);
                case SERVICE_CONFIG:
                    return serviceConfig(body);
                case SET_GPS:
                    return setGps(body);
                case GUARDIANS:
                    return queryPersons(body);
                case CHILDREN:
                    return queryChildren(body);
                case SERVER_CONFIG:
                    return serverConfig(body);
                case CHECK_CODE:
                    return checkSecurityCode(body);
                default:
                    return checkOut(body);
            }
        }
    }

    /** 0x09: server-to-building map, phone number; authorises the person in each building. Answers a result per server. */
    private Reply authorise(ByteBuffer body) throws Exception
    {
        int count = body.getInt();
        List<String> servers = new ArrayList<>();
        List<int[]> builds = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            servers.add(SerializeHelper.parseGuid(body, true));
            int[] ids = new int[body.getInt()];
            for (int j = 0; j < ids.length; j++)
                ids[j] = body.getInt();
            builds.add(ids);
        }
        String phoneNo = SerializeHelper.parseString(body);
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(count);
        for (int i = 0; i < count; i++)
        {
            String serverId = servers.get(i);
            int person = person(serverId, phoneNo);
            int result = person == 0 ? MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND : 0;
            for (int buildId : builds.get(i))
                if (person != 0 && authorId(serverId, buildId, person) == 0)
                    authorise(serverId, buildId, person, null);
            reply.putServerId(serverId, true);
            reply.putInt(result);
        }
        return Reply.ok(reply.toArray());
    }

    /** 0x0A: server, building, door, listen flag. Answers no building config; listening, the reader reads a card. */
    private Reply readCard(Session session, ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int buildId = body.getInt();
        body.getInt();
        boolean listen = body.getInt() == 1;
        if (listen)
        {
            byte[] card = cardOnReader(serverId, buildId);
            Thread t = new Thread(() -> {
                try
                {
                    Thread.sleep(300);
                } catch (InterruptedException e)
                {
                    return;
                }
                session.push(CARD_READ, card);
            }, "backend-card-reader");
            t.setDaemon(true);
            t.start();
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putString("");
        return Reply.ok(reply.toArray());
    }

    /** The 0xF003 body of the card the building's reader reads now: a queued card, else a new blank one. */
    private byte[] cardOnReader(String serverId, int buildId) throws Exception
    {
        long cardNo;
        int cardType = HARDWARE_IC_CARD;
        try (ResultSet rs = query("SELECT TOP 1 ID, CardNo, HardwareCardType FROM CardReaderQueue WHERE ServerId = ? AND BuildId = ? ORDER BY ID",
                serverId, buildId))
        {
            if (rs.next())
            {
                cardNo = rs.getLong(2);
                cardType = rs.getInt(3);
                update("DELETE FROM CardReaderQueue WHERE ID = ?", rs.getInt(1));
            } else
            {
                try (ResultSet next = query("SELECT NEXT VALUE FOR BlankCardNo"))
                {
                    next.next();
                    cardNo = next.getLong(1);
                }
            }
        }
        int owner = 0;
        String phoneNo = null;
        String idCardNo = null;
        // The phone the card is bound to: the person's account where it is a cloud account's.
        try (ResultSet rs = query(String.format("SELECT C.PersonnelID, U.strPhoneNo, H.strSocialSecurity FROM %s C LEFT JOIN %s H ON H.nID = C.PersonnelID"
                + " LEFT JOIN UserInfo U ON U.strPhoneNo = H.strAccount WHERE C.CardNo = ?",
                cloud("MJPersonelCardInfo", serverId), low("CardHolderTable", serverId)), cardNo))
        {
            if (rs.next())
            {
                owner = rs.getInt(1);
                phoneNo = rs.getString(2);
                idCardNo = rs.getString(3);
            }
        }
        JsonObject expand = new JsonObject();
        if (phoneNo != null)
            expand.addProperty("phoneNO", phoneNo);
        if (idCardNo != null)
            expand.addProperty("idCard", idCardNo);
        ByteSerialize push = new ByteSerialize();
        push.putServerId(serverId, true);
        push.putInt(buildId);
        push.putInt(0);
        push.putLong(cardNo);
        push.putDate(new Date());
        push.putInt(cardType);
        push.putInt(owner);
        push.putString(owner == 0 ? "" : expand.toString());
        return push.toArray();
    }

    /**
     * 0x0B: account, server, card number, valid days, expiry, building, room. Puts the person in
     * the room, gives the card and authorises the building until the expiry.
     */
    private Reply openCard(ByteBuffer body) throws Exception
    {
        String account = SerializeHelper.parseString(body);
        String serverId = SerializeHelper.parseGuid(body, true);
        long cardNo = body.getLong();
        body.getInt();
        Date expireTime = SerializeHelper.parseOADate(body);
        int buildId = body.getInt();
        int houseId = body.getInt();
        int person = person(serverId, account);
        if (person == 0)
            person = personFromAccount(serverId, account);
        if (person == 0)
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        if (cardNo > 0)
        {
            int owner = cardOwner(serverId, cardNo);
            if (owner != 0 && owner != person)
                return Reply.error(MAMessageHead.RESULT_CODE_PERSONNEL_CARD_EXISAT);
            update(String.format("DELETE FROM %s WHERE PersonnelID = ? AND CardType = 0", cloud("MJPersonelCardInfo", serverId)), person);
            insertCard(serverId, cardNo, person, 0, CARD_STATE_ACTIVATED, HARDWARE_IC_CARD, expireTime);
        }
        if (houseId > 0)
            setRoom(serverId, person, buildId, houseId);
        authorise(serverId, buildId, person, expireTime);
        return Reply.ok(null);
    }

    /**
     * 0x0C: server, building, card number, room, expiry, landlord phone, extend data. Answers the
     * new request's id. Without an expiry (a building's QR code gives none) it waits APPLY_DAYS.
     */
    private Reply apply(Session session, ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int buildId = body.getInt();
        long cardNo = body.getLong();
        int houseId = body.getInt();
        Date expireTime = SerializeHelper.parseOADate(body);
        String landlordPhoneNo = SerializeHelper.parseString(body);
        String extendData = SerializeHelper.parseString(body);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (expireTime.getTime() <= 0)
            expireTime = new Date(now.getTime() + TimeUnit.DAYS.toMillis(APPLY_DAYS));
        int id;
        try (PreparedStatement st = prepare("INSERT INTO SetCardRequestInfo (LanlordPhoneNO, TenantPhoneNO, LowLayerServiceGuid, AreaID, RoomID, State, ExtendData, RequestTime, ExpiredTime, CardNo)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS,
                landlordPhoneNo, session.mPhoneNo, serverId, buildId, houseId, OpenCardRequest.STATE_REQUESTING, extendData, now,
                new Timestamp(expireTime.getTime()), cardNo))
        {
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys())
            {
                keys.next();
                id = keys.getInt(1);
            }
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(id);
        return Reply.ok(reply.toArray());
    }

    /** 0x0F: server, LowPersonInfo, building, room, security code. Adds or updates the person and puts them in the room. */
    private Reply setPerson(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        Person info = new Person(body);
        int buildId = body.getInt();
        int houseId = body.getInt();
        int person = savePerson(serverId, info);
        if (houseId > 0)
            setRoom(serverId, person, buildId, houseId);
        return Reply.ok(null);
    }

    /**
     * 0x48: AuthorByLandlord (house, person, cards, building authorisation): adds or updates the
     * person, puts them in the room (a child without one in their guardian's rooms), gives them
     * these cards and authorises the building until the validity chosen; without one (a child
     * card), as long as the cards last.
     */
    private Reply authorByLandlord(ByteBuffer body) throws Exception
    {
        body.getInt();
        body.getInt();
        HousePath house = SerializeHelper.parseIMsgSerialize(body, HousePath.class);
        Person info = new Person(body);
        List<CardInfo> cards = SerializeHelper.parseIMsgSerializes(body, CardInfo.class);
        BuildAuthorInfo author = SerializeHelper.parseIMsgSerialize(body, BuildAuthorInfo.class);
        String serverId = house.getServerId();
        int person = savePerson(serverId, info);
        for (CardInfo card : cards)
        {
            int owner = cardOwner(serverId, card.getCardNo());
            if (owner != 0 && owner != person)
                return Reply.error(MAMessageHead.RESULT_CODE_PERSONNEL_CARD_EXISAT);
        }
        Date end = author.getExpireTime() != null && author.getExpireTime().getTime() > 0 ? author.getExpireTime() : null;
        Date cardsEnd = null;
        update(String.format("DELETE FROM %s WHERE PersonnelID = ?", cloud("MJPersonelCardInfo", serverId)), person);
        for (CardInfo card : cards)
        {
            Date cardEnd = card.getEndTime() != null && card.getEndTime().getTime() > 0 ? card.getEndTime() : end;
            insertCard(serverId, card.getCardNo(), person, card.getType(), card.getState(), card.getCardType(), cardEnd);
            if (cardsEnd == null || cardEnd != null && cardEnd.after(cardsEnd))
                cardsEnd = cardEnd;
        }
        if (end == null)
            end = cardsEnd;
        if (house.getBuildId() == 0 && info.guardianId > 0)
        {
            // A child names no house: they live where their guardian does.
            try (ResultSet rs = query(String.format("SELECT BuildingID, RoomID FROM %s WHERE UserID = ?", cloud("PersonnelRoomInfo", serverId)), info.guardianId))
            {
                while (rs.next())
                {
                    setRoom(serverId, person, rs.getInt(1), rs.getInt(2));
                    authorise(serverId, rs.getInt(1), person, end);
                }
            }
            return Reply.ok(null);
        }
        if (house.getHouseId() > 0)
            setRoom(serverId, person, house.getBuildId(), house.getHouseId());
        authorise(serverId, house.getBuildId(), person, end);
        return Reply.ok(null);
    }

    /** 0x50: server; answers its service configuration (no payment, no notices). */
    private Reply serviceConfig(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        return Reply.ok(SerializeHelper.makeIMsgSerialize(new LowServiceExConfig().setServerId(serverId)));
    }

    /** 0x52: BuildGpsInfo; keeps the building's coordinates. */
    private Reply setGps(ByteBuffer body) throws Exception
    {
        BuildGpsInfo gps = SerializeHelper.parseIMsgSerialize(body, BuildGpsInfo.class);
        String table = cloud("BuildingExtInfo", gps.getServerId());
        update(String.format("DELETE FROM %s WHERE BuildingID = ?", table), gps.getBuildId());
        update(String.format("INSERT INTO %s (BuildingID, GPSType, Longitude, Latitude) VALUES (?, ?, ?, ?)", table),
                gps.getBuildId(), gps.getGpsType(), gps.getGpsX(), gps.getGpsY());
        return Reply.ok(null);
    }

    /** 0x5E: flag, servers; answers the first server's configuration: no extra checks. */
    private Reply serverConfig(ByteBuffer body) throws Exception
    {
        body.getInt();
        int count = body.getInt();
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(count);
        for (int i = 0; i < count; i++)
        {
            reply.putServerId(SerializeHelper.parseGuid(body, true), true);
            reply.putString("{\"ExtConfig\":0}");
        }
        return Reply.ok(reply.toArray());
    }

    /** 0x5F: security code, reusable flag, phone number, key; the code MA 0x06 sent to that phone, used up here. */
    private Reply checkSecurityCode(ByteBuffer body) throws Exception
    {
        short code = body.getShort();
        body.getInt();
        String phoneNo = SerializeHelper.parseString(body);
        if (update("DELETE FROM SecurityCode WHERE strPhoneNo = ? AND nCode = ?", phoneNo, (int) code) == 0)
            return Reply.error(MAMessageHead.RESULT_CODE_SECURITY_CODE_ERROR);
        return Reply.ok(null);
    }

    /**
     * 0x1C: server, building; answers the latest authorisation record id and the persons
     * authorised in the building (AuthorInfo with their cards).
     */
    private Reply authors(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int buildId = body.getInt();
        List<AuthorInfo> authors = new ArrayList<>();
        int latest = 0;
        try (ResultSet rs = query(String.format("SELECT A.AuthorRecordID, A.PersonnelID, ISNULL(H.strName, A.FullName), ISNULL(H.strSocialSecurity, A.IdCardNo),"
                + " A.PhoneNo, A.ExpireTime, A.IsEnabled FROM %s A LEFT JOIN %s H ON H.nID = A.PersonnelID WHERE A.AreaID = ? AND A.IsPersonnel = TRUE"
                + " ORDER BY A.AuthorRecordID", cloud("MJAreaAuthorInfo", serverId), low("CardHolderTable", serverId)), buildId))
        {
            while (rs.next())
            {
                AuthorInfo author = new AuthorInfo()
                        .setServerId(serverId)
                        .setAuthorRecordId(rs.getInt(1))
                        .setPersonnel(new Personnel().setType(Personnel.TYPE_PERSONNEL).setNo(rs.getInt(2)).setName(rs.getString(3))
                                .setIdCardNo(rs.getString(4)).setPhoneNumber(rs.getString(5)))
                        .setExpireTime(rs.getTimestamp(6))
                        .setEnabled(rs.getBoolean(7));
                try (ResultSet cards = query(String.format("SELECT CardType, CardNo, ValidStartTime, ValidEndTime, CardState, HardwareCardType FROM %s WHERE PersonnelID = ?",
                        cloud("MJPersonelCardInfo", serverId)), rs.getInt(2)))
                {
                    while (cards.next())
                        author.getCardRecords().add(new CardRecord().setType(cards.getInt(1)).setNo(cards.getLong(2)).setValidStartTime(cards.getTimestamp(3))
                                .setValidEndTime(cards.getTimestamp(4)).setCardState(cards.getInt(5)).setCardType(cards.getInt(6)));
                }
                authors.add(author);
                latest = Math.max(latest, rs.getInt(1));
            }
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(latest);
        reply.put(SerializeHelper.makeIMsgSerializes(authors));
        return Reply.ok(reply.toArray());
    }

    /** 0x1D: server, operation, authorisation record, expiry: defers, enables, disables or deletes it. */
    private Reply setAuthor(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int operation = body.getInt();
        int authorId = body.getInt();
        Date expireTime = SerializeHelper.parseOADate(body);
        String table = cloud("MJAreaAuthorInfo", serverId);
        int person;
        try (ResultSet rs = query(String.format("SELECT PersonnelID FROM %s WHERE AuthorRecordID = ?", table), authorId))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_OBJECT_NOT_FOUND);
            person = rs.getInt(1);
        }
        switch (operation)
        {
            case DEFER:
                Timestamp end = new Timestamp(expireTime.getTime());
                update(String.format("UPDATE %s SET ExpireTime = ? WHERE AuthorRecordID = ?", table), end, authorId);
                update(String.format("UPDATE %s SET ValidEndTime = ? WHERE PersonnelID = ?", cloud("MJPersonelCardInfo", serverId)), end, person);
                break;
            case ENABLE:
            case DISABLE:
                update(String.format("UPDATE %s SET IsEnabled = ? WHERE AuthorRecordID = ?", table), operation == ENABLE, authorId);
                break;
            case DELETE:
                update(String.format("DELETE FROM %s WHERE AuthorRecordID = ?", table), authorId);
                break;
            default:
                return Reply.error(MAMessageHead.RESULT_CODE_MSG_PARAM_ERROR);
        }
        return Reply.ok(null);
    }

    /** 0x1F: request id; ends the open-card request. */
    private Reply closeApply(ByteBuffer body) throws Exception
    {
        int id = body.getInt();
        if (update("UPDATE SetCardRequestInfo SET State = ? WHERE ID = ?", OpenCardRequest.STATE_END, id) == 0)
            return Reply.error(MAMessageHead.RESULT_CODE_SET_CARD_REQUEST_NOT_FOUND);
        return Reply.ok(null);
    }

    /** 0x20: landlord phone; answers the open-card requests waiting for that landlord. */
    private Reply applies(ByteBuffer body) throws Exception
    {
        String landlordPhoneNo = SerializeHelper.parseString(body);
        List<OpenCardRequest> requests = new ArrayList<>();
        try (ResultSet rs = query("SELECT S.*, U.strUserName FROM SetCardRequestInfo S LEFT JOIN UserInfo U ON U.strPhoneNo = S.TenantPhoneNO"
                + " WHERE S.LanlordPhoneNO = ? AND S.State = ? AND S.ExpiredTime > CURRENT_TIMESTAMP ORDER BY S.RequestTime",
                landlordPhoneNo, OpenCardRequest.STATE_REQUESTING))
        {
            while (rs.next())
            {
                OpenCardRequest request = new OpenCardRequest()
                        .setId(rs.getInt("ID"))
                        .setServerId(rs.getString("LowLayerServiceGuid"))
                        .setExtendData(rs.getString("ExtendData"));
                request.setRenterId(rs.getString("TenantPhoneNO"));
                request.setRenterName(rs.getString("strUserName"));
                request.setBuildId(rs.getInt("AreaID"));
                request.setCardNo(rs.getLong("CardNo"));
                request.setRequestTime(rs.getTimestamp("RequestTime"));
                request.setHouseId(rs.getInt("RoomID"));
                request.setExpiredTime(rs.getTimestamp("ExpiredTime"));
                request.setState(rs.getInt("State"));
                requests.add(request);
            }
        }
        return Reply.ok(SerializeHelper.makeIMsgSerializes(requests));
    }

    /** 0x22: server, operation, person, card number (0: all the person's cards), card type. */
    private Reply cardState(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int operation = body.getInt();
        int person = body.getInt();
        long cardNo = body.getLong();
        String table = cloud("MJPersonelCardInfo", serverId);
        String where = cardNo == 0 ? "PersonnelID = ?" : "PersonnelID = ? AND CardNo = ?";
        Object[] args = cardNo == 0 ? new Object[]{person} : new Object[]{person, cardNo};
        int count;
        switch (operation)
        {
            case LOST:
                count = update(String.format("UPDATE %s SET CardState = BITOR(CardState, %d) WHERE %s", table, CARD_STATE_LOST, where), args);
                break;
            case UNLOST:
                count = update(String.format("UPDATE %s SET CardState = BITAND(CardState, %d) WHERE %s", table, ~CARD_STATE_LOST, where), args);
                break;
            default:
                // BACK and BLACK_LIST take the card away from the person.
                count = update(String.format("DELETE FROM %s WHERE %s", table, where), args);
                break;
        }
        if (count == 0)
            return Reply.error(MAMessageHead.RESULT_CODE_NO_CARD);
        return Reply.ok(null);
    }

    /** 0x24: server, person, phone number; removes the person with their rooms, authorisations and cards. */
    private Reply cancelPerson(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int person = body.getInt();
        if (update(String.format("DELETE FROM %s WHERE nID = ?", low("CardHolderTable", serverId)), person) == 0)
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        update(String.format("DELETE FROM %s WHERE nID = ? AND nClassID = %d", low("ObjectExtData", serverId), CLASS_CARD_HOLDER), person);
        update(String.format("DELETE FROM %s WHERE PersonnelID = ?", cloud("MJPersonelCardInfo", serverId)), person);
        update(String.format("DELETE FROM %s WHERE PersonnelID = ?", cloud("MJAreaAuthorInfo", serverId)), person);
        update(String.format("DELETE FROM %s WHERE UserID = ?", cloud("PersonnelRoomInfo", serverId)), person);
        return Reply.ok(null);
    }

    /** 0x25: server, person, card number, valid days, end date; gives the person this IC card until the end date. */
    private Reply setCard(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int person = body.getInt();
        long cardNo = body.getLong();
        body.getInt();
        Date endDate = SerializeHelper.parseOADate(body);
        if (!personExists(serverId, person))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        int owner = cardOwner(serverId, cardNo);
        if (owner != 0 && owner != person)
            return Reply.error(MAMessageHead.RESULT_CODE_PERSONNEL_CARD_EXISAT);
        update(String.format("DELETE FROM %s WHERE PersonnelID = ? AND CardType = 0", cloud("MJPersonelCardInfo", serverId)), person);
        insertCard(serverId, cardNo, person, 0, CARD_STATE_ACTIVATED, HARDWARE_IC_CARD, endDate);
        return Reply.ok(null);
    }

    /** 0x31: server, person, cards; the person's cards become these. */
    private Reply setCards(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int person = body.getInt();
        List<CardInfo> cards = SerializeHelper.parseIMsgSerializes(body, CardInfo.class);
        if (!personExists(serverId, person))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        for (CardInfo card : cards)
        {
            int owner = cardOwner(serverId, card.getCardNo());
            if (owner != 0 && owner != person)
                return Reply.error(MAMessageHead.RESULT_CODE_PERSONNEL_CARD_EXISAT);
        }
        Date authorEnd = null;
        try (ResultSet rs = query(String.format("SELECT MAX(ExpireTime) FROM %s WHERE PersonnelID = ?", cloud("MJAreaAuthorInfo", serverId)), person))
        {
            if (rs.next())
                authorEnd = rs.getTimestamp(1);
        }
        update(String.format("DELETE FROM %s WHERE PersonnelID = ?", cloud("MJPersonelCardInfo", serverId)), person);
        for (CardInfo card : cards)
            insertCard(serverId, card.getCardNo(), person, card.getType(), card.getState(), card.getCardType(),
                    card.getEndTime() != null && card.getEndTime().getTime() > 0 ? card.getEndTime() : authorEnd);
        return Reply.ok(null);
    }

    /**
     * 0x4B: server, person's account key, JSON of properties: FullName, and ObjectExtData methods.
     * ExtData_Get answers each value (with "return" false where the person has none), ExtData_Set
     * keeps it.
     */
    private Reply extData(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        AccountKey key = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
        JsonObject json = JsonParser.parseString(SerializeHelper.parseString(body)).getAsJsonObject();
        int person = key.getType() == KEY_LOW_PEOPLE_ID ? Integer.parseInt(key.getValue()) : person(serverId, key.getValue());
        if (!personExists(serverId, person))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        for (JsonElement property : json.getAsJsonArray("property"))
        {
            if (property.getAsJsonObject().has("FullName"))
                property.getAsJsonObject().addProperty("FullName", fullName(serverId, person));
            JsonObject extData = property.getAsJsonObject().getAsJsonObject("ObjectExtData");
            if (extData == null || !extData.has("method"))
                continue;
            for (JsonElement m : extData.getAsJsonArray("method"))
            {
                JsonObject method = m.getAsJsonObject();
                JsonArray params = method.getAsJsonArray("params");
                String field = params.get(0).getAsString();
                JsonObject value = params.get(1).getAsJsonObject().getAsJsonObject("valueObject");
                if ("ExtData_Set".equals(method.get("methodName").getAsString()))
                {
                    setExtData(serverId, person, field, value.get("value").getAsString());
                    method.addProperty("return", true);
                    continue;
                }
                String stored = extData(serverId, person, field);
                JsonObject result = new JsonObject();
                JsonObject resultValue = new JsonObject();
                resultValue.addProperty("type", value.get("type").getAsString());
                if (stored == null)
                    resultValue.add("value", value.get("value"));
                else if ("int".equals(value.get("type").getAsString()))
                    resultValue.addProperty("value", Integer.parseInt(stored));
                else
                    resultValue.addProperty("value", stored);
                result.add("valueObject", resultValue);
                method.add("Result", result);
                method.addProperty("return", stored != null);
            }
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putString(json.toString());
        return Reply.ok(reply.toArray());
    }

    /** 0x53: server, person key, JSON template of properties; answers each matching person's properties as JSON. */
    private Reply queryPersons(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        AccountKey key = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
        JsonObject template = JsonParser.parseString(SerializeHelper.parseString(body)).getAsJsonObject();
        List<Integer> persons = persons(serverId, key);
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(persons.size());
        for (int person : persons)
            reply.putString(properties(serverId, person, template));
        return Reply.ok(reply.toArray());
    }

    /**
     * 0x54: server, guardian key, JSON template of properties; answers each matching guardian with
     * the children whose GuardianID names them: their properties as JSON and their cards.
     */
    private Reply queryChildren(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        AccountKey key = SerializeHelper.parseIMsgSerialize(body, AccountKey.class);
        JsonObject template = JsonParser.parseString(SerializeHelper.parseString(body)).getAsJsonObject();
        List<Integer> guardians = persons(serverId, key);
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(guardians.size());
        for (int guardian : guardians)
        {
            reply.put(new AccountKey(KEY_LOW_PEOPLE_ID, guardian));
            List<Integer> children = new ArrayList<>();
            try (ResultSet rs = query(String.format("SELECT nID FROM %s WHERE nClassID = %d AND strFieldName = 'GuardianID' AND v_String = ? ORDER BY nID",
                    low("ObjectExtData", serverId), CLASS_CARD_HOLDER), String.valueOf(guardian)))
            {
                while (rs.next())
                    children.add(rs.getInt(1));
            }
            reply.putInt(children.size());
            for (int child : children)
            {
                List<CardInfo> cards = new ArrayList<>();
                try (ResultSet rs = query(String.format("SELECT CardNo, CardType, CardState, HardwareCardType, ValidEndTime FROM %s WHERE PersonnelID = ? ORDER BY CardType",
                        cloud("MJPersonelCardInfo", serverId)), child))
                {
                    while (rs.next())
                        cards.add(new CardInfo().setCardNo(rs.getLong(1)).setType(rs.getInt(2)).setState(rs.getInt(3))
                                .setCardType(rs.getInt(4)).setEndTime(rs.getTimestamp(5)));
                }
                ByteSerialize info = new ByteSerialize();
                info.putInt(1);
                info.putString(properties(serverId, child, template));
                info.put(cards);
                reply.putArray(info.toArray());
            }
        }
        return Reply.ok(reply.toArray());
    }

    /** The persons an account key names: 1 a person id, 3 an ID card number, else an account or phone number. */
    private List<Integer> persons(String serverId, AccountKey key) throws SQLException
    {
        List<Integer> persons = new ArrayList<>();
        if (key.getType() == KEY_LOW_PEOPLE_ID)
        {
            int person = Integer.parseInt(key.getValue());
            if (personExists(serverId, person))
                persons.add(person);
        } else if (key.getType() == KEY_ID_CARD_NO)
        {
            try (ResultSet rs = query(String.format("SELECT nID FROM %s WHERE strSocialSecurity = ? ORDER BY nID", low("CardHolderTable", serverId)), key.getValue()))
            {
                while (rs.next())
                    persons.add(rs.getInt(1));
            }
        } else if (person(serverId, key.getValue()) != 0)
            persons.add(person(serverId, key.getValue()));
        return persons;
    }

    /** The person's properties that the template names (Id, FullName, SocialSecurityNumber), as {"property":[{name:value}...]}. */
    private String properties(String serverId, int person, JsonObject template) throws SQLException
    {
        JsonArray values = new JsonArray();
        try (ResultSet rs = query(String.format("SELECT strName, strSocialSecurity FROM %s WHERE nID = ?", low("CardHolderTable", serverId)), person))
        {
            rs.next();
            for (JsonElement property : template.getAsJsonArray("property"))
            {
                JsonObject value = new JsonObject();
                if (property.getAsJsonObject().has("Id"))
                    value.addProperty("Id", person);
                else if (property.getAsJsonObject().has("FullName"))
                    value.addProperty("FullName", rs.getString(1));
                else if (property.getAsJsonObject().has("SocialSecurityNumber"))
                    value.addProperty("SocialSecurityNumber", rs.getString(2) == null ? "" : rs.getString(2));
                else
                    continue;
                values.add(value);
            }
        }
        JsonObject json = new JsonObject();
        json.add("property", values);
        return json.toString();
    }

    /** 0x4C: server, cloud account key (phone number), low-layer key (person), account details; binds the account to the person. */
    private Reply bindAccount(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        String phoneNo = SerializeHelper.parseIMsgSerialize(body, AccountKey.class).getValue();
        int person = Integer.parseInt(SerializeHelper.parseIMsgSerialize(body, AccountKey.class).getValue());
        if (!personExists(serverId, person))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        update(String.format("UPDATE %s SET strAccount = ? WHERE nID = ?", low("CardHolderTable", serverId)), phoneNo, person);
        setExtData(serverId, person, "NotifyPhoneNumber", phoneNo);
        update(String.format("UPDATE %s SET PhoneNo = ? WHERE PersonnelID = ?", cloud("MJAreaAuthorInfo", serverId)), phoneNo, person);
        update(String.format("UPDATE %s SET MAXPersonnelID = (SELECT CAST([Index] AS VARCHAR(20)) FROM UserInfo WHERE strPhoneNo = ?) WHERE UserID = ?",
                cloud("PersonnelRoomInfo", serverId)), phoneNo, person);
        return Reply.ok(null);
    }

    /**
     * 0x4F: server, low-layer key (person), end date (the card's own, 100 years from the app);
     * activates the person's cards and enables their authorisations, which keep the validity the
     * landlord gave them.
     */
    private Reply activate(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int person = Integer.parseInt(SerializeHelper.parseIMsgSerialize(body, AccountKey.class).getValue());
        if (!personExists(serverId, person))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        update(String.format("UPDATE %s SET CardState = BITOR(CardState, %d) WHERE PersonnelID = ?", cloud("MJPersonelCardInfo", serverId),
                CARD_STATE_ACTIVATED), person);
        update(String.format("UPDATE %s SET IsEnabled = TRUE WHERE PersonnelID = ?", cloud("MJAreaAuthorInfo", serverId)), person);
        return Reply.ok(null);
    }

    /** MAX 0x60: server, building, room, 1, person; the person leaves the room, the building's authorisation and their cards. */
    private Reply checkOut(ByteBuffer body) throws Exception
    {
        String serverId = SerializeHelper.parseGuid(body, true);
        int buildId = body.getInt();
        int houseId = body.getInt();
        body.getInt();
        int person = body.getInt();
        if (!personExists(serverId, person))
            return Reply.error(MAMessageHead.RESULT_CODE_PERSON_NOT_FOUND);
        update(String.format("DELETE FROM %s WHERE UserID = ? AND BuildingID = ? AND (RoomID = ? OR ? = 0)", cloud("PersonnelRoomInfo", serverId)),
                person, buildId, houseId, houseId);
        update(String.format("DELETE FROM %s WHERE PersonnelID = ? AND AreaID = ?", cloud("MJAreaAuthorInfo", serverId)), person, buildId);
        update(String.format("DELETE FROM %s WHERE PersonnelID = ?", cloud("MJPersonelCardInfo", serverId)), person);
        return Reply.ok(null);
    }

    /** A LowPersonInfo as it travels: its length, then version, account, name, ID number, phone and the rest. */
    private static class Person
    {
        final String account, userName, idNo, phoneNo;
        String notifyPhoneNo;
        int guardianId;

        Person(ByteBuffer body) throws Exception
        {
            body.getInt();
            int version = body.getInt();
            account = SerializeHelper.parseString(body);
            userName = SerializeHelper.parseString(body);
            idNo = SerializeHelper.parseString(body);
            phoneNo = SerializeHelper.parseString(body);
            body.getInt();
            SerializeHelper.parseString(body);
            SerializeHelper.parseString(body);
            if (version >= 2)
                SerializeHelper.parseByteArray(body);
            if (version >= 3)
            {
                notifyPhoneNo = SerializeHelper.parseString(body);
                SerializeHelper.parseString(body);
            }
            if (version >= 4)
                guardianId = body.getInt();
        }
    }

    /** Adds the person, or updates the one with this account or ID number, whose account (a binding) stays; answers their id. */
    private int savePerson(String serverId, Person info) throws SQLException
    {
        int person = person(serverId, info.account);
        if (person == 0 && info.idNo != null && !info.idNo.isEmpty())
        {
            try (ResultSet rs = query(String.format("SELECT nID FROM %s WHERE strSocialSecurity = ?", low("CardHolderTable", serverId)), info.idNo))
            {
                if (rs.next())
                    person = rs.getInt(1);
            }
        }
        if (person == 0)
            person = newPerson(serverId, info.account, info.userName, info.idNo);
        else
            update(String.format("UPDATE %s SET strName = ?, strSocialSecurity = ? WHERE nID = ?", low("CardHolderTable", serverId)),
                    info.userName, info.idNo, person);
        String notify = info.notifyPhoneNo != null && !info.notifyPhoneNo.isEmpty() ? info.notifyPhoneNo : info.phoneNo;
        if (notify != null && !notify.isEmpty())
            setExtData(serverId, person, "NotifyPhoneNumber", notify);
        if (info.guardianId > 0)
            setExtData(serverId, person, "GuardianID", String.valueOf(info.guardianId));
        return person;
    }

    /** The person whose account (or notify phone number) this is, 0 without one. */
    private int person(String serverId, String account) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT nID FROM %s WHERE strAccount = ? UNION ALL SELECT nID FROM %s WHERE nClassID = %d"
                + " AND strFieldName = 'NotifyPhoneNumber' AND v_String = ?", low("CardHolderTable", serverId), low("ObjectExtData", serverId),
                CLASS_CARD_HOLDER), account, account))
        {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** A new person made from the cloud account with this phone number, 0 without one. */
    private int personFromAccount(String serverId, String phoneNo) throws SQLException
    {
        try (ResultSet rs = query("SELECT strUserName, strCertificate FROM UserInfo WHERE strPhoneNo = ?", phoneNo))
        {
            if (!rs.next())
                return 0;
            int person = newPerson(serverId, phoneNo, rs.getString(1), rs.getString(2));
            setExtData(serverId, person, "NotifyPhoneNumber", phoneNo);
            return person;
        }
    }

    private int newPerson(String serverId, String account, String userName, String idNo) throws SQLException
    {
        String table = low("CardHolderTable", serverId);
        int person;
        try (ResultSet rs = query(String.format("SELECT ISNULL(MAX(nID), 1000) + 1 FROM %s", table)))
        {
            rs.next();
            person = rs.getInt(1);
        }
        update(String.format("INSERT INTO %s (nID, strName, strSocialSecurity, strAccount) VALUES (?, ?, ?, ?)", table),
                person, userName == null ? "" : userName, idNo, account == null ? UUID.randomUUID().toString() : account);
        return person;
    }

    private String fullName(String serverId, int person) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT strName FROM %s WHERE nID = ?", low("CardHolderTable", serverId)), person))
        {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    private int cardOwner(String serverId, long cardNo) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT PersonnelID FROM %s WHERE CardNo = ?", cloud("MJPersonelCardInfo", serverId)), cardNo))
        {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private void insertCard(String serverId, long cardNo, int person, int type, int state, int hardwareType, Date end) throws SQLException
    {
        update(String.format("INSERT INTO %s (CardNo, PersonnelID, CardType, CardState, HardwareCardType, ValidStartTime, ValidEndTime) VALUES (?, ?, ?, ?, ?, ?, ?)",
                cloud("MJPersonelCardInfo", serverId)), cardNo, person, type, state, hardwareType,
                new Timestamp(System.currentTimeMillis()), end == null ? null : new Timestamp(end.getTime()));
    }

    /** Puts the person in this room of the building, instead of any other room there. */
    private void setRoom(String serverId, int person, int buildId, int houseId) throws SQLException
    {
        String table = cloud("PersonnelRoomInfo", serverId);
        update(String.format("DELETE FROM %s WHERE UserID = ? AND BuildingID = ?", table), person, buildId);
        update(String.format("INSERT INTO %s (UserID, BuildingID, RoomID, UserName, strCertificate, MAXPersonnelID)"
                + " SELECT H.nID, ?, ?, H.strName, H.strSocialSecurity, (SELECT CAST(U.[Index] AS VARCHAR(20)) FROM UserInfo U WHERE U.strPhoneNo = H.strAccount)"
                + " FROM %s H WHERE H.nID = ?", table, low("CardHolderTable", serverId)), buildId, houseId, person);
    }

    private int authorId(String serverId, int buildId, int person) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT AuthorRecordID FROM %s WHERE AreaID = ? AND PersonnelID = ?", cloud("MJAreaAuthorInfo", serverId)),
                buildId, person))
        {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Authorises the person (enabled) in the building, until the expiry where one is given. */
    private void authorise(String serverId, int buildId, int person, Date expireTime) throws SQLException
    {
        String table = cloud("MJAreaAuthorInfo", serverId);
        Timestamp end = expireTime == null ? null : new Timestamp(expireTime.getTime());
        int authorId = authorId(serverId, buildId, person);
        if (authorId != 0)
        {
            update(String.format("UPDATE %s SET IsEnabled = TRUE, ExpireTime = ISNULL(?, ExpireTime) WHERE AuthorRecordID = ?", table), end, authorId);
            return;
        }
        update(String.format("INSERT INTO %s (AreaID, PersonnelID, IsPersonnel, IsEnabled, PhoneNo, FullName, IdCardNo, ExpireTime)"
                + " SELECT ?, H.nID, TRUE, TRUE, E.v_String, H.strName, H.strSocialSecurity, ? FROM %s H"
                + " LEFT JOIN %s E ON E.nID = H.nID AND E.nClassID = %d AND E.strFieldName = 'NotifyPhoneNumber' WHERE H.nID = ?",
                table, low("CardHolderTable", serverId), low("ObjectExtData", serverId), CLASS_CARD_HOLDER), buildId, end, person);
    }

    private String extData(String serverId, int person, String field) throws SQLException
    {
        try (ResultSet rs = query(String.format("SELECT v_String FROM %s WHERE nID = ? AND nClassID = %d AND strFieldName = ?",
                low("ObjectExtData", serverId), CLASS_CARD_HOLDER), person, field))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
