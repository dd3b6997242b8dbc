/*
 * Response to the account-info request: fill decodes one ExpenseAccountInfo from the buffer, and
 * getValue hands it out under PRO_ACCOUNT_INFO. Its ID 0x50007 pairs with the request's 0x40007.
 * The message is only received, so toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.ExpenseAccountInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 获取收费账户信息反馈
 */
public class EXP_GetAccountInfo_RS extends MessageBag{

    public static final int ID = 0x50007;

    /**
     * 账户信息 {@link ExpenseAccountInfo}
     */
    public static final int PRO_ACCOUNT_INFO = 1;

    private ExpenseAccountInfo mAccountInfo;

    public EXP_GetAccountInfo_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int proId) {
        // Any proId other than PRO_ACCOUNT_INFO returns null, as does asking before fill has
        // succeeded.
        E retValue = null;
        switch (proId) {
            case PRO_ACCOUNT_INFO:
                retValue = (E) mAccountInfo;
                break;
        }
        return retValue;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        // The start is saved so a failed parse rewinds the buffer, leaving its position as it was
        // before fill, and is rethrown as ParseException.
        final int start = byteBuffer.position();
        try {
            mAccountInfo = SerializeHelper.parseIMsgSerialize(byteBuffer,
                    ExpenseAccountInfo.class);
        } catch (Exception e) {
            byteBuffer.position(start);
            ParseException throwIt = new ParseException(e.getMessage(),SystemMethod.getLineNumber(e));
            throwIt.setStackTrace(e.getStackTrace());
            throwIt.initCause(e.getCause());
            throw throwIt;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }
}
