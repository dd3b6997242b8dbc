/*
 * Request to set the charging functions, created only through enabledAutoDeduction because the
 * constructor is private. That factory fixes the state bits and a rule of type 3 with the given
 * ID, and attaches the caller's ICallback to the reply. toBytes writes the state int, the rule
 * type int and the rule ID long, in that order.
 */
package com.renteria.communication.phone;

import com.renteria.communication.MessageBag;
import com.renteria.serialize.ByteSerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * 请求设置收费功能
 */
public class EXP_SetConfig_RQ extends MessageBag {

    public static final int ID = 0x4000B;

    /**
     * 状态 要设置收费功能的使能状态，用bit来表示，“1”表示开，“0”表示关。
     * bit1表示自动扣费使能
     */
    private int mState;
    /**
     * 规则
     */
    private RuleInfo mRuleInfo;

    /**
     * 启动自动扣费
     * @param ruleId 规则项ID
     */
    public static EXP_SetConfig_RQ enabledAutoDeduction(long ruleId, final ICallback callback){
        // State 2 is binary 10, so only bit1, the auto-deduction bit, is set.
        return new EXP_SetConfig_RQ(2, new RuleInfo(3, ruleId)){
            @Override
            public boolean onCallbackByMsg(MessageBag backBag) {
                // Exceptions thrown by the callback are caught and logged so they do not escape
                // the reply handling, and true is returned in every case.
                try {
                    callback.onReceive(backBag);
                } catch (Exception e){
                    L.e("enabledAutoDeduction.onCallbackByMsg", e);
                }
                return true;
            }
        };
    }

    private EXP_SetConfig_RQ(int state, RuleInfo ruleInfo) {
        super(new MAMessageHead(ID));
        this.mState = state;
        this.mRuleInfo = ruleInfo;
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize byteSerialize = new ByteSerialize();
        try {
            byteSerialize.putInt(mState);
            // mRuleInfo is non-null on the only construction path, so these calls need no null
            // check.
            byteSerialize.putInt(mRuleInfo.getType());
            byteSerialize.putLong(mRuleInfo.getId());
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            return null;
        }
        return byteSerialize.toArray();
    }

    private static class RuleInfo {
        /**
         * 规则项类型
         */
        private int mType;
        /**
         * 对应的规则项ID
         */
        private long mId;

        public int getType(){
            return mType;
        }

        public long getId(){
            return mId;
        }

        public RuleInfo(int type, long id) {
            this.mType = type;
            this.mId = id;
        }
    }
}
