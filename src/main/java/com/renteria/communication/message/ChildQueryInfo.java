/*
 * Carries a personnel JSON string and a list of cards in a binary layout: a version int, the
 * string, then the card list, which fill reads and toBytes writes in that order.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.List;

public class ChildQueryInfo implements ISerialize {
    
    private static final int VERSION = 1;
    
    private String mPersonnelJson;
    public String getPersonnelJson() {
        return mPersonnelJson;
    }
    public ChildQueryInfo setPersonnelJson(String value) {
        mPersonnelJson = value;
        return this;
    }
    
    private List<CardInfo> mCards;
    public List<CardInfo> getCards() {
        return mCards;
    }
    
    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {
            // The version is read to advance the buffer but is not checked.
            int version = buffer.getInt();
            mPersonnelJson = SerializeHelper.parseString(buffer);
            mCards = SerializeHelper.parseIMsgSerializes(buffer, CardInfo.class);
        } catch (Exception ex) {
            ((Buffer) buffer).position(pos);
            ParseException pe = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            pe.setStackTrace(ex.getStackTrace());
            pe.initCause(ex.getCause());
            throw pe;
        }
    }
    
    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);
            buffer.putString(mPersonnelJson);
            buffer.put(mCards);
        } catch (Exception e) {
            // On any failure it logs and returns null rather than a partial array, so callers must
            // handle null.
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return buffer.toArray();
    }
    
}
