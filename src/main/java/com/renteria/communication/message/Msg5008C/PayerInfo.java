/*
 * Reads the payer entry of a purchase bill as one flat run from the given buffer: a version, then
 * the account, amounts, three dates, custom data, a service identifier, an open ID and an order
 * number, then the payer identity, name and phone number, and finally payment type, platform, real
 * amount, state and type. Nothing is length-prefixed, so the read order in fill is the wire
 * layout. A failed read rewinds the buffer to where the entry began and is rethrown as a
 * ParseException.
 */
package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Date;

public class PayerInfo implements ISerialize {

    public int getVersion() {
        return version;
    }

    private int version;

    public String getAccount() {
        return Account;
    }

    private String Account;

    public int getAmount() {
        return Amount;
    }

    private int Amount;

    public Date getCreateTime() {
        return CreateTime;
    }

    private Date CreateTime;

    public String getCustomizeData() {
        return CustomizeData;
    }

    private String CustomizeData;

    public Date getFinishTime() {
        return FinishTime;
    }

    private Date FinishTime;


    public Date getLastModifyTime() {
        return LastModifyTime;
    }

    private Date LastModifyTime;

    public String getLLServiceGuid() {
        return LLServiceGuid;
    }

    private String LLServiceGuid;

    public String getOpenID() {
        return OpenID;
    }

    private String OpenID;

    public String getOrderNO() {
        return OrderNO;
    }

    private String OrderNO;


    public int getPayerIdentity() {
        return PayerIdentity;
    }

    private int PayerIdentity;

    public String getPayerName() {
        return PayerName;
    }

    private String PayerName;

    public String getPayerPhoneNO() {
        return PayerPhoneNO;
    }

    private String PayerPhoneNO;

    public int getPayType() {
        return PayType;
    }

    private int PayType;

    public int getPlatform() {
        return Platform;
    }

    private int Platform;


    public int getRealAmount() {
        return RealAmount;
    }

    private int RealAmount;

    public int getState() {
        return State;
    }

    private int State;

    public int getType() {
        return type;
    }

    private int type;

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        // Start position is kept for the rewind in the catch block; fields assigned before a
        // failure keep their new values.
        int mark = buffer.position();
        try {
            // The version is stored but does not change which fields follow; every payer entry is
            // read with this same sequence.
            version = buffer.getInt();
            Account = SerializeHelper.parseString(buffer);
            Amount = buffer.getInt();
            // Dates and strings go through SerializeHelper, so their byte widths come from its
            // formats, not from this class.
            CreateTime = SerializeHelper.parseOADate(buffer);
            CustomizeData = SerializeHelper.parseString(buffer);
            FinishTime = SerializeHelper.parseOADate(buffer);
            LastModifyTime = SerializeHelper.parseOADate(buffer);
            // The identifier is read with parseGuid and the flag true, and it is stored as a
            // string.
            LLServiceGuid = SerializeHelper.parseGuid(buffer, true);
            OpenID = SerializeHelper.parseString(buffer);
            OrderNO = SerializeHelper.parseString(buffer);
            // From here come the payer identity, name and phone number, then five ints in a row;
            // swapping any two of those ints would still parse but put values in the wrong fields.
            PayerIdentity = buffer.getInt();
            PayerName = SerializeHelper.parseString(buffer);
            PayerPhoneNO = SerializeHelper.parseString(buffer);
            PayType = buffer.getInt();
            Platform = buffer.getInt();
            RealAmount = buffer.getInt();
            State = buffer.getInt();
            // Last field of the entry, stored in type; it is separate from PayType read above.
            type = buffer.getInt();
        } catch (Exception e) {
            ((Buffer) buffer).position(mark);
            // The offset comes from SystemMethod.getLineNumber(e); the stack trace and the cause
            // are copied from e, so e itself is not the cause.
            ParseException parseException = new ParseException(e.getMessage(),
                    SystemMethod.getLineNumber(e));
            parseException.setStackTrace(e.getStackTrace());
            parseException.initCause(e.getCause());
            throw parseException;
        }
    }

    @Override
    public String toString() {
        return "PayerInfo{" +
                "version=" + version +
                ", Account='" + Account + '\'' +
                ", Amount=" + Amount +
                ", CreateTime=" + CreateTime +
                ", CustomizeData='" + CustomizeData + '\'' +
                ", FinishTime=" + FinishTime +
                ", LastModifyTime=" + LastModifyTime +
                ", LLServiceGuid='" + LLServiceGuid + '\'' +
                ", OpenID='" + OpenID + '\'' +
                ", OrderNO='" + OrderNO + '\'' +
                ", PayerIdentity=" + PayerIdentity +
                ", PayerName='" + PayerName + '\'' +
                ", PayerPhoneNO='" + PayerPhoneNO + '\'' +
                ", PayType=" + PayType +
                ", Platform=" + Platform +
                ", RealAmount=" + RealAmount +
                ", State=" + State +
                ", type=" + type +
                '}';
    }
}
