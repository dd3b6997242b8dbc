/*
 * Decodes the reply to a query for guardians and their children. fill reads a 4-byte count, then
 * for each entry reads an AccountKey for the guardian followed by a list of ChildQueryInfo, and
 * pairs them in GuardianChildInfo objects gathered into one list. getValue returns that list under
 * PRO_RESULT; it returns null before fill has run or for any other key. toBytes returns null, so
 * this class builds no outgoing body.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.ChildQueryInfo;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息名称: 【0x00010054】查询监护人下的孩子信息类<br>
 * 消息说明：返回监护人及其孩子信息列表<br>
 */
public class MAMsg0x00010054 extends MessageBag {

    /**
     * 消息ID
     */
    public static final int ID = 0x00010054;

    public static final int PRO_RESULT = 0x01; // 监护人及孩子信息
    /**
     * A new list replaces this on each fill call, and it stays null until the first call.
     */
    private List<GuardianChildInfo> mResult;

    /**
     * 接收消息类型
     *
     * @param msgHead 消息头
     */
    public MAMsg0x00010054(MessageHead msgHead) {
        super(msgHead);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getValue(int pro) {
        E e = null;
        switch (pro) {
            case PRO_RESULT:
                e = (E) mResult;
                break;
            default:
                break;
        }
        return e;
    }

    @Override
    public void fill(ByteBuffer bb) throws ParseException {
        int index = bb.position();
        try {
            // The signed count is used directly as the loop bound, so zero or a negative value
            // leaves an empty list; with count 2 the reads go guardian, children, guardian,
            // children.
            int count = bb.getInt();
            // This list is assigned before the loop, so a failure partway through leaves it
            // holding only the pairs parsed so far.
            mResult = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                AccountKey guardian = SerializeHelper.parseIMsgSerialize(bb, AccountKey.class);
                List<ChildQueryInfo> childs = SerializeHelper.parseIMsgSerializes(bb, ChildQueryInfo.class);
                mResult.add(new GuardianChildInfo(guardian, childs));
            }
        } catch (Exception e) {
            ((Buffer) bb).position(index);
            // By this point the buffer has been put back to its position on entry. The error is
            // rethrown as ParseException, with SystemMethod.getLineNumber(e) as the offset and the
            // original stack trace copied over.
            ParseException pExp = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
            pExp.setStackTrace(e.getStackTrace());
            pExp.initCause(e.getCause());
            throw pExp;
        }
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    /**
     * Holds one guardian key and the child list parsed right after it; there are no setters, and
     * the getters return the stored references.
     */
    public static class GuardianChildInfo {
        private AccountKey mGuardian;
        private List<ChildQueryInfo> mChilds;

        public AccountKey getGuardian() {
            return mGuardian;
        }

        public List<ChildQueryInfo> getChilds() {
            return mChilds;
        }

        public GuardianChildInfo(AccountKey guardian, List<ChildQueryInfo> childs) {
            this.mGuardian = guardian;
            this.mChilds = childs;
        }
    }
}
