/*
 * Holds one unpaid charge and converts it to and from a versioned byte record through the
 * ISerialize pair fill and toBytes. toBytes writes a version int and then the fields in a fixed
 * order, and fill reads them back in that same order, so the two methods must change together.
 * Setters return the same object so calls can be chained.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class ExpenseUnpaidItem implements ISerialize {
    /**
     * Values expected in mFeeType; setFeeType stores any int without checking it against these.
     */
    public static final int FEE_TYPE_COMMODITY = 1; // 普通设备类别
    public static final int FEE_TYPE_LOW_SERVICE_COMMODITY = 2; // 低价耗材
    public static final int FEE_TYPE_DEPOSIT = 3; // 押金
    public static final int FEE_TYPE_MAINTENANCE_FEE = 4; // 服务补偿费
    private static final int VERSION = 1;
    private String mServiceId;
    private int mFeeType;
    private long mCommodityId;
    private String mCommodityName;
    private String mDescription;
    private int mAmount;
    private Date mCreateTime;

    public String getServiceId() {
        return mServiceId;
    }

    public ExpenseUnpaidItem setServiceId(String serviceId) {
        mServiceId = serviceId;
        return this;
    }

    public int getFeeType() {
        return mFeeType;
    }

    public ExpenseUnpaidItem setFeeType(int feeType) {
        mFeeType = feeType;
        return this;
    }

    public long getCommodityId() {
        return mCommodityId;
    }

    public ExpenseUnpaidItem setCommodityId(long commodityId) {
        mCommodityId = commodityId;
        return this;
    }

    public String getCommodityName() {
        return mCommodityName;
    }

    public ExpenseUnpaidItem setCommodityName(String commodityName) {
        mCommodityName = commodityName;
        return this;
    }

    public String getDescription() {
        return mDescription;
    }

    public ExpenseUnpaidItem setDescription(String description) {
        mDescription = description;
        return this;
    }

    public int getAmount() {
        return mAmount;
    }

    public ExpenseUnpaidItem setAmount(int amount) {
        mAmount = amount;
        return this;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public ExpenseUnpaidItem setCreateTime(Date createTime) {
        mCreateTime = createTime;
        return this;
    }

    @Override
    public void fill(ByteBuffer bytes) throws ParseException {
        // The start position is kept so a failed read can rewind the buffer. Fields read before
        // the failure keep their new values, so the object may be left partly updated.
        int cursor = bytes.position();
        try {
            // Consumes the leading version int written by toBytes; later reads do not depend on
            // its value.
            int version = bytes.getInt();
            mServiceId = SerializeHelper.parseGuid(bytes, true);
            mFeeType = bytes.getInt();
            mCommodityId = bytes.getLong();
            mCommodityName = SerializeHelper.parseString(bytes);
            mDescription = SerializeHelper.parseString(bytes);
            mAmount = bytes.getInt();
            // parseStringDate pairs with putDateToString in toBytes, unlike HousesInfo, which
            // stores its dates with putDate and parseOADate.
            mCreateTime = SerializeHelper.parseStringDate(bytes);
        } catch (Exception e) {
            bytes.position(cursor);
            // The rethrown ParseException keeps the original message and stack trace, takes its
            // error offset from SystemMethod.getLineNumber(e), and gets e's own cause rather than
            // e as its cause.
            ParseException ee = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ee.setStackTrace(e.getStackTrace());
            ee.initCause(e.getCause());
            throw ee;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize out = new ByteSerialize();
        try {
            out.putInt(VERSION);
            out.putServerId(mServiceId, true);
            out.putInt(mFeeType);
            out.putLong(mCommodityId);
            out.putString(mCommodityName);
            out.putString(mDescription);
            out.putInt(mAmount);
            out.putDateToString(mCreateTime);
        } catch (Exception e) {
            // On any failure the error is logged and null is returned, so callers must check for
            // null before using the record.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return out.toArray();
    }
}
