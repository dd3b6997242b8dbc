// Backend stand-in: the account requests (MA 0x03 register/reset/change password, 0x04 log-in,
// 0x06 SMS code, 0x38 verify, 0x40 keep-alive) on the UserInfo and SecurityCode tables. SMS codes
// are printed on the console instead of being sent. An account keeps the phone it logs in from
// (IMEI and Model of 0x04's expand JSON); another phone gets in only with an SMS code.
package com.renteria.stub;

import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.LoginExInfo;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

class AccountHandler extends Handler
{
    private static final int REGISTER = 1, RESET_PASSWORD = 2, MODIFY_PASSWORD = 3;
    private static final int CHECK_REGISTERED = 1, CHECK_UNREGISTERED = 2;
    /** MAMsg0x00000004's attach type that carries an SMS code: {"AccessCodeKey":k,"AccessCode":c}. */
    private static final int ATTACH_SECURITY_CODE = 3;
    private static final SecureRandom RANDOM = new SecureRandom();


    AccountHandler(Backend backend)
    {
        super(backend);
    }

    static boolean handles(int id)
    {
        return id == 0x03 || id == 0x04 || id == 0x06 || id == 0x38 || id == 0x40;
    }

    Reply handle(Session session, int id, ByteBuffer body) throws Exception
    {
        synchronized (mDb)
        {
            switch (id)
            {
                case 0x03:
                    return setPassword(session, body);
                case 0x04:
                    return login(session, body);
                case 0x06:
                    return sendSecurityCode(body);
                case 0x38:
                    return verify(session, body);
                default:
                    // 0x40 keep-alive
                    return Reply.ok(null);
            }
        }
    }

