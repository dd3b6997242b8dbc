/*
 * Builds the ID 3 phone request for activating a user or for changing or resetting a password. All
 * constructors chain down to the five-argument one, which fixes the state at STATE_VERIFIED, the
 * account type at 1 and the UI version at 0. The six-argument form then overrides the UI version
 * and adds the expansion JSON. toBytes writes the fields in a fixed order, and getValue returns
 * each one boxed by its PRO_* key, with key -1 giving the phone number.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000003 extends MessageBag {
    public final static int ID = 0x00000003;

    /** int */
    public final static int PRO_OPERATION_TYPE = 1;

    public final static int PRO_OLD_PASSWORD = 2;

    public final static int PRO_NEW_PASSWORD = 3;

    /** short */
    public final static int PRO_SECURITY_CODE = 4;

    // 用户激活状态
    /** STATE_* */
    public final static int PRO_STATE = 5;
    
    /** 账户类型 */
    public final static int PRO_ACCOUNT_TYPE = 6;

    /** 用户的UI版本号 */
    public final static int PRO_UI_VERSION = 7;

    /** 扩展的JSON */
    public final static int PRO_EXPAND_JSON = 8;

    /** 新用户激活、已激活用户修改密码 */
    public final static int TYPE_REGISTER = 1;

    /** 用户忘记密码 */
    public final static int TYPE_RESET_PSWD = 2;

    /** 用户修改密码 */
    public final static int TYPE_MODIFY_PSWD = 3;

    /** 用户未激活 */
    public final static int STATE_NONE = 0;

    /** 用户已激活 */
    public final static int STATE_VERIFIED = 1;

    private int mType;
    private String mPhoneNumber;
    /**
     * Defaults to an empty string, and the four-argument constructor also passes "", so only the
     * five-argument form sets a real old password.
     */
    private String mOldPswd = "";
    
    private String mNewPswd = "";
    private short mSecurityCode;

    // 用户激活状态
    private int mState;
    
    private int mAccountType;
    private int mUserUiVer;
    private String mExpandJson;
    
    /**
     * Core constructor: it forces the state to STATE_VERIFIED and the account type to
     * TYPE_REGISTER's value 1, whatever operation type is passed.
     */
    public MAMsg0x00000003(int type, String phoneNumber, String oldPassword, String newPassword, short scurityCode) {
        super(new MAMessageHead(ID));

        mUserUiVer = 0;
        mType = type;
        mPhoneNumber = phoneNumber;
        mOldPswd = oldPassword;
        mNewPswd = newPassword;
        mSecurityCode = scurityCode;
        mState = STATE_VERIFIED;
        mAccountType = TYPE_REGISTER;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            // Key -1 is the phone number, which has no PRO_* constant and is not written into the
            // body.
            case -1:
                return (E) mPhoneNumber;

            case PRO_OPERATION_TYPE:
                return (E) new Integer(mType);

            case PRO_OLD_PASSWORD:
                return (E) mOldPswd;

            case PRO_NEW_PASSWORD:
                return (E) mNewPswd;

            case PRO_SECURITY_CODE:
                return (E) new Short(mSecurityCode);

            case PRO_STATE:
                return (E) new Integer(mState);
                
            case PRO_ACCOUNT_TYPE:
                return (E) new Integer(mAccountType);

            case PRO_UI_VERSION:
                return (E) new Integer(mUserUiVer);
                
            case PRO_EXPAND_JSON:
                return (E) mExpandJson;
        }

        return null;
    }

    /**
     * Delegates to the four-argument constructor, so password becomes the new password and the old
     * one is "". mExpandJson stays null when any other constructor is used.
     */
    public MAMsg0x00000003(int type, String phoneNumber, String password, int userUiVer, short scurityCode, String expandJson) {
        this(type, phoneNumber, password, scurityCode);
        
        mUserUiVer = userUiVer;
        mExpandJson = expandJson;        
    }

    /** 修改密码 */
    public MAMsg0x00000003(int type, String phoneNumber, String newPassword, short scurityCode) {
        this(type, phoneNumber, "", newPassword, scurityCode);
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();

        // No field tags are written, so this order is the contract: type, old password, new
        // password, state, security code as a short, account type, UI version, expansion JSON. For
        // example, TYPE_RESET_PSWD with new password "abc" and code 1234 writes 2, "", "abc", 1,
        // 1234, 1, 0, then the JSON. A failure is logged and null is returned.
        try {
            buffer.putInt(mType);
            buffer.putString(mOldPswd);
            buffer.putString(mNewPswd);
            
            buffer.putInt(mState);
            buffer.putShort(mSecurityCode);
            buffer.putInt(mAccountType);
            buffer.putInt(mUserUiVer);
            buffer.putString(mExpandJson);           
        } catch(Exception e) {
            L.e(getClass().getSimpleName(), e);
            return null;
        }

        return buffer.toArray();
    }

}
