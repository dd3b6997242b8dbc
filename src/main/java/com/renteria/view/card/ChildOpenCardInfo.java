/*
 * Holds a guardian's and a building's details in public fields, next to a list of ChildCardInfo
 * entries that callers add, remove, fetch by index or search by first card number.
 */
package com.renteria.view.card;

import java.util.ArrayList;
import java.util.List;

public class ChildOpenCardInfo {

    public String ServerId;
    public int GuardianLowId;
    public String GuardianName;
    public String GuardianIdCardNo;
    public int BuildId;
    public String BuildName;

    private List<ChildCardInfo> mCards = new ArrayList<ChildCardInfo>();

    public int getCardCount() {
        return mCards.size();
    }

    /**
     * Compares each entry's first card number; an entry with no cards reports 0, so asking for 0
     * matches it.
     */
    public boolean existCardNo(long cardNo) {
        for (ChildCardInfo child : mCards)
            if (child.getCardNo() == cardNo)
                return true;

        return false;
    }

    public boolean addCard(ChildCardInfo childInfo) {
        // ChildCardInfo does not override equals, so this duplicate check is by reference.
        if (!mCards.contains(childInfo)) {
            mCards.add(childInfo);
            return true;
        } else
            return false;
    }

    public void removeCard(ChildCardInfo childInfo) {
        if (mCards.contains(childInfo))
            mCards.remove(childInfo);
    }

    public void clearCard() {
        mCards.clear();
    }

    public ChildCardInfo getCardInfo(int index) {
        return index >= 0 && index < mCards.size() ? mCards.get(index) : null;
    }
}
