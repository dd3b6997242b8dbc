/*
 * Low-level query request: openDoorRecord fills a LowQueryParByOpenDoor with a server ID, building
 * ID and query time, and wraps it in a message whose reply goes to the given ICallback. toBytes
 * writes the parameter's type int followed by the serialized parameter, so the body starts with
 * the type of the parameter that follows.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.LowQueryPar;
import com.renteria.communication.message.LowQueryParByOpenDoor;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class LOW_Query_RQ extends MessageBag{

    public static final int ID = 0x58;

    public static LOW_Query_RQ openDoorRecord(String serverId, int buildId, Date qTime, final ICallback callback){
        LowQueryParByOpenDoor queryPar = new LowQueryParByOpenDoor();
        queryPar.setServerId(serverId);
        queryPar.setBuildId(buildId);
        queryPar.setQueryTime(qTime);
        return new LOW_Query_RQ(queryPar){
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // Callback exceptions are logged instead of propagated, and the method returns
                // true whether or not the callback succeeded.
                try {
                    callback.onReceive(backBag);
                } catch (Exception e){
                    L.e("openDoorRecord.onCallbackByMsg", e);
                }
                return true;
            }
        };
    }

    private LowQueryPar mQueryPar;

    private LOW_Query_RQ(LowQueryPar queryPar) {
        super(new MAMessageHead(ID));
        this.mQueryPar = queryPar;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(mQueryPar.getType());
            byteSerialize.put(mQueryPar);
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            // A failure while writing the type or the parameter is logged and gives null.
            return null;
        }
        return byteSerialize.toArray();
    }

}
