/*
 * Builds outgoing message 0x37, which pairs an operation code with an array of id strings. The
 * codes declared here are OPERATION_ADD (0) and OPERATION_DELETE (1). toBytes writes the
 * operation, a count and each string in turn. The constructor turns a null array into an empty
 * one, so the count is always available.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000037 extends MessageBag{
    public final static int ID = 0x37;

    public final static int OPERATION_ADD = 0;
    public final static int OPERATION_DELETE = 1;
    
    public final static int PRO_OPERATION = 1;
	public final static int PRO_ATTENTION_ID = 2;
    
	private int mOperation;
    private String[] mAttentionIds;
    

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // The operation comes back boxed as Integer and the array is returned by reference;
            // other identifiers yield null.
            case PRO_OPERATION : value = (E)(Integer)mOperation; break;
            case PRO_ATTENTION_ID : value = (E)mAttentionIds; break;
        }
        return value;
    }

    public MAMsg0x00000037(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000037(int operation, String... attentionIds) {
        super(new MAMessageHead(ID));
        
        // Any int is accepted here; nothing checks it against the declared OPERATION_ values.
        mOperation = operation;
        if(attentionIds == null){
            mAttentionIds = new String[0];
        } else {
            mAttentionIds = attentionIds;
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
            // The layout is operation, count, then the strings, so OPERATION_DELETE with ("x") is
            // written as 1, 1, "x".
            sb.putInt(mOperation);
            int len = mAttentionIds.length;
            sb.putInt(len);
            for (String s : mAttentionIds) {
                sb.putString(s);
            }
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // If a put throws, the exception is caught and the partial array is returned.
        return sb.toArray();
    }
}
