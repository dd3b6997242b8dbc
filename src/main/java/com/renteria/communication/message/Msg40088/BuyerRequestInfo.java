/*
 * Holds one buyer's name, phone number, two account objects and pay type, and encodes them as a
 * versioned byte record for the outgoing purchase message. Callers fill it through the setters and
 * then call toBytes. PurchaseRequest writes each buyer this way and also uses the instance itself
 * as a map key.
 */
package com.renteria.communication.message.Msg40088;

import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.MAXAccount;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class BuyerRequestInfo implements ISerialize {
    /**
     * Written as the first int of the record; it stays 1 unless setM_version changes it.
     */
    private int m_version = 1;
    // 业主姓名
    private String BuyerName;
    // 业主手机号
    private String BuyerPhoneNO;
    // $账户
    private MAXAccount MCAccount;

    // 卖家实收账户
    private AccountKey MJAccount;

    // 支付方式
    private int PayType;

    public void setM_version(int m_version) {
        this.m_version = m_version;
    }

    public void setBuyerName(String buyerName) {
        BuyerName = buyerName;
    }

    public void setBuyerPhoneNO(String buyerPhoneNO) {
        BuyerPhoneNO = buyerPhoneNO;
    }

    public void setMCAccount(MAXAccount MCAccount) {
        this.MCAccount = MCAccount;
    }

    public void setMJAccount(AccountKey MJAccount) {
        this.MJAccount = MJAccount;
    }

    public void setPayType(int payType) {
        PayType = payType;
    }



    @Override
    public String toString() {
        return "BuyerRequestInfo{" +
                "m_version=" + m_version +
                ", BuyerName='" + BuyerName + '\'' +
                ", BuyerPhoneNO='" + BuyerPhoneNO + '\'' +
                ", MCAccount=" + MCAccount +
                ", MJAccount=" + MJAccount +
                ", PayType=" + PayType +
                '}';
    }

    @Override
    public void fill(ByteBuffer buff) throws ParseException {
        int pos = buff.position();


    }

    @Override
    public byte[] toBytes() {
        ByteSerialize serialize = new ByteSerialize();
        byte[] bs;
        try {
            serialize.putInt(m_version);
            serialize.putString(BuyerName);
            serialize.putString(BuyerPhoneNO);
            // The fixed int 2 goes right before MCAccount, so a reader sees this tag and then the
            // account bytes. PayerRequestInfo writes the same tag in front of its own MCAccount.
            serialize.putInt(2); // Type
            serialize.put(MCAccount);
            serialize.put(MJAccount);
            serialize.putInt(PayType);
            bs = serialize.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            bs = null;
        }
        return bs;
    }
}
