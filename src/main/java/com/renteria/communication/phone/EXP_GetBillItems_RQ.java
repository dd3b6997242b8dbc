/*
 * Request for account bills within a time range: the constructor keeps start and end dates, and
 * getValue returns them by PRO_START_TIME and PRO_END_TIME. toBytes writes both dates through
 * putDateToString, followed by a fixed int 0. fill does nothing because this message is only sent.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 请求获取账户账单
 */
public class EXP_GetBillItems_RQ extends MessageBag {

    public static final int ID = 0x4000D;

    /**
     * 开始时间
     */
    public static final int PRO_START_TIME = 1;
    /**
     * 结束时间
     */
    public static final int PRO_END_TIME = 2;


    private Date mStartTime;
    private Date mEndTime;

    public EXP_GetBillItems_RQ(Date startTime, Date endTime) {
        super(new MAMessageHead(ID));
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // Any other proId returns null.
        E retValue = null;
        switch (proId) {
            case PRO_START_TIME:
                retValue = (E) mStartTime;
                break;
            case PRO_END_TIME:
                retValue = (E) mEndTime;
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
            byteSerialize.putDateToString(mStartTime);
            byteSerialize.putDateToString(mEndTime);
            // The trailing 0 is always written, so the body layout is date, date, int regardless
            // of input.
            byteSerialize.putInt(0);
        } catch (Exception e) {
            // On failure the error is logged and null is returned rather than a partial body.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return byteSerialize.toArray();
    }

}
