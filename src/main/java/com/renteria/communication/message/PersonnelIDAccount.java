/*
 * An account key that names an account by a single int ID. The whole encoding is that int, with no
 * version header.
 */
package com.renteria.communication.message;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class PersonnelIDAccount  extends MCAccountKey {
    private int AccountID;

    public PersonnelIDAccount(){
        // Each instance starts with account type 4 and an empty value string, set through
        // MCAccountKey's setters.
        setMCAccountType(4);
        setMCAccountValue("");
    }



    public int getAccountID() {
        return AccountID;
    }

    public void setAccountID(int accountID) {
        AccountID = accountID;
    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        int pos = buff.position();
        try {
            // If fewer than four bytes remain, getInt throws. The catch restores the starting
            // position before it rethrows as ParseException.
            AccountID = buff.getInt();
        } catch (Exception e) {
            ((Buffer) buff).position(pos);
            ParseException exception = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            exception.setStackTrace(e.getStackTrace());
            exception.initCause(e.getCause());
            throw exception;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        try {
            serialize.putInt(AccountID);
        } catch (Exception e) {
            // Null marks the failure, so the method returns null instead of partial bytes.
            serialize = null;
            L.e(getClass().getSimpleName(), e);
        }
        return serialize == null ? null : serialize.toArray();
    }
}
