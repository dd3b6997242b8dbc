/*
 * Encodes a bill query over a date range for a given server id. The constructor stores the two
 * dates and the server id. toBytes writes the start date, the end date, a fixed int 0 and the
 * server id. fill reads nothing; this message is only encoded.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class PAY_GetBill_RQ extends MessageBag {
    public static final int ID = 262282;
    private Date mStartTime;
    private Date mEndTime;
    private String mServerId;

    public PAY_GetBill_RQ(Date startTime, Date endTime, String serverId) {
        super(new MAMessageHead(ID));
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        this.mServerId = serverId;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putDateToString(mStartTime);// 开始时间
            buffer.putDateToString(mEndTime);// 结束时间
            // This field is hard-coded to 0 in this class, and no constructor argument changes it.
            buffer.putInt(0);// 0 本人 ，1被代付人的电话
            buffer.putServerId(mServerId, true);// 服务器ID
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
        }
        return buffer.toArray();
    }

}
