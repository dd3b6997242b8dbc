/*
 * Phone message with ID 4 that sends a password and expansion JSON, followed by a length-prefixed
 * attachment block. The security-code constructor sets the attachment type to
 * ATTACH_TYPE_SECURITY_CODE and formats the key and code as JSON. The other constructors leave the
 * type at ATTACH_TYPE_NONE and attachJSON null. toBytes serialises the attachment into its own
 * buffer first so that its byte length can be written ahead of it.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000004 extends MessageBag {
    public final static int ID = 0x00000004;

    /** String */
    public final static int PRO_PASSWORD = 1;
    
    public final static int PRO_EXPAND_JSON = 2;

    private String mPhoneNumber;
    private String mPassword;
    private String mExpandJson;
    
    /**
     * Attachment version and type codes, written as the first two ints of the attachment block.
     */
    private final static  int 
        ATTACH_VERSION = 0x0001, 
        ATTACH_TYPE_NONE = 0x0001, //无附加区
        ATTACH_TYPE_ID_CARD=0x0002,//身份证
        ATTACH_TYPE_SECURITY_CODE = 0x0003 ; //验证码，包含验证码 key和code值
    
    private int
        attachType = ATTACH_TYPE_NONE;
    private String 
        attachJSON;
    
    public MAMsg0x00000004(String phoneNo, String password, int securityKey, short securityCode, String expandJson) {
        super(new MAMessageHead(ID));
    
        mPhoneNumber = phoneNo;
        mPassword = password;
        mExpandJson = expandJson;
        attachType = ATTACH_TYPE_SECURITY_CODE;
        
        // For example, key 17 and code 4321 give {"AccessCodeKey":17,"AccessCode":4321}; the short
        // code formats with %d just like an int.
        String fmt = "{\"AccessCodeKey\":%d,\"AccessCode\":%d}";
        attachJSON = String.format(fmt, securityKey, securityCode);
    }

    public MAMsg0x00000004(String phoneNo, String password, String expandJson) {
        super(new MAMessageHead(ID));

        mPhoneNumber = phoneNo;
        mPassword = password;
        mExpandJson = expandJson;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int id) {
        switch (id) {
            case -1:
                return (E) mPhoneNumber;

            case PRO_PASSWORD:
                return (E) mPassword;
                
            case PRO_EXPAND_JSON:
                return (E) mExpandJson;
        }

        return null;
    }

    public MAMsg0x00000004(String phoneNo, String password, String expandJson, MessageBag nextMsgBag) {

        this(phoneNo, password, expandJson);

        mNextMsgBag = nextMsgBag;
    }
    
    protected MessageBag mNextMsgBag;

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    /*
    content:
        String password
        String expandJson

        int attachLen
        Attach{
          int attachVer
          int attachType
          String attachJSON
        }
    */
    @Override
    public byte[] toBytes() {
        byte[] result = null;
        
        try {
            // The attachment is built first because the outer body needs its size in bytes before
            // its content.
            ByteSerialize aBuffer = new ByteSerialize();
            {
                aBuffer.putInt(ATTACH_VERSION);
                aBuffer.putInt(attachType);
                aBuffer.putString(attachJSON);
            }
            
    
            ByteSerialize buffer = new ByteSerialize();
            {
                buffer.putString(mPassword);
                buffer.putString(mExpandJson);
                // The prefix is the byte count of the version, type and JSON together, as produced
                // by the attachment buffer.
                buffer.putInt(aBuffer.size());
                buffer.put(aBuffer.toArray());
            }
            result = buffer.toArray();
        } catch(Exception e){
            // On failure result stays null, so the caller gets null rather than a partial body.
            L.e("MAMsg0x00000004.toBytes",e);
        }
        return result;
    }

}
