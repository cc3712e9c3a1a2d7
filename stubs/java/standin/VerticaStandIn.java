// Stand-in for a Vertica server (not the product): a small server speaking the driver's wire protocol
// (../shared/PROTOCOL.md) that hands the SQL to PostgreSQL. Used by the driver's tests only.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in Vertica server backed by PostgreSQL. Options: --port (5433), --nodes N (consecutive ports; with
 * --port 0 each node takes a free port), --pg-url, --user name:password[:password|md5] (repeatable; default
 * dbadmin:vertica:md5), --protocol (3.12), --server-version (v24.1.0-0).
 */
public final class VerticaStandIn
{
    final Map<String, String[]> m_users = new LinkedHashMap<>();
    final Map<Integer, Session> m_sessions = new ConcurrentHashMap<>();
    final AtomicInteger m_pids = new AtomicInteger(1000);
    String m_pgUrl = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
    String m_serverVersion = "v24.1.0-0";
    int m_protocol = Session.protocol("3.12");
    private final List<ServerSocket> m_listeners = new ArrayList<>();
    private final List<Thread> m_acceptors = new ArrayList<>();

    /** Starts the stand-in in this process with the given options and returns its handle. */
    public static VerticaStandIn start(String... args) throws IOException, SQLException
    {
        VerticaStandIn s = new VerticaStandIn();
        int port = 5433;
        int nodes = 1;
        for (int i = 0; i < args.length; i++)
        {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i++])
            {
                case "--port": port = Integer.parseInt(v); break;
                case "--nodes": nodes = Integer.parseInt(v); break;
                case "--pg-url": s.m_pgUrl = v; break;
                case "--protocol": s.m_protocol = Session.protocol(v); break;
                case "--server-version": s.m_serverVersion = v; break;
                case "--user":
                    String[] u = v.split(":", 3);
                    s.m_users.put(u[0], new String[] { u.length > 1 ? u[1] : "", u.length > 2 ? u[2] : "md5" });
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i - 1]);
            }
        }
        if (s.m_users.isEmpty())
        {
            s.m_users.put("dbadmin", new String[] { "vertica", "md5" });
        }
        s.installCatalog();
        try
        {
            for (int n = 0; n < nodes; n++)
            {
                ServerSocket ss = new ServerSocket(port == 0 ? 0 : port + n, 50, InetAddress.getLoopbackAddress());
                s.m_listeners.add(ss);
                Thread t = new Thread(() -> s.accept(ss), "standin-node-" + n);
                t.setDaemon(true);
                s.m_acceptors.add(t);
            }
        }
        catch (IOException e)
        {
            s.stop();
            throw e;
        }
        s.m_acceptors.forEach(Thread::start);
        return s;
    }

    /** Runs the stand-in until the process is killed. */
    public static void main(String[] args) throws Exception
    {
        VerticaStandIn s = start(args);
        for (int n = 0; n < s.m_listeners.size(); n++)
        {
            System.out.println("Vertica stand-in node " + n + " listening on 127.0.0.1:" + s.port(n));
        }
        for (Thread t : s.m_acceptors)
        {
            t.join();
        }
    }

    /** The port node n (0-based) listens on. */
    public int port(int node)
    {
        return m_listeners.get(node).getLocalPort();
    }

    /** Stops listening and ends every session. */
    public void stop()
    {
        for (ServerSocket ss : m_listeners)
        {
            try
            {
                ss.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
        for (Session s : m_sessions.values())
        {
            s.close();
        }
    }

    Connection connectPg() throws SQLException
    {
        Properties p = new Properties();
        p.setProperty("binaryTransfer", "false");
        return DriverManager.getConnection(m_pgUrl, p);
    }

    /** Cancels the running statement of the session with this BackendKeyData. */
    void cancel(int pid, int key)
    {
        Session s = m_sessions.get(pid);
        if (s != null && s.m_key == key)
        {
            s.cancel();
        }
    }

    private void accept(ServerSocket ss)
    {
        while (!ss.isClosed())
        {
            try
            {
                Socket sock = ss.accept();
                Thread t = new Thread(new Session(this, sock), "standin-session");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    private void installCatalog() throws IOException, SQLException
    {
        String sql;
        try (InputStream in = VerticaStandIn.class.getResourceAsStream("catalog.sql"))
        {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = connectPg(); Statement st = c.createStatement())
        {
            c.setAutoCommit(false);
            st.execute(sql);
            c.commit();
        }
    }
}
