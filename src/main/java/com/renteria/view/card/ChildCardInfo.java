/*
 * Groups one or more CardInfo records under a child's id, name and id-card number, along with a
 * display time for those cards. Setters return this so calls can be chained. The card-derived
 * getters read only the first card in the list and fall back to 0 or null when the list is empty.
 */
package com.renteria.view.card;

import com.renteria.communication.message.CardInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChildCardInfo {
    private int mId;
    private String mName;
    private String mIdCardNo;
    /**
     * Only the constructors fill this list; getCards hands out this same list, so a caller that
     * changes it changes this object.
     */
    private List<CardInfo> mCards = new ArrayList<CardInfo>();
    private CharSequence mCardTime;

    public int getId() {
        return mId;
    }

    public ChildCardInfo setId(int id) {
        this.mId = id;
        return this;
    }

    public String getName() {
        return mName;
    }

    public ChildCardInfo setName(String name) {
        this.mName = name;
        return this;
    }

    public String getIdCardNo() {
        return mIdCardNo;
    }

    public ChildCardInfo setIdCardNo(String idCardNo) {
        this.mIdCardNo = idCardNo;
        return this;
    }

    public List<CardInfo> getCards() {
        return mCards;
    }

    public boolean isEmptyCard() {
        return mCards.size() == 0;
    }

    public CharSequence getCardTime() {
        return mCardTime;
    }

    /**
     * Returns 0 for an empty list, so a child with no cards cannot be told apart from one whose
     * first card is numbered 0.
     */
    public long getCardNo() {
        return mCards.size() == 0 ? 0 : mCards.get(0).getCardNo();
    }

    public String getCardTypeDesc() {
        return mCards.size() == 0 ? null : mCards.get(0).getCardTypeDesc();
    }

    public int getLowPeopleId() {
        return mCards.size() == 0 ? 0 : mCards.get(0).getLowPeopleId();
    }

    public ChildCardInfo(CharSequence cardTime, CardInfo card) {
        mCards.add(card);
        this.mCardTime = cardTime;
    }

    public ChildCardInfo(CharSequence cardTime, Collection<CardInfo> cards) {
        mCards.addAll(cards);
        this.mCardTime = cardTime;
    }
}
