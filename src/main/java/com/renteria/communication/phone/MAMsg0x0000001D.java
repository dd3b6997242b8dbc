/*
 * Carries an operation on an authorization record: the account's server id, an operation code, the
 * record id and an expiry time. toBytes writes the four fields in the order of the block comment,
 * and fill reads them back in the same order, so the two methods must change together. getValue
 * returns each field by its PRO_ key, with the ints boxed as Integer. Instances are built with the
 * four-argument constructor for sending, or with a head and then filled from a buffer.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class MAMsg0x0000001D extends MessageBag {
    public static final int ID = 0x0000001D;

    /*
     * message[ID]
     * buffer{
     * guid: PRO_SERVER_ID
     * int:  PRO_OPERATION
     * int:  PRO_AUTHOR_RECORD_ID
     * date: PRO_EXPIRE_TIME
     * }
     */
    //操作的帐号id
    public static final int PRO_SERVER_ID = 1;
    //操作
    public static final int PRO_OPERATION = 2;
    //授权记录id
    public static final int PRO_AUTHOR_RECORD_ID = 3;
    //过期时间
    public static final int PRO_EXPIRE_TIME = 4;

    /**
     * These codes are sent as a plain int in mOperation, and nothing here checks that the value is
     * one of them.
     */
    public static final int OPERATION_DEFER = 0;//延期
    public static final int OPERATION_ENABLE = 1;//启用
    public static final int OPERATION_DISABLE = 2;//禁用
    public static final int OPERATION_DELETE = 3;//删除

    private String mServerId;
    private int mOperation;
    private int mAuthorRecordId;
    private Date mExpireTime;

    public MAMsg0x0000001D(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x0000001D() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x0000001D(int operation, String serverId, int authorRecordId, Date expireTime) {
        super(new MAMessageHead(ID));
        this.mServerId = serverId;
        this.mOperation = operation;
        this.mAuthorRecordId = authorRecordId;
        this.mExpireTime = expireTime;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Saves the start position so the buffer can be rewound on failure, which leaves its
        // position as it was before fill began.
        int pos = buffer.position();
        try {
            this.mServerId = SerializeHelper.parseGuid(buffer, true);
            this.mOperation = buffer.getInt();
            this.mAuthorRecordId = buffer.getInt();
            this.mExpireTime = SerializeHelper.parseOADate(buffer);
        } catch (Exception e) {
            buffer.position(pos);
            // Any failure, such as a BufferUnderflowException from a short buffer, becomes a
            // ParseException. Its error offset comes from SystemMethod.getLineNumber(e), it keeps
            // the original stack trace, and it chains e's own cause.
            ParseException ee = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            ee.setStackTrace(e.getStackTrace());
            ee.initCause(e.getCause());
            throw ee;
        }
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            buffer.putServerId(this.mServerId, true);
            buffer.putInt(this.mOperation);
            buffer.putInt(this.mAuthorRecordId);
            buffer.putDate(this.mExpireTime);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // A write failure is passed to L.e and then thrown as IllegalStateException wrapping
            // the cause, so this method never returns null.
            throw new IllegalStateException(e);
        }
        return buffer.toArray();
    }

    @Override
    public <E> E getValue(int pro) {
        E result = null;
        switch (pro) {
            case PRO_SERVER_ID:
                result = (E) mServerId;
                break;
            case PRO_OPERATION:
                // Integer.valueOf boxes the int, so the caller must request E as Integer.
                result = (E) Integer.valueOf(mOperation);
                break;
            case PRO_AUTHOR_RECORD_ID:
                result = (E) Integer.valueOf(mAuthorRecordId);
                break;
            case PRO_EXPIRE_TIME:
                result = (E) this.mExpireTime;
                break;
        }
        return result;
    }
}
