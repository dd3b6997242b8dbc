/*
 * Builds outgoing message 0x34, which carries an array of long ids and writes it as a count
 * followed by each id. The constructor turns a null array into an empty one, so toBytes can always
 * read its length.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000034 extends MessageBag{
    public final static int ID = 0x34;

	
	public final static int PRO_NOTIFY_IDS = 1;
    
    private long[] mNotifyIds;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // Under PRO_NOTIFY_IDS this returns the stored array itself; other identifiers give
            // null.
            case PRO_NOTIFY_IDS : value = (E)mNotifyIds; break;
        }
        return value;
    }

    public MAMsg0x00000034(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000034(long... notifyIds) {
        super(new MAMessageHead(ID));
        
        if(notifyIds!=null){
            // The caller's array is kept by reference, so changing it before toBytes changes the
            // payload.
            mNotifyIds = notifyIds;
        } else {
            mNotifyIds = new long[0];
        }
    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();
    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            // The count comes first so a reader knows how many longs follow. Ids (5, 9) are
            // written as 2, 5, 9, and an empty array is written as just 0.
            int len=mNotifyIds.length;
            sb.putInt(len);
            for (long l : mNotifyIds) {
                sb.putLong(l);
            }
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return sb.toArray();
    }
}
