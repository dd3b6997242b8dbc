/*
 * Carries one authorization record (the person, a record id, an expiry date, an enabled flag and
 * the card records) and converts it to and from the message byte format. fill and toBytes use the
 * same order: a version int, the person, the record id, the expiry date, an enabled int, then the
 * list of card records. When fill fails, it rewinds the buffer and rethrows the error as a
 * ParseException. When toBytes fails, it returns null.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuthorInfo implements ISerialize {
    /**
     * toBytes writes this first, but fill reads the version int and ignores it, so data of any
     * version is parsed with the same layout.
     */
    private static final int VERSION = 1;

    /**
     * Not part of the byte form: neither fill nor toBytes touches it, so it is set only through
     * the setter and keeps its value across a fill.
     */
    private String mServerId;
    private int mAuthorRecordId;
    private Personnel mPersonnel;
    /**
     * Starts empty so toBytes always has a list to write. The getter returns this same list, so
     * callers add records to it directly, and fill replaces the whole list.
     */
    private List<CardRecord> mCardRecords = new ArrayList<>();
    private Date mExpireTime;
    private boolean mEnabled;

    public String getServerId() {
        return mServerId;
    }
    public AuthorInfo setServerId(String value) {
        mServerId = value;
        return this;
    }

    public int getAuthorRecordId() {
        return mAuthorRecordId;
    }

    public AuthorInfo setAuthorRecordId(int recordId) {
        mAuthorRecordId = recordId;
        return this;
    }

    public Personnel getPersonnel() {
        return mPersonnel;
    }

    public AuthorInfo setPersonnel(Personnel personnel) {
        mPersonnel = personnel;
        return this;
    }

    public List<CardRecord> getCardRecords() {
        return mCardRecords;
    }

    public Date getExpireTime() {
        return mExpireTime;
    }

    public AuthorInfo setExpireTime(Date expireTime) {
        mExpireTime = expireTime;
        return this;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public AuthorInfo setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public String toString() {
        return "AuthorInfo{" +
                "mServerId='" + mServerId + '\'' +
                ", mAuthorRecordId=" + mAuthorRecordId +
                ", mPersonnel=" + mPersonnel +
                ", mCardRecords=" + mCardRecords +
                ", mExpireTime=" + mExpireTime +
                ", mEnabled=" + mEnabled +
                '}';
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saved so that a failed parse can rewind the buffer and leave the caller's position where
        // it was.
        int bufferPos = buffer.position();
        try {
            buffer.getInt(); // Version

            mPersonnel = SerializeHelper.parseIMsgSerialize(buffer, Personnel.class);
            mAuthorRecordId = buffer.getInt();

            mExpireTime = SerializeHelper.parseOADate(buffer);
            // Any nonzero int counts as enabled; toBytes writes 1 or 0.
            mEnabled = buffer.getInt() != 0;

            mCardRecords = SerializeHelper.parseIMsgSerializes(buffer, CardRecord.class);
        } catch (Exception err) {
            ((Buffer) buffer).position(bufferPos);

            // Wraps the failure as the ParseException the interface declares, with the offset
            // taken from SystemMethod.getLineNumber and the original stack trace.
            ParseException ex = new ParseException(err.getMessage(), SystemMethod.getLineNumber(err));
            ex.setStackTrace(err.getStackTrace());
            ex.initCause(err.getCause());
            throw ex;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putInt(VERSION);
            buffer.put(mPersonnel);
            buffer.putInt(mAuthorRecordId);
            buffer.putDate(mExpireTime);
            buffer.putInt(mEnabled ? 1 : 0);
            buffer.put(mCardRecords);
        } catch (Exception err) {
            L.e(getClass().getSimpleName(), err);
            // A null result signals failure to the caller; the error itself is only logged.
            return null;
        }

        return buffer.toArray();
    }
}
