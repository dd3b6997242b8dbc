/*
 * Request to start an online recharge: it wraps an ExpenseRechargeInfo, serializes it whole
 * through ByteSerialize.put in toBytes, and exposes it again through getValue with
 * PRO_RECHARGE_INFO. Its ID 0x40004 pairs with the response's 0x50004.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.ExpenseRechargeInfo;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 请求发起线上充值
 */
public class EXP_Recharge_RQ extends MessageBag {

    public static final int ID = 0x40004;

    /**
     * 充值信息 {@link ExpenseRechargeInfo}
     */
    public static final int PRO_RECHARGE_INFO = 1;

    /** 充值信息 */
    private ExpenseRechargeInfo mRechargeInfo;

    /**
     * rechargeInfo is kept by reference and read only when toBytes runs, so changes made to it
     * after construction are what gets sent.
     */
    public EXP_Recharge_RQ(ExpenseRechargeInfo rechargeInfo) {
        super(new MAMessageHead(ID));
        this.mRechargeInfo = rechargeInfo;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // Returns the stored object itself; any other proId returns null.
        E retValue = null;
        switch (proId) {
            case PRO_RECHARGE_INFO:
                retValue = (E) mRechargeInfo;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.put(mRechargeInfo);
        } catch (Exception e) {
            // A failure is only logged, and the possibly incomplete bytes are still returned.
            L.e(getClass().getSimpleName(), e);
        }
        return byteSerialize.toArray();
    }

}
