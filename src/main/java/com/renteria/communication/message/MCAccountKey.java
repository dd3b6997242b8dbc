/*
 * Identifies an account by a numeric type, one of the TYPE_ codes, and a string value, serialized
 * as the type int followed by the value string. fill and toBytes use that same order. On any
 * failure fill rewinds the buffer and throws ParseException, while toBytes logs and returns null.
 * MAXAccount overrides both methods, so its bytes do not follow this layout.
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
 * MC帐号Key实体类，实现ISerialize接口，支持Byte序列化或反序列化
 * <p/>
 */

public class MCAccountKey implements ISerialize {
    /**
     * 帐号类型：无
     */
    public static final int TYPE_NONE = 0;
    /**
     * 帐号类型：MC帐号
     */
    public static final int TYPE_MC_ACCOUNT = 1;
    /**
     * 帐号类型：Max帐号
     */
    public static final int TYPE_MAX_ACCOUNT = 2;

    /**
     * 帐号类型：物业帐号
     */
    public static final int TYPE_LS_ACCOUNT = 3;
    /**
     * 帐号类型：非平台人员号
     */
    public static final int TYPE_PERSONNEL_ID = 4;

    /**
     * 帐号类型
     */
    public int MCAccountType;

    /**
     * 帐号值
     */
    public String MCAccountValue;

    public int getMCAccountType() {
        return MCAccountType;
    }

    public void setMCAccountType(int MCAccountType) {
        this.MCAccountType = MCAccountType;
    }

    public String getMCAccountValue() {
        return MCAccountValue;
    }

    public void setMCAccountValue(String MCAccountValue) {
        this.MCAccountValue = MCAccountValue;
    }

    /**
     * A null value prints as 'null' inside the quotes, since string concatenation turns null into
     * the text null.
     */
    @Override
    public String toString() {
        return "MCAccountKey{" +
                "MCAccountType=" + MCAccountType +
                ", MCAccountValue='" + MCAccountValue + '\'' +
                '}';
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Kept so that a short or malformed buffer is left at its starting position when the
        // ParseException is thrown.
        int position = buffer.position();
        try {
            this.MCAccountType = buffer.getInt();
            this.MCAccountValue = SerializeHelper.parseString(buffer);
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
        // Stays null if any write or toArray throws, so callers must check for null before using
        // the bytes.
        byte[] result = null;
        try {
            byteSerialize.putInt(MCAccountType);
            byteSerialize.putString(MCAccountValue);
            result = byteSerialize.toArray();
        } catch (Exception ex) {
            L.e("AccountKey.toBytes", ex);
        }
        return result;
    }
}
