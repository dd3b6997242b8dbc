/*
 * Describes one payable item: the rule that priced it (a type and a long id), its validity state,
 * a service id, a build id and name, and a price. fill and toBytes walk the fields in the same
 * order after a version int. The service id passes through SerializeHelper.parseGuid and
 * ByteSerialize.putServerId, and both are given true. Read failures rewind the buffer and surface
 * as ParseException, while write failures are logged and return null.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class ExpensePayItem implements ISerialize {

    /**
     * Codes stored in mRuleType; no method here checks a value against them.
     */
    public static final int RULE_TYPE_UNKNOWN = 0;
    public static final int RULE_TYPE_MCRULE = 1;
    public static final int RULE_TYPE_LSRULE = 2;
    public static final int RULE_TYPE_PAYTRANSFORM = 3;
    public static final int RULE_TYPE_DISCOUNT = 4;


    /**
     * Codes for mState; setState and fill accept any int.
     */
    public static final int STATE_UNVALID = 0;
    public static final int STATE_VALID = 1;
    public static final int STATE_CANCELLED = 2;

    private static final int VERSION = 1;

    private int      mRuleType;
    /**
     * The rule id is read with getLong, so it spans eight bytes in the layout, where each int
     * field spans four.
     */
    private long     mRuleId;
    private int      mState;
    private String   mServiceId;
    private int      mBuildId;
    private String   mBuildName;
    private int      mPrice;

    public int getRuleType() {
        return mRuleType;
    }

    public ExpensePayItem setRuleType(int ruleType) {
        mRuleType = ruleType;
        return this;
    }

    public long getRuleId() {
        return mRuleId;
    }

    public ExpensePayItem setRuleId(long ruleId) {
        mRuleId = ruleId;
        return this;
    }

    public int getState() {
        return mState;
    }

    public ExpensePayItem setState(int state) {
        mState = state;
        return this;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public ExpensePayItem setServiceId(String serviceId) {
        mServiceId = serviceId;
        return this;
    }

    public int getBuildId() {
        return mBuildId;
    }

    public ExpensePayItem setBuildId(int buildId) {
        mBuildId = buildId;
        return this;
    }

    public String getBuildName() {
        return mBuildName;
    }

    public ExpensePayItem setBuildName(String buildName) {
        mBuildName = buildName;
        return this;
    }

    public int getPrice() {
        return mPrice;
    }

    public ExpensePayItem setPrice(int price) {
        mPrice = price;
        return this;
    }



    @Override
    public void fill(ByteBuffer in) throws ParseException {
        // Start offset kept so a failed parse can rewind.
        int position = in.position();
        try
        {
            int version = in.getInt();
            mRuleType   = in.getInt();
            // getLong here must pair with putLong in toBytes; changing either one to an int would
            // shift every later field by four bytes.
            mRuleId     = in.getLong();
            mState      = in.getInt();
            // The true flag must match the one toBytes passes to putServerId so that both sides
            // agree on the id's encoding.
            mServiceId  = SerializeHelper.parseGuid(in, true);
            mBuildId    = in.getInt();
            mBuildName  = SerializeHelper.parseString(in);
            mPrice      = in.getInt();
        }
        catch (Exception e)
        {
            // Rewinds to the record start; fields read before the failure stay assigned.
            in.position(position);
            ParseException ex = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ex.setStackTrace(e.getStackTrace());
            ex.initCause(e.getCause());
            throw ex;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        try
        {
            serialize.putInt(VERSION);
            serialize.putInt(mRuleType);
            serialize.putLong(mRuleId);
            serialize.putInt(mState);
            // Written in the same slot and with the same flag that fill uses when it reads via
            // parseGuid.
            serialize.putServerId(mServiceId, true);
            serialize.putInt(mBuildId);
            serialize.putString(mBuildName);
            serialize.putInt(mPrice);
        }
        catch (Exception e)
        {
            // Logged and turned into a null result instead of a partial array.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return serialize.toArray();
    }

}
