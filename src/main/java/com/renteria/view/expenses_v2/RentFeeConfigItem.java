/*
 * Holds one floor's houses in a SparseArray keyed by house id, each with a CustomFeeInfo carrying
 * its name, price and a fixed unit. Because of SparseArray, getHouseId and getHouseIdAt give ids
 * in ascending order.
 */
package com.renteria.view.expenses_v2;

import android.util.SparseArray;

public class RentFeeConfigItem {
    private SparseArray<CustomFeeInfo> mHouses;
    public int FloorNo;

    public RentFeeConfigItem(int floorNo) {
        mHouses = new SparseArray<CustomFeeInfo>();
        FloorNo = floorNo;
    }

    /**
     * Adding a house id that is already present replaces its entry. The house count does not grow
     * in that case.
     */
    public CustomFeeInfo addHouse(int houseId, String hosueName, double price) {
        CustomFeeInfo item = new CustomFeeInfo(-1, hosueName, price);
        item.setUnit("月");
        mHouses.put(houseId, item);

        return item;
    }

    public int getHouseCount() {
        return mHouses.size();
    }

    public int[] getHouseId() {
        int[] ids = new int[mHouses.size()];
        for (int index = 0; index < mHouses.size(); index++) {
            ids[index] = mHouses.keyAt(index);
        }
        return ids;
    }

    public CustomFeeInfo getItem(int houseId) {
        return mHouses.get(houseId);
    }

    public int getHouseIdAt(int index) {
        return mHouses.keyAt(index);
    }
}
