/*
 * Builds outgoing message 0x35, which holds an array of long ids and serializes it as an int count
 * followed by each long. A null varargs array is replaced by an empty one, so the length read in
 * toBytes always works.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000035 extends MessageBag{
    public final static int ID = 0x35;

	
	public final static int PRO_NOTIFY_IDS = 1;
    
    private long[] mNotifyIds;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // Returns the array object itself, not a copy; unknown identifiers return null.
            case PRO_NOTIFY_IDS : value = (E)mNotifyIds; break;
        }
        return value;
    }

    public MAMsg0x00000035(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000035(long... notifyIds) {
        super(new MAMessageHead(ID));
        
        if(notifyIds!=null){
            // The given array is kept by reference, so edits the caller makes before toBytes show
            // up in the output.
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
            // The length prefix tells a reader how many longs to consume. Ids (4, 8, 15) produce 3
            // followed by 4, 8 and 15, and no ids produce only 0.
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
