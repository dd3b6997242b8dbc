// Backend stand-in: the notify requests (NTF 0x00080001 send, 0x00080002 popup, 0x0008F002 set
// read) on the NotifyInfo table, one row per receiver of a message. A send pushes NTF_HaveNew
// (0x0008F001, the sender's NotifyAccount) to each receiver that is online. The app reads the
// messages itself with SQL (MA 0x11 on DB_NOTIFY).
package com.renteria.stub;

import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.communication.message.NotifyByGeneral;
import com.renteria.communication.message.NotifyByPopup;
import com.renteria.communication.message.NotifyByUnknown;
import com.renteria.communication.message.NotifyKey;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

class NotifyHandler extends Handler
{
    private static final int SEND = 0x00080001, GET_POPUP = 0x00080002, SET_IS_READ = 0x0008F002;
    private static final int HAVE_NEW = 0x0008F001;


    NotifyHandler(Backend backend)
    {
        super(backend);
    }

    static boolean handles(int id)
    {
        return id == SEND || id == GET_POPUP || id == SET_IS_READ;
    }

    Reply handle(Session session, int id, ByteBuffer body) throws Exception
    {
        synchronized (mDb)
        {
            switch (id)
            {
                case SEND:
                    return send(session, body);
                case GET_POPUP:
                    return popup(session);
                default:
                    return setIsRead(session, body);
            }
        }
    }

    /** NTF_Send_RQ: receivers, the notify's type, the notify. Replies two ints and the new id. */
    private Reply send(Session session, ByteBuffer body) throws Exception
    {
        List<NotifyAccount> receivers = SerializeHelper.parseIMsgSerializes(body, NotifyAccount.class);
        int type = body.getInt();
        Class<? extends Notify> cls = type == NotifyKey.TYPE_GENERAL ? NotifyByGeneral.class
                : type == NotifyKey.TYPE_POPUP ? NotifyByPopup.class : NotifyByUnknown.class;
        Notify notify = SerializeHelper.parseIMsgSerialize(body, cls);
        NotifyAccount from = new NotifyAccount(session.mPhoneNo, userName(session.mPhoneNo));
        long id = 0;
        try (PreparedStatement st = mDb.prepareStatement("INSERT INTO NotifyInfo(Type,Content,CreateTime,"
                + "FromType,FromId,FromName,ToType,ToId,ToName,IsRead) VALUES(?,?,?,?,?,?,?,?,?,0)",
                Statement.RETURN_GENERATED_KEYS))
        {
            for (NotifyAccount to : receivers)
            {
                st.setInt(1, type);
                st.setString(2, notify.getContent());
                st.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                st.setInt(4, from.getType());
                st.setString(5, from.getId());
                st.setString(6, from.getName());
                st.setInt(7, to.getType());
                st.setString(8, to.getId());
                st.setString(9, to.getName());
                st.executeUpdate();
                try (ResultSet keys = st.getGeneratedKeys())
                {
                    if (keys.next())
                        id = keys.getLong(1);
                }
            }
        }
        for (NotifyAccount to : receivers)
        {
            Session online = mBackend.mOnline.get(String.valueOf(to.getId()));
            if (online != null)
                online.push(HAVE_NEW, SerializeHelper.makeIMsgSerialize(from));
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putInt(receivers.size());
        reply.putInt(type);
        reply.putLong(id);
        return Reply.ok(reply.toArray());
    }

    /** NTF_GetPopup: the newest popup notice for this account (id and JSON content); id 0 and no content without one. */
    private Reply popup(Session session) throws Exception
    {
        long id = 0;
        String content = "";
        try (PreparedStatement st = mDb.prepareStatement(
                "SELECT TOP 1 ID,Content FROM NotifyInfo WHERE Type = ? AND ToId = ? ORDER BY ID DESC"))
        {
            st.setInt(1, NotifyKey.TYPE_POPUP);
            st.setString(2, session.mPhoneNo);
            try (ResultSet rs = st.executeQuery())
            {
                if (rs.next())
                {
                    id = rs.getLong(1);
                    content = rs.getString(2);
                }
            }
        }
        ByteSerialize reply = new ByteSerialize();
        reply.putLong(id);
        reply.putString(content);
        return Reply.ok(reply.toArray());
    }

    /** NTF_SetIsRead: a count, then a type and an id per key; only this account's rows change. No reply. */
    private Reply setIsRead(Session session, ByteBuffer body) throws Exception
    {
        int count = body.getInt();
        try (PreparedStatement st = mDb.prepareStatement(
                "UPDATE NotifyInfo SET IsRead = 1, ReadTime = CURRENT_TIMESTAMP WHERE ID = ? AND ToId = ?"))
        {
            for (int i = 0; i < count; i++)
            {
                body.getInt();
                st.setLong(1, body.getLong());
                st.setString(2, session.mPhoneNo);
                st.executeUpdate();
            }
        }
        // One-way: the app has no class for a reply.
        return null;
    }

    private String userName(String phoneNo) throws Exception
    {
        try (PreparedStatement st = mDb.prepareStatement("SELECT strUserName FROM UserInfo WHERE strPhoneNo = ?"))
        {
            st.setString(1, phoneNo);
            try (ResultSet rs = st.executeQuery())
            {
                return rs.next() ? rs.getString(1) : phoneNo;
            }
        }
    }
}
