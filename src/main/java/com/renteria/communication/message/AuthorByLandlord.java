/*
 * Bundles a house path, a person record, a list of cards and build authorization data into one
 * serializable message. Two factories build it. createFromApply maps an OpenCardInfo application.
 * createFromChildOpenCard builds a record for a person tied to a guardian id, with only a server
 * id set on the house. The bytes are a version int followed by house, personnel, cards and
 * authorization. fill skips the version and reads the rest in that order.
 */
package com.renteria.communication.message;

import android.text.TextUtils;

import com.expand.util.DateUtilty;
import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.card_v2.OpenCardInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AuthorByLandlord implements ISerialize {

    private static final int VERSION = 1;

    private HousePath mHouse;
    private LowPersonInfo mPersonnel;
    private BuildAuthorInfo mAuthorInfo;
    private List<CardInfo> mCards;

    /**
     * Native place takes the same card address as the address field, the landlord phone comes from
     * LoginHelper.getPhoneNo(), and the guardian id is fixed at -1. The build id and expiry go
     * into the authorization, while the server, build and house ids form the house path.
     */
    public static AuthorByLandlord createFromApply(OpenCardInfo card) {
        LowPersonInfo personnel = new LowPersonInfo();
        personnel.setUserName(card.Name);
        personnel.setSex(card.Sex);
        personnel.setIdNo(card.getIdNo());
        personnel.setAddress(card.Address);
        personnel.setPortrait(card.Portrait);
        personnel.setNativeplace(card.Address);
        personnel.setNotifyPhoneNo(card.getNotifyPhoneNo());
        personnel.setLandlordPhoneNo(LoginHelper.getPhoneNo());
        personnel.setGuardianId(-1);

        BuildAuthorInfo authorInfo = new BuildAuthorInfo();
        authorInfo.setBuildId(card.BuildId);
        authorInfo.setExpireTime(card.ExpireTime);

        HousePath house = new HousePath();
        house.setServerId(card.ServerId);
        house.setBuildId(card.BuildId);
        house.setHouseId(card.HouseId);

        AuthorByLandlord authorByLandlord = new AuthorByLandlord();
        authorByLandlord.setAuthor(authorInfo);
        authorByLandlord.setHouse(house);
        authorByLandlord.setPersonnel(personnel);

        // The card objects are added by reference, so the returned message and the source
        // application share the same CardInfo instances.
        List<CardInfo> srcCards = card.getCardList();
        List<CardInfo> cards = authorByLandlord.getCards();
        cards.clear();

        for (CardInfo item : srcCards) {
            cards.add(item);
        }

        return authorByLandlord;
    }

    public static AuthorByLandlord createFromChildOpenCard(String doorServerId, int guardianId, String childName, String idCardNo, List<CardInfo> addCards) {
        LowPersonInfo personnel = new LowPersonInfo();
        personnel.setUserName(childName);
        personnel.setIdNo(idCardNo);
        personnel.setGuardianId(guardianId);

        AuthorByLandlord authorByLandlord = new AuthorByLandlord();
        authorByLandlord.setPersonnel(personnel);
        authorByLandlord.setAuthor(new BuildAuthorInfo());
        authorByLandlord.setHouse(new HousePath().setServerId(doorServerId));

        List<CardInfo> cards = authorByLandlord.getCards();
        cards.clear();

        // Each passed-in card is changed in place. Its end time comes from
        // DateUtilty.addDaysToDate(3) when either the name or the id card number is empty, and
        // from DateUtilty.addYearsToDate(100) otherwise. For example, a missing id number takes
        // the addDaysToDate(3) branch.
        for (CardInfo item : addCards) {
            if (TextUtils.isEmpty(childName) || TextUtils.isEmpty(idCardNo)) {
                item.setEndTime(DateUtilty.addDaysToDate(3));
            } else {
                item.setEndTime(DateUtilty.addYearsToDate(100));
            }

            cards.add(item);
        }

        return authorByLandlord;
    }

    public HousePath getHouse() {
        return mHouse;
    }

    public AuthorByLandlord setHouse(HousePath value) {
        mHouse = value;

        return this;
    }

    public LowPersonInfo getPersonnel() {
        return mPersonnel;
    }

    public AuthorByLandlord setPersonnel(LowPersonInfo value) {
        mPersonnel = value;

        return this;
    }

    public List<CardInfo> getCards() {
        return mCards;
    }

    public BuildAuthorInfo getAuthor() {
        return mAuthorInfo;
    }

    public AuthorByLandlord setAuthor(BuildAuthorInfo value) {
        mAuthorInfo = value;

        return this;
    }

    public AuthorByLandlord() {
        mCards = new ArrayList<>();
    }

    @Override
    public void fill(ByteBuffer buf) throws ParseException {
        // On failure the buffer returns to this position, and the error is rethrown as a
        // ParseException carrying the original stack trace.
        int position = buf.position();

        try {
            // version
            buf.getInt();

            mHouse = SerializeHelper.parseIMsgSerialize(buf, HousePath.class);
            mPersonnel = SerializeHelper.parseIMsgSerialize(buf, LowPersonInfo.class);
            // Cards are read before the authorization; this sequence must mirror the write order
            // in toBytes.
            mCards = SerializeHelper.parseIMsgSerializes(buf, CardInfo.class);
            mAuthorInfo = SerializeHelper.parseIMsgSerialize(buf, BuildAuthorInfo.class);
        } catch (Exception e) {
            ((Buffer) buf).position(position);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        // Stays null when serialization throws, after the error is logged.
        byte[] bytes = null;

        ByteSerialize buf = new ByteSerialize();

        try {
            buf.putInt(VERSION);
            buf.put(mHouse);
            buf.put(mPersonnel);
            buf.put(mCards);
            buf.put(mAuthorInfo);

            bytes = buf.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return bytes;
    }
}
