/*
 * Reads one buyer entry of a purchase bill. fill takes a version, an amount, a name and a phone
 * number, then a tagged account whose tag picks which account field is set, then an account key,
 * an order number and a trailing type int. If any read throws an exception, the buffer is rewound
 * to the start and a ParseException is thrown.
 */
package com.renteria.communication.message.Msg5008C;

import com.expand.util.SystemMethod;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.MAXAccount;
import com.renteria.communication.message.PersonnelIDAccount;
import com.renteria.serialize.ISerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class BuyerInfo implements ISerialize {

    public int getVersion() {
        return version;
    }

    private int version;

    public int getAmount() {
        return Amount;
    }

    private int Amount;


    public String getBuyerName() {
        return BuyerName;
    }

    private String BuyerName;


    public String getBuyerPhoneNO() {
        return BuyerPhoneNO;
    }

    private String BuyerPhoneNO;


    public MAXAccount getMCAccount() {
        return MCAccount;
    }

    /**
     * Set only when the account tag is 2; it stays null otherwise on a freshly created instance.
     */
    private MAXAccount MCAccount;

    public PersonnelIDAccount getPersonnelIDAccount() {
        return mPersonnelIDAccount;
    }

    /**
     * Set only when the account tag is 4.
     */
    private PersonnelIDAccount mPersonnelIDAccount;

    public AccountKey getMJAccount() {
        return MJAccount;
    }

    private AccountKey MJAccount;

    public String getOrderNO() {
        return OrderNO;
    }

    private String OrderNO;

    public int getType() {
        return Type;
    }

    /**
     * Read last, after the order number; it is separate from the account tag read earlier.
     */
    private int Type;

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

    @Override
    public void fill(ByteBuffer buffer) throws ParseException {
        int mark = buffer.position();
        try {
            // Reads run straight from the given buffer with no length prefix, so each field's
            // position depends on every earlier one.
            version = buffer.getInt();
            Amount = buffer.getInt();

            BuyerName = SerializeHelper.parseString(buffer);
            BuyerPhoneNO = SerializeHelper.parseString(buffer);

            // 账户类型：2 为 MC 账户，4 为个人ID账户
            int type = buffer.getInt();
            // Any other tag reads nothing past the tag itself and leaves both tagged account
            // fields as they were, so MJAccount is read from the byte right after the tag.
            switch (type) {
                case 2:
                    MCAccount = SerializeHelper.parseIMsgSerialize(buffer, MAXAccount.class);
                    break;
                case 4:
                    mPersonnelIDAccount = SerializeHelper.parseIMsgSerialize
                            (buffer, PersonnelIDAccount.class);
                    break;
                default:
                    break;
            }

            MJAccount = SerializeHelper.parseIMsgSerialize(buffer, AccountKey.class);
            OrderNO = SerializeHelper.parseString(buffer);
            Type = buffer.getInt();

        } catch (Exception e) {
            ((Buffer) buffer).position(mark);
            // The offset comes from SystemMethod.getLineNumber(e); the new exception carries e's
            // stack trace and e's cause.
            ParseException parseException = new ParseException(e.getMessage(),
                    SystemMethod.getLineNumber(e));
            parseException.setStackTrace(e.getStackTrace());
            parseException.initCause(e.getCause());
            throw parseException;
        }
    }

    @Override
    public String toString() {
        return "BuyerInfo{" +
                "version=" + version +
                ", Amount=" + Amount +
                ", BuyerName='" + BuyerName + '\'' +
                ", BuyerPhoneNO='" + BuyerPhoneNO + '\'' +
                ", MCAccount=" + MCAccount +
                ", MJAccount=" + MJAccount +
                ", OrderNO='" + OrderNO + '\'' +
                ", Type=" + Type +
                '}';
    }
}
