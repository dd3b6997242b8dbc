/*
 * Decodes a list of bills. fill reads a count, then that many entries, each an int that is skipped
 * followed by an AuthorExtensionBill. getValue with PRO_BILL_DETAIL returns the list. This message
 * is only decoded, and toBytes returns null.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.Msg5008C.AuthorExtensionBill;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PAY_GetBill_RS extends MessageBag {
    public static final int ID = 327818;

    /**
     * 帐单详情信息
     * 类型：List<AuthorExtensionBill>
     * 说明：帐单详情信息。
     */
    public static final int PRO_BILL_DETAIL = 1;

    private List<AuthorExtensionBill> mBaseBillInfos;

    public PAY_GetBill_RS(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    public <E> E getValue(int PRO_ID) {
        switch (PRO_ID) {
            case PRO_BILL_DETAIL:
                return (E) mBaseBillInfos;
            default:
                break;
        }
        return null;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int pos = buffer.position();
        try {

            // A count of 0 or a negative value yields an empty list, not null. Example: a count of
            // 2 reads int, bill, int, bill. If the second bill fails to parse, the buffer is
            // rewound, but the list already assigned still holds the first entry.
            int values = buffer.getInt();
            mBaseBillInfos = new ArrayList<AuthorExtensionBill>();
            for (int i = 0; i < values; i++) {
                buffer.getInt();
                AuthorExtensionBill baseBillInfo = SerializeHelper.parseIMsgSerialize(buffer, AuthorExtensionBill.class);
                mBaseBillInfos.add(baseBillInfo);
            }
        } catch (Exception ex) {
            buffer.position(pos);
            ParseException err = new ParseException(ex.getMessage(), SystemMethod.getLineNumber(ex));
            err.setStackTrace(ex.getStackTrace());
            err.initCause(ex.getCause());
            throw err;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
