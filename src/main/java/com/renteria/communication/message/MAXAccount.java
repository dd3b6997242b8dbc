/*
 * A MCAccountKey whose type is fixed to TYPE_MAX_ACCOUNT and which adds an int account ID. Its own
 * fill and toBytes replace the parent's, so only the 4-byte ID goes on the wire, and the type and
 * value stay as the constructor set them.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Max帐号实体类，实现ISerialize接口，支持Byte序列化或反序列化
 * <p/>
 */
public class MAXAccount extends MCAccountKey {
    /**
     * 账户ID
     */
    private int AccountID;

    public MAXAccount() {
        this.setMCAccountType(MCAccountKey.TYPE_MAX_ACCOUNT);
        this.setMCAccountValue("");
    }

    public int getAccountID() {
        return AccountID;
    }

    public void setAccountID(int accountID) {
        AccountID = accountID;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // If fewer than 4 bytes remain, getInt throws and the buffer is rewound to this position
        // before a ParseException is raised.
        int position = buffer.position();
        try {
            this.AccountID = buffer.getInt();
        } catch (Exception e) {
            ((Buffer) buffer).position(position);
            ParseException pe = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pe.setStackTrace(e.getStackTrace());
            pe.initCause(e.getCause());
            throw pe;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(AccountID);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // Returns null rather than throwing when writing fails.
            return null;
        }
        return byteSerialize.toArray();
    }
}
