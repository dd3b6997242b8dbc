/*
 * Bundles a house path, account details, cards, build authorization and a person id into one
 * serializable message. Its byte form is versioned so that the trailing person id appears only
 * from version 2 on. createFromApply builds it from a CheckInApply and an account. toBytes always
 * writes version 2 with every field. fill stores the received version in mVersion and uses it to
 * decide whether the trailing id is present.
 */
package com.renteria.communication.message;

import com.expand.util.DateUtilty;
import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AuthorByRenter implements ISerialize {

    private static final int VERSION = 2;

    /**
     * Only the constructor and fill assign this. It holds the version of the last parsed payload,
     * or VERSION for an object that was never filled.
     */
    private int mVersion;
    private HousePath mHouse;
    private AccountDetailInfo mAccount;
    private BuildAuthorInfo mAuthorInfo;
    private List<CardInfo> mCards;
    private int mLowPeopleId;

    public static AuthorByRenter createFromApply(CheckInApply checkInApply, AccountDetailInfo account) {
        BuildAuthorInfo authorInfo = new BuildAuthorInfo();
        authorInfo.setBuildId(checkInApply.getBuildId());
        // The authorization expiry comes from DateUtilty.addDaysToDate(7). The build id goes into
        // the authorization, and the server, build and house ids go into the house path.
        authorInfo.setExpireTime(DateUtilty.addDaysToDate(7));

        HousePath house = new HousePath();
        house.setServerId(checkInApply.getServerId());
        house.setBuildId(checkInApply.getBuildId());
        house.setHouseId(checkInApply.getHouseId());

        AuthorByRenter authorByRenter = new AuthorByRenter();
        authorByRenter.setAuthor(authorInfo);
        authorByRenter.setHouse(house);
        authorByRenter.setAccount(account);
        authorByRenter.setLowPeopleId(checkInApply.getLowPeopleId());

        List<CardInfo> cards = authorByRenter.getCards();
        // Card objects from the application are added by reference, not copied.
        for (CardInfo card : checkInApply.getCardList()) {
            cards.add(card);
        }

        return authorByRenter;
    }

    public HousePath getHouse() {
        return mHouse;
    }

    public AuthorByRenter setHouse(HousePath value) {
        mHouse = value;

        return this;
    }

    public AccountDetailInfo getAccount() {
        return mAccount;
    }

    public AuthorByRenter setAccount(AccountDetailInfo value) {
        mAccount = value;

        return this;
    }

    public List<CardInfo> getCards() {
        return mCards;
    }

    public BuildAuthorInfo getAuthor() {
        return mAuthorInfo;
    }

    public AuthorByRenter setAuthor(BuildAuthorInfo value) {
        mAuthorInfo = value;

        return this;
    }

    public int getLowPeopleId() {
        return mLowPeopleId;
    }

    public AuthorByRenter setLowPeopleId(int value) {
        mLowPeopleId = value;

        return this;
    }

    public AuthorByRenter() {
        mVersion = VERSION;
        mCards = new ArrayList<>();
    }

    @Override
    public void fill(ByteBuffer buf) throws ParseException {
        // A failure rewinds the buffer here and rethrows as a ParseException with the original
        // stack trace. Fields assigned before the failure stay changed.
        int position = buf.position();

        try {
            mVersion = buf.getInt();
            mHouse = SerializeHelper.parseIMsgSerialize(buf, HousePath.class);
            mAccount = SerializeHelper.parseIMsgSerialize(buf, AccountDetailInfo.class);
            mCards = SerializeHelper.parseIMsgSerializes(buf, CardInfo.class);
            mAuthorInfo = SerializeHelper.parseIMsgSerialize(buf, BuildAuthorInfo.class);

            // A version 1 payload has no trailing id, so mLowPeopleId keeps its prior value, which
            // is 0 for a fresh object.
            if (mVersion >= 2) {
                mLowPeopleId = buf.getInt();
            }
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
        byte[] bytes = null;

        ByteSerialize buf = new ByteSerialize();

        try {
            // Writes the current VERSION even when mVersion holds an older parsed value.
            // Re-serializing a filled version 1 object therefore produces version 2 bytes with
            // mLowPeopleId appended.
            buf.putInt(VERSION);
            buf.put(mHouse);
            buf.put(mAccount);
            buf.put(mCards);
            buf.put(mAuthorInfo);
            buf.putInt(mLowPeopleId);

            bytes = buf.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }

        return bytes;
    }
}
