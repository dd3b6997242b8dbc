/*
 * Runs ConnectHelper against the Backend started before each test, sending the app's own message
 * classes and checking the replies and the login state ConnectHelper keeps in static members. Each
 * request is an anonymous subclass whose onCallbackByMsg completes a CompletableFuture, and send
 * blocks on that future, so a test reads the reply as a plain return value. Tests cover login, a
 * wrong password, registration by SMS code, a SQL query read into a DataTable, and a second
 * connection of the same phone kicking out the first.
 */
package com.renteria.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renteria.communication.data.DBMsg0x00000002;
import com.renteria.communication.linkage.LBMsg0x00000001;
import com.renteria.communication.message.AccountBaseInfo;
import com.renteria.communication.phone.MAMsg0x00000003;
import com.renteria.communication.phone.MAMsg0x00000004;
import com.renteria.communication.phone.MAMsg0x00000006;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.stub.Backend;
import com.renteria.unit.DataTable;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.MetaDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectHelperTest
{
    @Before
    public void startBackend() throws Exception
    {
        Backend.ensureStarted();
    }

    @After
    public void logout()
    {
        // Clears the session that a login leaves in ConnectHelper, so isLogin starts false in the
        // next test.
        ConnectHelper.logout();
    }

    /** Sends a bag as the app's dialogs do and waits for the reply its callback gets. */
    private static MessageBag send(MessageBag bag, CompletableFuture<MessageBag> reply) throws Exception
    {
        ConnectHelper.sendMessage(bag);
        // Waits at most 30 seconds; a reply that never comes ends in a TimeoutException and fails
        // the test instead of hanging it.
        return reply.get(30, TimeUnit.SECONDS);
    }

    private static MessageBag login(String phoneNo, String password) throws Exception
    {
        CompletableFuture<MessageBag> reply = new CompletableFuture<>();
        return send(new MAMsg0x00000004(phoneNo, password, LoginHelper.getExpandJson())
        {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag)
            {
                reply.complete(backBag);
                return true;
            }
        }, reply);
    }

    @Test
    public void loginReadsTheAccountsNameAndType() throws Exception
    {
        MessageBag reply = login("13800000002", "123456");

        assertFalse(reply.getResultDescribe(), reply.isError());
        assertTrue(ConnectHelper.isLogin());
        assertEquals("李房东", ConnectHelper.getBaseAccount().getUserName());
        assertEquals(AccountBaseInfo.TYPE_LANDLORD, ConnectHelper.getBaseAccount().getType());
        // The base account carries the name and type, and the detail account carries the UI
        // version; both are read right after the single login reply.
        assertEquals(1, ConnectHelper.getDetailAccount().getUiVersion());
        assertEquals("13800000002", ConnectHelper.getPhoneNo());
    }

    @Test
    public void wrongPasswordGivesTheAppsPasswordErrorText() throws Exception
    {
        MessageBag reply = login("13800000004", "654321");

        assertTrue(reply.isError());
        // Only the start of the describe text is checked, so anything the reply adds after the
        // error wording does not matter; the same text is the failure message.
        assertTrue(reply.getResultDescribe(), reply.getResultDescribe().startsWith("密码错误"));
        assertFalse(ConnectHelper.isLogin());
    }

    @Test
    public void newPhoneRegistersWithTheSmsCodeAndLogsIn() throws Exception
    {
        String phoneNo = "13900000009";
        CompletableFuture<MessageBag> codeReply = new CompletableFuture<>();
        // First step of registration: asks for an SMS code for a number that must not be
        // registered yet.
        MessageBag sent = send(new MAMsg0x00000006(phoneNo, MAMsg0x00000006.CHECK_UNREGISTERED)
        {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag)
            {
                codeReply.complete(backBag);
                return true;
            }
        }, codeReply);
        assertFalse(sent.getResultDescribe(), sent.isError());
        // Reads the code the Backend generated instead of receiving an SMS; null means no code was
        // issued for this number.
        Integer code = Backend.smsCode(phoneNo);
        assertNotNull(code);

        CompletableFuture<MessageBag> registerReply = new CompletableFuture<>();
        // Registers with TYPE_REGISTER, the new password and the SMS code narrowed to a short by
        // shortValue, which keeps only its low 16 bits.
        MessageBag registered = send(new MAMsg0x00000003(MAMsg0x00000003.TYPE_REGISTER, phoneNo, "abc123", 1,
                code.shortValue(), LoginHelper.getExpandJson())
        {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag)
            {
                registerReply.complete(backBag);
                return true;
            }
        }, registerReply);
        assertFalse(registered.getResultDescribe(), registered.isError());

        // Logging in with the new password proves the account exists; a fresh registration comes
        // back as a tenant on UI version 1.
        MessageBag reply = login(phoneNo, "abc123");
        assertFalse(reply.getResultDescribe(), reply.isError());
        assertEquals(AccountBaseInfo.TYPE_TENANT, ConnectHelper.getBaseAccount().getType());
        assertEquals(1, ConnectHelper.getDetailAccount().getUiVersion());
    }

    @Test
    public void sqlRequestAnswersRowsThatDataTableReads() throws Exception
    {
        login("13800000001", "123456");
        // The room list of building 1 as the bill screens ask for it.
        String serverGuid = DataTable.guid2TableName("3F2504E0-4F89-11D3-9A0C-0305E82C3301");
        String rTable = String.format("RoomInfo@%s", serverGuid);
        String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
        // The SQL from makeExistsTableSql for both tables goes in front of the BEGIN ... END
        // query. The join keeps rooms whose BuildingRoomInfo row has ContainerID 1 and orders them
        // by room id, so the row indices checked below are stable.
        String sql = MAMsg0x00000011.makeExistsTableSql(bTable, rTable)
                + String.format("BEGIN SELECT R.Floor, R.nID HouseId,R.strFullName HouseName"
                + " FROM %s R JOIN %s B ON B.ChildID = R.nid WHERE B.ContainerID = %d ORDER BY R.nID END", rTable, bTable, 1);
        CompletableFuture<MessageBag> reply = new CompletableFuture<>();
        MessageBag rows = send(new MAMsg0x00000011(MAMsg0x00000011.DB_MAXINFO, sql)
        {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag)
            {
                reply.complete(backBag);
                return true;
            }
        }, reply);

        assertFalse(rows.getResultDescribe(), rows.isError());
        // Value 1 of the reply holds the result rows as a DataTable.
        DataTable table = rows.getValue(1);
        assertEquals(4, table.count());
        assertEquals("101", table.getRow(0).get("HouseName"));
        // getInteger takes a default, 0 here, for a missing value; the fourth room sits on floor
        // 2.
        assertEquals(Integer.valueOf(2), table.getRow(3).getInteger("Floor", 0));
    }

    @Test
    public void loggingInOnASecondConnectionKicksTheFirstOut() throws Exception
    {
        login("13800000003", "123456");
        CompletableFuture<Integer> kicked = new CompletableFuture<>();
        // Only the action callback matters: it completes kicked when ConnectHelper reports
        // ACTION_KICKOUT, so the wait below ends on the kick and not on any other action.
        ConnectHelper.OnListener listener = new ConnectHelper.OnListener()
        {
            @Override
            public void onReceive(MessageBag msgOut, MessageBag msgBack)
            {
            }

            @Override
            public void onAction(int action, String error)
            {
                if (action == ConnectHelper.ACTION_KICKOUT)
                    kicked.complete(action);
            }
        };
        ConnectHelper.addListener(listener);
        // A second connection of the same phone (another phone would need an SMS code), going
        // through LB, DB register and MA log-in.
        BlockingQueue<MessageBag> replies = new LinkedBlockingQueue<>();
        // A separate MsgConnect rather than ConnectHelper, so the app's own connection stays the
        // first one; every batch of received bags is queued for the polls below.
        MsgConnect other = new MsgConnect().setOnReceiveListener(bags -> replies.addAll(bags));
        try
        {
            other.setConnectInfo(new ConnectInfo(MetaDataHelper.getAddress(), MetaDataHelper.getPort(), MetaDataHelper.getTimeout()));
            other.connect();
            // Order matters: the LB reply carries the auth code at value 3. The DB register step
            // needs that code and answers with a login flag at value 1, and the MA login is sent
            // with that flag.
            other.sendMessage(new LBMsg0x00000001("13800000003"), 0);
            byte[] authCode = replies.poll(30, TimeUnit.SECONDS).getValue(3);
            other.sendMessage(new DBMsg0x00000002("13800000003", authCode, null, null), 0);
            int loginFlag = replies.poll(30, TimeUnit.SECONDS).<Integer>getValue(1);
            other.sendMessage(new MAMsg0x00000004("13800000003", "123456", LoginHelper.getExpandJson()), loginFlag);
            assertFalse(replies.poll(30, TimeUnit.SECONDS).isError());

            // The kick reaches the first connection only after the second login succeeded, so this
            // waits on the listener and then checks that the session ended.
            assertEquals(ConnectHelper.ACTION_KICKOUT, (int) kicked.get(30, TimeUnit.SECONDS));
            assertFalse(ConnectHelper.isLogin());
        } finally
        {
            // Runs even when an assertion fails, so neither the listener nor the extra connection
            // carries into later tests.
            ConnectHelper.removeListener(listener);
            other.disConect();
        }
    }
}
