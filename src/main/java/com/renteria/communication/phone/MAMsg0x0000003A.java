/*
 * Builds outgoing message 0x3A, whose whole payload is one AccountInfoApply object passed to the
 * serializer in toBytes. Its only constructor takes that object and stores it as given.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountInfoApply;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x0000003A extends MessageBag{
    public final static int ID = 0x3A;
	    
    public final static int PRO_APPLY = 1;
    
    private AccountInfoApply mApply;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // PRO_APPLY returns the stored object; other identifiers give null.
            case PRO_APPLY : value = (E)mApply; break;
        }
        return value;
    }

    public MAMsg0x0000003A(AccountInfoApply apply) {
        super(new MAMessageHead(ID));
        
        mApply = apply;
    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();
    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            // The layout of the object is left entirely to ByteSerialize.put.
            sb.put(mApply);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // If put throws, the exception is caught and whatever was written is returned.
        return sb.toArray();
    }
}
