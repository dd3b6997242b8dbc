/*
 * Holds the details of one payment request and turns them into bytes for sending. toBytes writes a
 * version number and then every field in one fixed order through ByteSerialize, so the receiving
 * side must read them in exactly that order. Adding, removing or moving a field changes the
 * layout, and the version written first is the only marker of it. If any write throws, the error
 * is logged and toBytes returns null instead of an array.
 */
package com.renteria.view.expenses_v3;

import com.renteria.communication.message.AccountKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.ISerialize;
import com.renteria.unit.L;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

/**
 * 支付请求明细，按固定顺序序列化后发送
 */
public class MFRequestInfo implements ISerialize {

    /**
     * Written as the very first int of every request, ahead of all fields; it stays 1 for the
     * layout toBytes currently produces.
     */
    private static final int VERSION = 1;

    /**
     * Fields are declared in the same order toBytes writes them, which keeps the wire layout easy
     * to check against the class.
     */
    private String LLServiceGuid;
    private int BuidingID;
    private String BuidingName;
    private Date AuthorBeginTime;
    private float ExtensionAmount;
    private AccountKey MJAccount;
    private String BuyerName;
    private String BuyerPhoneNO;
    private int PayType;
    private int Platform;
    private String PayExtData;
    private String CustomizeData;

    public Date getAuthorBeginTime() {
        return AuthorBeginTime;
    }

    public void setAuthorBeginTime(Date authorBeginTime) {
        AuthorBeginTime = authorBeginTime;
    }

    public int getBuidingID() {
        return BuidingID;
    }

    public void setBuidingID(int buidingID) {
        BuidingID = buidingID;
    }

    public String getBuidingName() {
        return BuidingName;
    }

    public void setBuidingName(String buidingName) {
        BuidingName = buidingName;
    }

    public String getBuyerName() {
        return BuyerName;
    }

    public void setBuyerName(String buyerName) {
        BuyerName = buyerName;
    }

    public String getBuyerPhoneNO() {
        return BuyerPhoneNO;
    }

    public void setBuyerPhoneNO(String buyerPhoneNO) {
        BuyerPhoneNO = buyerPhoneNO;
    }

    public String getCustomizeData() {
        return CustomizeData;
    }

    public void setCustomizeData(String customizeData) {
        CustomizeData = customizeData;
    }

    public float getExtensionAmount() {
        return ExtensionAmount;
    }

    public void setExtensionAmount(float extensionAmount) {
        ExtensionAmount = extensionAmount;
    }

    public String getLLServiceGuid() {
        return LLServiceGuid;
    }

    public void setLLServiceGuid(String LLServiceGuid) {
        this.LLServiceGuid = LLServiceGuid;
    }

    public int getPayType() {
        return PayType;
    }

    public void setPayType(int payType) {
        PayType = payType;
    }

    public int getPlatform() {
        return Platform;
    }

    public void setPlatform(int platform) {
        Platform = platform;
    }

    public AccountKey getMJAccount() {
        return MJAccount;
    }

    public void setMJAccount(AccountKey MJAccount) {
        this.MJAccount = MJAccount;
    }

    public String getPayExtData() {
        return PayExtData;
    }

    public void setPayExtData(String payExtData) {
        PayExtData = payExtData;
    }

    @Override
    public String toString() {
        return "MFRequestInfo{" +
                "AuthorBeginTime=" + AuthorBeginTime +
                ", BuidingID=" + BuidingID +
                ", BuidingName='" + BuidingName + '\'' +
                ", BuyerName='" + BuyerName + '\'' +
                ", BuyerPhoneNO='" + BuyerPhoneNO + '\'' +
                ", CustomizeData='" + CustomizeData + '\'' +
                ", ExtensionAmount=" + ExtensionAmount +
                ", LLServiceGuid='" + LLServiceGuid + '\'' +
                ", MJAccount=" + MJAccount +
                ", PayExtData='" + PayExtData + '\'' +
                ", PayType=" + PayType +
                ", Platform=" + Platform +
                '}';
    }

    @Override
    public void fill(ByteBuffer byteBuffer) throws ParseException {
        byteBuffer.position();
    }

    @Override
    public byte[] toBytes() {
        ByteSerialize buffer = new ByteSerialize();
        // Stays null unless every put below succeeds, so callers must check for null rather than
        // catch an exception.
        byte[] bytes = null;
        try {

            // The version must come first so the reader knows the layout before it parses any
            // field.
            buffer.putInt(VERSION);
            // The GUID goes through putServerId with the flag true, while the other text fields
            // use putString.
            buffer.putServerId(LLServiceGuid, true);
            buffer.putInt(BuidingID);
            buffer.putString(BuidingName);
            buffer.putDate(AuthorBeginTime);
            buffer.putFloat(ExtensionAmount);
            // The account key is handed to ByteSerialize as an object, so its bytes are not laid
            // out in this class.
            buffer.put(MJAccount);
            buffer.putString(BuyerName);
            buffer.putString(BuyerPhoneNO);
            buffer.putInt(PayType);
            buffer.putInt(Platform);
            buffer.putString(PayExtData);
            buffer.putString(CustomizeData);
            // Reached only when all thirteen writes above have completed.
            bytes = buffer.toArray();
        } catch (Exception e) {
            // The log tag is the class's simple name, MFRequestInfo, and the exception is not
            // rethrown.
            L.e(getClass().getSimpleName(), e);
        }
        return bytes;
    }
}
