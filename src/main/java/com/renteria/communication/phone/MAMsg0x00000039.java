/*
 * Builds outgoing message 0x39, which carries an operation code and a count serialized as two
 * ints. The codes declared for the first field are OPERATION_JUST_NOTIFY, OPERATION_JUST_COUNT and
 * OPERATION_ALL (0 to 2), but the constructor stores whatever int it is given.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000039 extends MessageBag{
    public final static int ID = 0x39;

    public final static int OPERATION_JUST_NOTIFY = 0;
    public final static int OPERATION_JUST_COUNT = 1;
    public final static int OPERATION_ALL = 2;
    
	public final static int PRO_READ_COUNT = 1;
    public final static int PRO_OPERATION = 2;
    
    private int mOperation;
    private int mReadCount;
    
    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        // Both fields come back boxed as Integer; unmatched identifiers give null. PRO_READ_COUNT
        // is 1 and PRO_OPERATION is 2, the reverse of the order toBytes writes them.
        switch (identifier) {
            case PRO_READ_COUNT : value = (E)(Integer)mReadCount; break;
            case PRO_OPERATION : value = (E)(Integer)mOperation; break;
        }
        return value;
    }

    public MAMsg0x00000039(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000039(int operation, int readCount) {
        super(new MAMessageHead(ID));
        
        mOperation = operation;
        mReadCount = readCount;

    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();
        
    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            // The operation is written before the count, so OPERATION_ALL with count 3 gives 2
            // then 3.
            sb.putInt(mOperation);
            sb.putInt(mReadCount);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // A caught failure returns whatever bytes were written before it.
        return sb.toArray();
    }
}
