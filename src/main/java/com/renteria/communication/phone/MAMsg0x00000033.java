/*
 * Builds outgoing message 0x33, which carries a list of Notify objects and serializes the whole
 * list in one call. The varargs constructor copies the given notifies into a new list. getValue
 * returns that list under PRO_NOTIFIES, and toBytes hands it to the serializer as the entire
 * payload.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyByGeneral;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MAMsg0x00000033 extends MessageBag{
    public final static int ID = 0x33;

    public final static int PRO_NOTIFIES = 1;
    
    private List<Notify> mNotifies;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        // PRO_NOTIFIES is the only identifier recognized; any other returns null.
        switch (identifier) {
            case PRO_NOTIFIES : value=(E)mNotifies;break;
        }
        return value;
    }

    public MAMsg0x00000033(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000033(Notify... notifies) {
        super(new MAMessageHead(ID));
        
        // The list is always created, so with no arguments or a null array toBytes still gets an
        // empty list. Unlike message 0x31, null elements are kept here: (a, null) stores two
        // entries.
        mNotifies = new ArrayList<Notify>();
        if(notifies != null && notifies.length > 0){
            for (Notify notify : notifies) {
                mNotifies.add(notify);
            }
        }
    }
    
    public MAMsg0x00000033(String fromId, String fromName,
            String toId, String toName, String content) {
        super(new MAMessageHead(ID));
        Notify notify = new NotifyByGeneral();
        
        mNotifies = new ArrayList<Notify>();
        mNotifies.add(notify);
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();

    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            sb.put(mNotifies);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // A caught failure leaves the returned array holding whatever was written before it.
        return sb.toArray();
    }
}
