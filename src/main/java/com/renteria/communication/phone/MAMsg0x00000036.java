/*
 * Builds outgoing message 0x36, which holds one account id string and an array of further id
 * strings. It serializes them as the account id, a count, and then each string. The varargs
 * constructor replaces a null array with an empty one, so toBytes can read its length.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000036 extends MessageBag{
    public final static int ID = 0x36;

	
	public final static int PRO_ACCOUNT_ID = 1;
    public final static int PRO_ATTENTION_ID = 2;
    
    private String mAccountId;
    private String[] mAttentionIds;
    

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // Returns the account id or the array itself; unmatched identifiers give null.
            case PRO_ACCOUNT_ID : value = (E)mAccountId; break;
            case PRO_ATTENTION_ID : value = (E)mAttentionIds; break;
        }
        return value;
    }

    public MAMsg0x00000036(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000036(String accountId, String... attentionIds) {
        super(new MAMessageHead(ID));
        
        mAccountId = accountId;
        if(attentionIds == null){
            mAttentionIds = new String[0];
        } else {
            // The array is kept by reference, not copied.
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
            sb.putString(mAccountId);
            // The count written before the strings tells a reader how many follow. For account "a"
            // with ids ("b", "c"), the payload is "a", 2, "b", "c".
            int len = mAttentionIds.length;
            sb.putInt(len);
            for (String s : mAttentionIds) {
                sb.putString(s);
            }
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // A caught failure returns only the part written before it.
        return sb.toArray();
    }
}
