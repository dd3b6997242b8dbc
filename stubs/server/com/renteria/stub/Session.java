// Backend stand-in: one client connection. Reads LB, DB and MA frames (head, body, checksum,
// little-endian), answers each with id + 0x00010000 under the request's orderId, and pushes
// notices wrapped in DB 0x00010001.
package com.renteria.stub;

import com.renteria.communication.MessageHead;
import com.renteria.communication.data.DBMessageHead;
import com.renteria.communication.linkage.LBMessageHead;
import com.renteria.communication.message.ZipConfig;
import com.renteria.communication.phone.MAMessageHead;
import com.renteria.serialize.ByteSerialize;
import com.renteria.serialize.SerializeHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

class Session implements Runnable
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Backend mBackend;
    private final Socket mSocket;
    private final OutputStream mOut;
    /** Phone number and login flag from DB register; account index after MA log-in. */
    String mPhoneNo;
    int mLoginFlag;
    Integer mAccountIndex;

    Session(Backend backend, Socket socket) throws IOException
    {
        mBackend = backend;
        mSocket = socket;
        mOut = socket.getOutputStream();
    }

    @Override
    public void run()
    {
        try (Socket ignored = mSocket)
        {
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            while (true)
            {
                Frame frame = Frame.read(in);
                if (frame.head instanceof LBMessageHead)
                    onLinkage(frame);
                else if (frame.head instanceof DBMessageHead)
                    onData(frame);
                else
                    onPhone(frame, frame);
            }
        } catch (EOFException e)
        {
            // the client closed the connection
        } catch (Exception e)
        {
            System.out.println("[backend] connection closed: " + e);
        } finally
        {
            mBackend.mOnline.remove(String.valueOf(mPhoneNo), this);
        }
    }

    /** LB 0x00000001 (phone number): this stand-in's address and port, and a new auth code. */
    private void onLinkage(Frame frame) throws Exception
    {
        String phoneNo = SerializeHelper.parseString(frame.body);
        byte[] authCode = new byte[16];
        RANDOM.nextBytes(authCode);
        mBackend.mAuthCodes.put(String.valueOf(phoneNo), authCode);

        ByteSerialize body = new ByteSerialize();
        body.putString(Backend.ADDRESS);
        body.putInt(mBackend.mPort);
        body.putArray(authCode);
        body.put(new ZipConfig().setZipMethod(ZipConfig.ZIP_METHOD_NONE));
        write(reply(new LBMessageHead(), frame.head, 0), body.toArray());
    }

    /** DB 0x00000002 registers the phone number with its auth code; DB 0x00000001 carries an MA frame. */
    private void onData(Frame frame) throws Exception
    {
        if (frame.head.getId() == 0x00000002)
        {
            String phoneNo = SerializeHelper.parseString(frame.body);
            byte[] authCode = SerializeHelper.parseByteArray(frame.body);
            if (!Arrays.equals(authCode, mBackend.mAuthCodes.get(String.valueOf(phoneNo))))
            {
                write(reply(new DBMessageHead(), frame.head, DBMessageHead.RESULT_CODE_NO_PRIVILEGE), null);
                return;
            }
            mPhoneNo = phoneNo;
            mLoginFlag = mBackend.nextLoginFlag();
            ByteSerialize body = new ByteSerialize();
            body.putInt(mLoginFlag);
            body.putString(mSocket.getInetAddress().getHostAddress());
            body.putDateToString(new Date());
            write(reply(new DBMessageHead(), frame.head, 0), body.toArray());
        } else if (frame.head.getId() == 0x00000001)
        {
            if (mPhoneNo == null)
            {
                write(reply(new DBMessageHead(), frame.head, DBMessageHead.RESULT_CODE_NOT_LOGIN),
                        SerializeHelper.makeByteArray(null));
                return;
            }
            byte[] inner = SerializeHelper.parseByteArray(frame.body);
            onPhone(Frame.read(new DataInputStream(new ByteArrayInputStream(inner))), frame);
        } else
        {
            write(reply(new DBMessageHead(), frame.head, DBMessageHead.RESULT_CODE_UNSUPPORTED), null);
        }
    }

    /** An MA request, bare or inside the DB frame {@code outer}: its reply goes back the same way. */
    private void onPhone(Frame frame, Frame outer) throws Exception
    {
        Reply result;
        int id = frame.head.getId();
        try
        {
            if (AccountHandler.handles(id))
                result = mBackend.mAccounts.handle(this, id, frame.body);
            else if (mAccountIndex == null)
                result = Reply.error(MAMessageHead.RESULT_CODE_NOT_LOGIN);
            else if (NotifyHandler.handles(id))
                result = mBackend.mNotify.handle(this, id, frame.body);
            else if (DoorHandler.handles(id))
                result = mBackend.mDoors.handle(this, id, frame.body);
            else if (CardHandler.handles(id))
                result = mBackend.mCards.handle(this, id, frame.body);
            else if (ApplyHandler.handles(id))
                result = mBackend.mApplies.handle(this, id, frame.body);
            else if (MoneyHandler.handles(id))
                result = mBackend.mMoney.handle(this, id, frame.body);
            else if (SqlHandler.handles(id))
                result = mBackend.mSql.handle(id, frame.body);
            else
                result = Reply.error(MAMessageHead.RESULT_CODE_COMMAND_NOT_SUPPORT);
        } catch (Exception e)
        {
            System.out.printf("[backend] MA 0x%08X failed: %s%n", id, e);
            result = Reply.error(MAMessageHead.RESULT_CODE_DB_ERROR);
        }
        if (result == null)
            return;
        MessageHead head = reply(new MAMessageHead(), frame.head, result.code);
        if (outer == frame)
            write(head, result.body);
        else
            write(reply(new DBMessageHead(), outer.head, 0), SerializeHelper.makeByteArray(Frame.bytes(head, result.body)));
    }

    /** Pushes an MA notice (e.g. 0xF005) to this connection, wrapped in DB 0x00010001; a gone client is let be. */
    void push(int maId, byte[] body)
    {
        MessageHead head = new MAMessageHead(maId);
        head.setLoginFlag(mLoginFlag);
        MessageHead outer = new DBMessageHead(0x00010001);
        outer.setLoginFlag(mLoginFlag);
        try
        {
            write(outer, SerializeHelper.makeByteArray(Frame.bytes(head, body)));
        } catch (IOException e)
        {
            System.out.println("[backend] push failed: " + e);
        }
    }

    private static MessageHead reply(MessageHead head, MessageHead request, int resultCode)
    {
        head.setId(request.getId() + MessageHead.RESPONSE_HEAD);
        head.setOrderId(request.getOrderId());
        head.setLoginFlag(request.getLoginFlag());
        head.setResultCode(resultCode);
        return head;
    }

    private synchronized void write(MessageHead head, byte[] body) throws IOException
    {
        mOut.write(Frame.bytes(head, body));
        mOut.flush();
    }
}
