/*
 * Requests a change to a phone number entry. It carries the number, an action (append, remove or
 * override) and a verification state (0 unverified, 1 verified). toBytes writes the number, the
 * action and the state in that order, and returns null if any write fails. getValue gives the
 * number under key -1, which has no PRO_ constant, and gives the action and state under PRO_ACTION
 * and PRO_STATE.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class MAMsg0x00000021 extends MessageBag {
    public static final int ID = 0x00000021;
    /**
     * message[ID]
     * buffer{
     * string: phone number (key -1)
     * int:    PRO_ACTION
     * int:    PRO_STATE
     * }
     */

    public static final int ACTION_APPEND = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_OVERRIDE = 3;
    /**
     * These PRO_ values are getValue keys, not wire positions: 1 selects the action and 2 selects
     * the state.
     */
    public static final int PRO_ACTION = 1;
    //电话号码
    private String mPhoneNumber;

    //状态: 未验证 0; 已验证 1
    public static final int STATE_NONE = 0;
    public static final int STATE_VERIFIED = 1;

    private int mAction;
    public static final int PRO_STATE = 2;
    private int mState;


    public MAMsg0x00000021(MessageHead msgHead) {
        super(msgHead);
    }

    public MAMsg0x00000021() {
        super(new MAMessageHead(ID));
    }

    public MAMsg0x00000021(String phoneNumber, int action, int state) {
        super(new MAMessageHead(ID));
        this.mPhoneNumber = phoneNumber;
        this.mAction = action;
        this.mState = state;
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        buffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        try {
            // The variable-length string comes first and the two ints follow, matching the block
            // comment.
            buffer.putString(this.mPhoneNumber);
            buffer.putInt(this.mAction);
            buffer.putInt(this.mState);
        } catch (Exception e) {
            L.e(this.getClass().getSimpleName(), e);
            return null;
        }
        return buffer.toArray();
    }

    @Override
    public <E> E getValue(int pro) {
        E ret = null;
        switch (pro) {
            // Key -1 is the only way to read back the phone number, because no named constant
            // exists for it.
            case -1:
                ret = (E) mPhoneNumber;
                break;
            case 1:
                // The (Object) cast boxes the int, so a caller expecting any type other than
                // Integer gets a ClassCastException.
                ret = (E) (Object) mAction;
                break;
            case 2:
                ret = (E) (Object) mState;
                break;
        }
        return ret;
    }
}