    /** 0x06: check type, phone number (twice), security key; makes and keeps a 4-digit code. */
    private Reply sendSecurityCode(ByteBuffer body) throws Exception
    {
        int checkType = body.getInt();
        String phoneNo = SerializeHelper.parseString(body);
        boolean registered = isVerified(phoneNo);
        if (checkType == CHECK_REGISTERED && !registered)
            return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_NOT_FOUND);
        if (checkType == CHECK_UNREGISTERED && registered)
            return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_ALREADY_EXISTS);
        int code = 1000 + RANDOM.nextInt(9000);
        update("MERGE INTO SecurityCode (strPhoneNo, nCode) KEY (strPhoneNo) VALUES (?, ?)", phoneNo, code);
        System.out.printf("[backend] SMS to %s: security code %d%n", phoneNo, code);
        return Reply.ok(null);
    }

    Integer securityCode(String phoneNo)
    {
        synchronized (mDb)
        {
            try (ResultSet rs = query("SELECT nCode FROM SecurityCode WHERE strPhoneNo = ?", phoneNo))
            {
                return rs.next() ? rs.getInt(1) : null;
            } catch (SQLException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 0x03: type, old and new password, state, security code, account type, UI version, expand JSON. */
    private Reply setPassword(Session session, ByteBuffer body) throws Exception
    {
        int type = body.getInt();
        String oldPassword = SerializeHelper.parseString(body);
        String newPassword = SerializeHelper.parseString(body);
        int state = body.getInt();
        short code = body.getShort();
        int accountType = body.getInt();
        int uiVersion = body.getInt();
        String phoneNo = session.mPhoneNo;
        if (type == MODIFY_PASSWORD)
        {
            if (session.mAccountIndex == null)
                return Reply.error(MAMessageHead.RESULT_CODE_NOT_LOGIN);
            if (!oldPassword.equals(password(phoneNo)))
                return Reply.error(MAMessageHead.RESULT_CODE_PASSWORD_ERROR);
        } else if (!takeSecurityCode(phoneNo, code))
            return Reply.error(MAMessageHead.RESULT_CODE_SECURITY_CODE_ERROR);

        if (password(phoneNo) != null)
            update("UPDATE UserInfo SET strPassword = ?, nState = ? WHERE strPhoneNo = ?", newPassword, state, phoneNo);
        else if (type == REGISTER)
            update("INSERT INTO UserInfo (strPhoneNo, strLoginAccounts, strPassword, nType, nState, UiVersion) VALUES (?, ?, ?, ?, ?, ?)",
                    phoneNo, phoneNo, newPassword, accountType, state, uiVersion);
        else
            return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_NOT_FOUND);
        return Reply.ok(null);
    }

    /** 0x38: security code, account state, UI version; verifies the account and answers its password. */
    private Reply verify(Session session, ByteBuffer body) throws Exception
    {
        short code = body.getShort();
        int state = body.getInt();
        int uiVersion = body.getInt();
        String password = password(session.mPhoneNo);
        if (password == null)
            return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_NOT_FOUND);
        if (!takeSecurityCode(session.mPhoneNo, code))
            return Reply.error(MAMessageHead.RESULT_CODE_SECURITY_CODE_ERROR);
        update("UPDATE UserInfo SET nState = ?, UiVersion = ? WHERE strPhoneNo = ?", state, uiVersion, session.mPhoneNo);
        ByteSerialize reply = new ByteSerialize();
        reply.putString(password);
        return Reply.ok(reply.toArray());
    }

    /**
     * 0x04: password, expand JSON, attach block (length, version, type, JSON); answers base info,
     * detail info, login flag, extra info. A phone other than the account's own gets
     * DEVICE_MISMATCH, unless the attach block carries the SMS code that 0x06 made: then it becomes
     * the account's phone.
     */
    private Reply login(Session session, ByteBuffer body) throws Exception
    {
        String password = SerializeHelper.parseString(body);
        String expand = SerializeHelper.parseString(body);
        JSONObject device = expand.isEmpty() ? new JSONObject() : new JSONObject(expand);
        body.getInt();
        body.getInt();
        int attachType = body.getInt();
        String attach = SerializeHelper.parseString(body);
        try (ResultSet rs = query("SELECT * FROM UserInfo WHERE strPhoneNo = ?", session.mPhoneNo))
        {
            if (!rs.next())
                return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_NOT_FOUND);
            if (rs.getInt("nState") != AccountBaseInfo.STATE_VERIFIED)
                return Reply.error(MAMessageHead.RESULT_CODE_ACCOUNT_NOT_VERIFIED);
            if (!rs.getString("strPassword").equals(password))
                return Reply.error(MAMessageHead.RESULT_CODE_PASSWORD_ERROR);
            String imei = device.optString("IMEI"), model = device.optString("Model");
            if (rs.getString("strIMEI") != null && !(imei.equals(rs.getString("strIMEI")) && model.equals(rs.getString("strModel"))))
            {
                if (attachType != ATTACH_SECURITY_CODE)
                    return Reply.error(MAMessageHead.RESULT_CODE_DEVICE_MISMATCH);
                if (!takeSecurityCode(session.mPhoneNo, (short) new JSONObject(attach).getInt("AccessCode")))
                    return Reply.error(MAMessageHead.RESULT_CODE_SECURITY_CODE_ERROR);
            }

            AccountBaseInfo base = new AccountBaseInfo();
            base.setAccountName(rs.getString("strPhoneNo"));
            base.setPhoneNumber(rs.getString("strPhoneNo"));
            base.setUserName(rs.getString("strUserName"));
            base.setSex(rs.getInt("nSex"));
            base.setType(rs.getInt("nType"));
            base.setState(rs.getInt("nState"));
            base.setUseFunc(rs.getInt("nUseFunc"));

            AccountDetailInfo detail = new AccountDetailInfo()
                    .setPhoneNo(rs.getString("strPhoneNo"), true)
                    .setUserName(rs.getString("strUserName"))
                    .setSex(rs.getInt("nSex"))
                    .setBirthdate(rs.getTimestamp("dtBirthdate"))
                    .setAddress(rs.getString("strAddress"))
                    .setIdType(AccountDetailInfo.ID_TYPE_IDENTITY_CARD)
                    .setIdNo(rs.getString("strCertificate"))
                    .setUiVersion(rs.getInt("UiVersion"))
                    .setVipLevel(rs.getInt("nVipLevel"))
                    .setLandlordPhoneNo(rs.getString("strLandlordPhoneNo"));

            int index = rs.getInt("Index");
            LoginExInfo exInfo = new LoginExInfo();
            exInfo.setMonitorAccount(new AccountKey(AccountKey.TYPE_CLOUD_INDEX, String.valueOf(index)));
            exInfo.setEnAccount(UUID.randomUUID().toString().replace("-", ""));
            update("UPDATE UserInfo SET strEnAccount = ?, strIMEI = ?, strModel = ? WHERE [Index] = ?", exInfo.getEnAccount(), imei, model, index);

            session.mAccountIndex = index;
            Session older = mBackend.mOnline.put(session.mPhoneNo, session);
            if (older != null && older != session)
                older.push(0xF005, null);

            ByteSerialize reply = new ByteSerialize();
            reply.put(base);
            reply.put(detail);
            reply.putInt(session.mLoginFlag);
            reply.put(exInfo);
            return Reply.ok(reply.toArray());
        }
    }

    private boolean isVerified(String phoneNo) throws SQLException
    {
        try (ResultSet rs = query("SELECT 1 FROM UserInfo WHERE strPhoneNo = ? AND nState = 1", phoneNo))
        {
            return rs.next();
        }
    }

    private String password(String phoneNo) throws SQLException
    {
        try (ResultSet rs = query("SELECT strPassword FROM UserInfo WHERE strPhoneNo = ?", phoneNo))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** True when the code is the one kept for the phone number; a matching code is used up. */
    private boolean takeSecurityCode(String phoneNo, short code) throws SQLException
    {
        return update("DELETE FROM SecurityCode WHERE strPhoneNo = ? AND nCode = ?", phoneNo, (int) code) > 0;
    }
}
