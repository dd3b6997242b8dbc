// Backend stand-in: the app's TCP server (LB, DB and MA heads on one port) and its HTTP hosts,
// with an in-process H2 database (MSSQLServer mode) seeded from stubs/seed.sql. Tests call
// ensureStarted(); `main` runs it alone.
package com.renteria.stub;

import java.io.File;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend
{
    static final String ADDRESS = "127.0.0.1";
    private static final String SEED_FILE = "stubs/seed.sql";
    private static final String SHARED = Backend.class.getName();

    final int mPort;
    final Connection mDb;
    final AccountHandler mAccounts;
    final SqlHandler mSql;
    final NotifyHandler mNotify;
    final DoorHandler mDoors;
    final CardHandler mCards;
    final ApplyHandler mApplies;
    final MoneyHandler mMoney;
    /** The connection each logged-in phone number uses; a new log-in pushes 0xF005 to the older one. */
    final Map<String, Session> mOnline = new ConcurrentHashMap<>();
    /** The auth code each phone number got from LB, checked by DB register. */
    final Map<String, byte[]> mAuthCodes = new ConcurrentHashMap<>();
    private final ServerSocket mServer;
    private int mNextLoginFlag = 1;

    private Backend() throws Exception
    {
        mPort = manifestPort();
        mServer = bind(() -> new ServerSocket(mPort, 50, InetAddress.getByName(ADDRESS)));
        mDb = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        try (Statement st = mDb.createStatement())
        {
            // seed.sql, then each part's own seed-*.sql in name order.
            File[] parts = new File(SEED_FILE).getParentFile().listFiles((dir, name) -> name.startsWith("seed-") && name.endsWith(".sql"));
            Arrays.sort(parts);
            st.execute(String.format("RUNSCRIPT FROM '%s' CHARSET 'UTF-8'", SEED_FILE));
            for (File part : parts)
                st.execute(String.format("RUNSCRIPT FROM '%s' CHARSET 'UTF-8'", part.getPath()));
        }
        mAccounts = new AccountHandler(this);
        mSql = new SqlHandler(mDb);
        mNotify = new NotifyHandler(this);
        mDoors = new DoorHandler(this);
        mCards = new CardHandler(this);
        mApplies = new ApplyHandler(this);
        mMoney = new MoneyHandler(this);
        Thread accept = new Thread(this::acceptLoop, "backend-accept");
        accept.setDaemon(true);
        accept.start();
        WebServer.start(this);
        System.out.printf("[backend] listening on %s:%d%n", ADDRESS, mPort);
    }

    /**
     * Starts the one in-process stand-in on first use. Robolectric may load this class once per
     * sandbox, so the running one is marked in the JVM's system properties (with its SMS code
     * look-up, a java.* type every sandbox shares).
     */
    public static synchronized void ensureStarted() throws Exception
    {
        synchronized (System.getProperties())
        {
            if (System.getProperties().get(SHARED) == null)
            {
                AccountHandler accounts = new Backend().mAccounts;
                Function<String, Integer> smsCodes = accounts::securityCode;
                System.getProperties().put(SHARED, smsCodes);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        ensureStarted();
        Thread.currentThread().join();
    }

    /** The last SMS code the stand-in made for a phone number (also printed on its console). */
    @SuppressWarnings("unchecked")
    public static Integer smsCode(String phoneNo) throws Exception
    {
        ensureStarted();
        return ((Function<String, Integer>) System.getProperties().get(SHARED)).apply(phoneNo);
    }

    synchronized int nextLoginFlag()
    {
        return mNextLoginFlag++;
    }

    private void acceptLoop()
    {
        while (true)
        {
            try
            {
                Socket socket = mServer.accept();
                Thread t = new Thread(new Session(this, socket), "backend-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e)
            {
                System.out.println("[backend] accept failed: " + e);
            }
        }
    }

    interface Binder<T>
    {
        T bind() throws IOException;
    }

    /** Binds a port, waiting up to five minutes while another run on this machine still holds it. */
    static <T> T bind(Binder<T> binder) throws Exception
    {
        for (int tries = 0; ; tries++)
        {
            try
            {
                return binder.bind();
            } catch (BindException e)
            {
                if (tries == 300)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** service_port from the app's manifest. */
    private static int manifestPort() throws IOException
    {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"service_port\"\\s+android:value=\"(\\d+)\"").matcher(manifest);
        if (!m.find())
            throw new IOException("service_port not found in the manifest");
        return Integer.parseInt(m.group(1));
    }
}
