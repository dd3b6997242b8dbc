/*
 * Describes the paying party of a purchase: custom data, property service id, payer identity, name
 * and phone, payment extension data, pay type, platform, bill type and the paying account. Setters
 * fill it, and toBytes writes the fields in one fixed order that a reader must follow field by
 * field. PurchaseRequest places this record right after its own version int.
 */
package com.renteria.communication.message.Msg40088;

import com.renteria.communication.message.MAXAccount;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;

public class PayerRequestInfo implements ISerialize {
    /**
     * First int of the encoded record; it stays 1 unless changed through setM_version.
     */
    private int m_version = 1;
    // 用户自定义数据
    private String CustomizeData;
    // 物业ID
    private String LLServiceGuid;
    // 缴款人身份
    private int PayerIdentity;
    // 缴款人姓名
    private String PayerName;
    // 缴款人联系电话
    private String PayerPhoneNO;
    // 支付扩展数据
    private String PayExtData;
    // 支付方式
    private int PayType;
    // 支付平台
    private int Platform;
    // 账单类型
    private int BillType;

    // 支付账户
    private MAXAccount MCAccount;







    public void setM_version(int m_version) {
        this.m_version = m_version;
    }

    public void setCustomizeData(String customizeData) {
        CustomizeData = customizeData;
    }

    public void setLLServiceGuid(String LLServiceGuid) {
        this.LLServiceGuid = LLServiceGuid;
    }

    public void setPayerIdentity(int payerIdentity) {
        PayerIdentity = payerIdentity;
    }

    public void setPayerName(String payerName) {
        PayerName = payerName;
    }

    public void setPayerPhoneNO(String payerPhoneNO) {
        PayerPhoneNO = payerPhoneNO;
    }

    public void setPayExtData(String payExtData) {
        PayExtData = payExtData;
    }

    public void setPayType(int payType) {
        PayType = payType;
    }

    public void setPlatform(int platform) {
        Platform = platform;
    }

    public void setBillType(int billType) {
        BillType = billType;
    }

    public void setMCAccount(MAXAccount MCAccount) {
        this.MCAccount = MCAccount;
    }



    @Override
    public String toString() {
        return "PayerRequestInfo{" +
                "m_version=" + m_version +
                ", CustomizeData='" + CustomizeData + '\'' +
                ", LLServiceGuid='" + LLServiceGuid + '\'' +
                ", PayerIdentity=" + PayerIdentity +
                ", PayerName='" + PayerName + '\'' +
                ", PayerPhoneNO='" + PayerPhoneNO + '\'' +
                ", PayExtData='" + PayExtData + '\'' +
                ", PayType=" + PayType +
                ", Platform=" + Platform +
                ", BillType=" + BillType +
                ", MCAccount=" + MCAccount +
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
        // The write order here is the wire layout: version, CustomizeData, service id, identity,
        // name, phone, extension data, PayType, Platform, BillType, tag, account. Moving any line
        // moves every later field for the reader.
        try {
            serialize.putInt(m_version);
            serialize.putString(CustomizeData);
            // The id goes through putServerId with the flag true instead of putString, so
            // ByteSerialize decides its wire form rather than using the plain string encoding of
            // the other text fields.
            serialize.putServerId(LLServiceGuid, true);
            serialize.putInt(PayerIdentity);
            serialize.putString(PayerName);
            serialize.putString(PayerPhoneNO);
            serialize.putString(PayExtData);
            serialize.putInt(PayType);
            serialize.putInt(Platform);
            serialize.putInt(BillType);
            // Tag value 2 comes before the account, the same pairing BuyerRequestInfo uses for its
            // MCAccount.
            serialize.putInt(2); // Type
            serialize.put(MCAccount);
            bs = serialize.toArray();
        } catch (Exception e) {
            L.e(getClass().getSimpleName(), e);
            bs = null;
        }
        return bs;
    }
}
