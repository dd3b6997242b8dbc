/*
 * Plain holder for one line of an expense order: the order number, server id, building and house
 * ids with their names, the renter's id, name and identity number, and the fee. Setters store
 * values unchanged and return the object for chaining. There is no serialization or validation, so
 * ids and names are not kept consistent with each other.
 */
package com.renteria.communication.message;

public class ExpensesOrderDetail {
    private String mNo;
    private String mServerId;
    /**
     * Building and house ids are ints, while mServerId and mRenterId are strings; the ints read 0
     * until set.
     */
    private int mBuildId;
    private String mBuildName;
    private int mHouseId;
    private String mHouseName;
    private String mRenterId;
    private String mRenterName;
    private String mIdNo;
    /**
     * Backs getFee and setFee; as a float it can hold a fractional amount, unlike the int amount
     * in ExpenseUnpaidItem.
     */
    private float mfee;

    public String getNo() {
        return mNo;
    }

    public ExpensesOrderDetail setNo(String no) {
        mNo = no;
        return this;
    }

    public String getServerId() {
        return mServerId;
    }

    public ExpensesOrderDetail setServerId(String serverId) {
        mServerId = serverId;
        return this;
    }

    public int getBuildId() {
        return mBuildId;
    }

    public ExpensesOrderDetail setBuildId(int buildId) {
        mBuildId = buildId;
        return this;
    }

    public String getBuildName() {
        return mBuildName;
    }

    public ExpensesOrderDetail setBuildName(String buildName) {
        mBuildName = buildName;
        return this;
    }

    public int getHouseId() {
        return mHouseId;
    }

    public ExpensesOrderDetail setHouseId(int houseId) {
        mHouseId = houseId;
        return this;
    }

    public String getHouseName() {
        return mHouseName;
    }

    public ExpensesOrderDetail setHouseName(String houseName) {
        mHouseName = houseName;
        return this;
    }

    public String getRenterId() {
        return mRenterId;
    }

    public ExpensesOrderDetail setRenterId(String renterId) {
        mRenterId = renterId;
        return this;
    }

    public String getRenterName() {
        return mRenterName;
    }

    public ExpensesOrderDetail setRenterName(String renterName) {
        mRenterName = renterName;
        return this;
    }

    public String getIdNo() {
        return mIdNo;
    }

    public ExpensesOrderDetail setIdNo(String idNo) {
        mIdNo = idNo;
        return this;
    }

    public float getFee() {
        return mfee;
    }

    public ExpensesOrderDetail setFee(float fee) {
        mfee = fee;
        return this;
    }
}
