/*
 * Names a message account by type, id and name, and encodes it as a version int followed by type,
 * id and name. The constructors chain, so a no-argument instance is TYPE_ACCOUNT with empty id and
 * name. isSameAccount compares only type and id. fill rewinds the buffer and throws on failure,
 * and toBytes logs and returns null, as in the other message classes.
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

/**
 * 消息帐号
 * <p/>
 */


public class NotifyAccount implements ISerialize {
    /**
     * 未知
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * 帐号
     */
    public static final int TYPE_ACCOUNT = 1;
    /**
     * 系统
     */
    public static final int TYPE_SYSTEM = 2;

    /**
     * 版本
     */
    private static final int VERSION = 1;


    /**
     * mType holds one of the TYPE_ codes; mId and mName can be null when set that way through the
     * setters or the three-argument constructor.
     */
    private int mType;
    private String mId;
    private String mName;

    public int getType() {
        return mType;
    }

    public NotifyAccount setType(int type) {
        this.mType = type;
        return this;
    }

    public String getId() {
        return mId;
    }

    public NotifyAccount setId(String id) {
        this.mId = id;
        return this;
    }

    public String getName() {
        return mName;
    }

    public NotifyAccount setName(String name) {
        this.mName = name;
        return this;
    }

    public NotifyAccount() {
        this("", "");
    }

    public NotifyAccount(String id, String name) {
        this(TYPE_ACCOUNT, id, name);
    }

    public NotifyAccount(int type, String id, String name) {
        this.mType = type;
        this.mId = id;
        this.mName = name;
    }

    /**
     * 是否相同的帐号，根据ID和类型来判断，忽略名称
     *
     * @param Id 帐号Id
     * @return 是否与当前帐号相同
     */
    public boolean isSameAccount(String Id) {
        // True for the literal id "System" on a TYPE_SYSTEM account, or when mId equals Id. For
        // example, a TYPE_SYSTEM account with id "a1" matches both "System" and "a1", while a null
        // Id never matches.
        return ("System".equals(Id) && this.mType == TYPE_SYSTEM)
                || (this.mId != null && this.mId.equals(Id));
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int position = buffer.position();
        try {
            // Read only to move past it; type, id and name are read for any version.
            int version = buffer.getInt();
            this.mType = buffer.getInt();
            this.mId = SerializeHelper.parseString(buffer);
            this.mName = SerializeHelper.parseString(buffer);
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
        byte[] result = null;
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(VERSION);
            byteSerialize.putInt(this.mType);
            byteSerialize.putString(this.mId);
            byteSerialize.putString(this.mName);

            result = byteSerialize.toArray();
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
        }
        return result;
    }
}
