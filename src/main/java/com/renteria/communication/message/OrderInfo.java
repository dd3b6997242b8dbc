/*
 * A plain mutable holder for an order: id, type, name, creation time and total fee. Every setter
 * returns this so calls can be chained. No value is validated or serialized here.
 */
package com.renteria.communication.message;

import java.util.Date;

public class OrderInfo {
    private String mId;
    private int mType;
    private String mName;
    private Date mCreateTime;
    /**
     * The fee is stored as a float, so decimal amounts such as 0.1 are kept only approximately.
     */
    private float mTotalFee;

    public String getId() {
        return mId;
    }

    public OrderInfo setId(String id) {
        this.mId = id;
        return this;
    }

    public int getType() {
        return mType;
    }

    public OrderInfo setType(int type) {
        this.mType = type;
        return this;
    }

    public String getName() {
        return mName;
    }

    public OrderInfo setName(String name) {
        this.mName = name;
        return this;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public OrderInfo setCreateTime(Date createTime) {
        this.mCreateTime = createTime;
        return this;
    }

    public float getTotalFee() {
        return mTotalFee;
    }

    public OrderInfo setTotalFee(float totalFee) {
        this.mTotalFee = totalFee;
        return this;
    }

}
