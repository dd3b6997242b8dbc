/*
 * Builds outgoing message 0x38, which holds a phone number, a short code, an account state and an
 * integer version. It serializes the code, state and version. The constructor always sets the
 * state to 1 rather than taking it from the caller. getValue returns each field, with -1 as the
 * key for the phone number.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000038 extends MessageBag{
    public final static int ID = 0x38;
	    
    public final static int PRO_SECURITY_CODE = 1;
    public final static int PRO_ACCOUNT_STATE = 2;
    public final static int PRO_USER_UI_VER = 3;
    
    private String mPhoneNumber;
    private short mSecurityCode;
    private int mAccountState;
    private int mUserUiVer;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // -1 is outside the PRO_ constants and returns the phone number. The code is boxed as
            // Short, so a caller must read it as Short, not Integer.
            case -1 : value = (E)mPhoneNumber; break;
            case PRO_SECURITY_CODE : value = (E)(Short)mSecurityCode; break;
            case PRO_ACCOUNT_STATE : value = (E)(Integer)mAccountState; break;
            case PRO_USER_UI_VER : value = (E)(Integer)mUserUiVer; break;
        }
        return value;
    }

    public MAMsg0x00000038(MessageHead msgHead) {
        super(msgHead);
    }
    
    public MAMsg0x00000038(String phoneNumber, short securityCode, int userUiVer) {
        super(new MAMessageHead(ID));
        
        mPhoneNumber = phoneNumber;
        mSecurityCode = securityCode;
        // Every instance made by this constructor carries account state 1.
        mAccountState = 1;
        mUserUiVer = userUiVer;
    }
    
    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();
    }
    
    @Override
    public byte[] toBytes(){
        ByteSerialize sb = new ByteSerialize();
        try {
            // The code goes out as a short, followed by the state and the version as ints, in that
            // order.
            sb.putShort(mSecurityCode);
            sb.putInt(mAccountState);
            sb.putInt(mUserUiVer);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        // A caught failure leaves the returned array holding only the fields written before it.
        return sb.toArray();
    }
}
