/*
 * Plain holder for an expense order's identity, type, creation and payment times, total fee and
 * payee, with no serialization of its own. Each setter stores its argument unchanged and returns
 * the same object so calls can be chained; nothing checks the values or how the fields relate to
 * each other.
 */
package com.renteria.communication.message;

import java.util.Date;

public class ExpensesOrder {
    private String mId;
    private String mNo;
    private int mType;
    private String mName;
    private Date mCreateTime;
    /**
     * Fees are floats, so sums of many of them can pick up rounding error.
     */
    private float mTotalFee;
    private Date mPayTime;
    private String mPayeeName;
    private float mPayeeFee;

    public String getId() {
        return mId;
    }

    public ExpensesOrder setId(String id) {
        mId = id;
        return this;
    }

    public String getNo() {
        return mNo;
    }

    public ExpensesOrder setNo(String no) {
        mNo = no;
        return this;
    }

    public int getType() {
        return mType;
    }

    public ExpensesOrder setType(int type) {
        mType = type;
        return this;
    }

    public String getName() {
        return mName;
    }

    public ExpensesOrder setName(String name) {
        mName = name;
        return this;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public ExpensesOrder setCreateTime(Date createTime) {
        mCreateTime = createTime;
        return this;
    }

    public float getTotalFee() {
        return mTotalFee;
    }

    public ExpensesOrder setTotalFee(float totalFee) {
        mTotalFee = totalFee;
        return this;
    }

    public Date getPayTime() {
        return mPayTime;
    }

    public ExpensesOrder setPayTime(Date payTime) {
        mPayTime = payTime;
        return this;
    }

    public String getPayeeName() {
        return mPayeeName;
    }

    public ExpensesOrder setPayeeName(String payeeName) {
        mPayeeName = payeeName;
        return this;
    }

    public float getPayeeFee() {
        return mPayeeFee;
    }

    /**
     * Pairs with getPayeeFee; callers must use this exact name to set mPayeeFee.
     */
    public ExpensesOrder setPayyeeFee(float payeeFee) {
        mPayeeFee = payeeFee;
        return this;
    }
}
