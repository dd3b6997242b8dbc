package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.communication.message.OpenCardRequest;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Holds the request and the state it had before this message was built.
 */
public class MAMsg0x00000041 extends MessageBag {
    public final static int ID = 0x41;

    public final static int PRO_APPLY_INFO = 1;
    public final static int PRO_APPLY_OLD_STATE = 2;

    private OpenCardRequest mMsgApply;
    private int mOldState;

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getValue(int identifier) {
        E value = null;
        switch (identifier) {
            // PRO_APPLY_INFO returns the request and PRO_APPLY_OLD_STATE returns the earlier state
            // boxed as Integer; other identifiers give null.
            case PRO_APPLY_INFO:
                value = (E) mMsgApply;
                break;
            case PRO_APPLY_OLD_STATE:
                value = (E) (Integer) mOldState;
                break;
        }
        return value;
    }

    public MAMsg0x00000041(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000041(OpenCardRequest applyInfo, int newState) {
        super(new MAMessageHead(ID));

        // Remember the previous state before switching the request to the new one
        mOldState = applyInfo.getState();
        // The caller's request is changed in place, so it keeps newState after this constructor,
        // and a null request throws at getState. For example, state 2 with newState 3 leaves
        // mOldState at 2 and the request at 3.
        applyInfo.setState(newState);
        mMsgApply = applyInfo;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        int pos = byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize sb = new ByteSerialize();
        try {
            // The old state is written first, then the request as it stands after
            // setState(newState).
            sb.putInt(mOldState);
            sb.put(mMsgApply);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            // Unlike the other messages here, a failure is rethrown, so callers get an exception
            // instead of partial bytes and sb.toArray() below is never reached.
            throw new RuntimeException(e);
        }
        return sb.toArray();
    }
}
