// Stand-in for a Vertica server (not the product): a small server speaking the driver's wire protocol
// that hands the SQL to PostgreSQL. Used by the driver's tests only.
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
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in Vertica server backed by PostgreSQL. Options: --port (5433), --nodes N (consecutive ports; with
 * --port 0 each node takes a free port), --hosts N (N nodes on 127.0.0.1 .. 127.0.0.N at one port), --pg-url,
 * --user name:password[:password|md5|sha512] (repeatable; default dbadmin:vertica:md5), --protocol (3.12),
 * --server-version (v24.1.0-0), --keystore path --keystore-password pw (TLS offered after SSLRequest),
 * --load-balance (each node sends the client to another of its nodes in turn), user login methods oauth and gss
 * with --oauth-port N --oauth-refresh-token t --keytab path --service-principal name (see {@link Auth}).
 */
public final class VerticaStandIn
{
    final Map<String, String[]> m_users = new LinkedHashMap<>();
    final Map<Integer, Session> m_sessions = new ConcurrentHashMap<>();
    final AtomicInteger m_pids = new AtomicInteger(1000);
    String m_pgUrl = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
    String m_serverVersion = "v24.1.0-0";
    int m_protocol = Session.protocol("3.12");
    final Auth m_auth = new Auth();
    SSLSocketFactory m_tls;
    boolean m_balance;
    private final List<ServerSocket> m_listeners = new ArrayList<>();
    private final List<Thread> m_acceptors = new ArrayList<>();

    /** Starts the stand-in in this process with the given options and returns its handle. */
    public static VerticaStandIn start(String... args) throws IOException, SQLException
    {
        VerticaStandIn s = new VerticaStandIn();
        int port = 5433;
        int nodes = 1;
        boolean hosts = false;
        String keystore = null;
        String keystorePassword = "";
        for (int i = 0; i < args.length; i++)
        {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i++])
            {
                case "--port": port = Integer.parseInt(v); break;
                case "--nodes": nodes = Integer.parseInt(v); break;
                case "--hosts": nodes = Integer.parseInt(v); hosts = true; break;
                case "--pg-url": s.m_pgUrl = v; break;
                case "--protocol": s.m_protocol = Session.protocol(v); break;
                case "--server-version": s.m_serverVersion = v; break;
                case "--keystore": keystore = v; break;
                case "--keystore-password": keystorePassword = v; break;
                case "--load-balance": s.m_balance = true; i--; break;
                case "--oauth-port":
                case "--oauth-refresh-token":
                case "--keytab":
                case "--service-principal": s.m_auth.option(args[i - 1], v); break;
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
        s.m_tls = keystore == null ? null : Tls.factory(keystore, keystorePassword);
        s.installCatalog();
        s.m_auth.start();
        try
        {
            for (int n = 0; n < nodes; n++)
            {
                ServerSocket ss = new ServerSocket(hosts && n > 0 ? s.port(0) : port == 0 ? 0 : port + n, 50,
                    hosts ? InetAddress.getByName("127.0.0." + (n + 1)) : InetAddress.getLoopbackAddress());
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
            System.out.println("Vertica stand-in node " + n + " listening on " + s.addresses().split(",")[n] + ":"
                + s.port(n));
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

    int nodes()
    {
        return m_listeners.size();
    }

    /** The nodes' addresses, comma-separated. */
    String addresses()
    {
        return String.join(",", m_listeners.stream().map(l -> l.getInetAddress().getHostAddress()).toList());
    }

    /** The node (0-based) whose listener accepted this socket. */
    int node(Socket s)
    {
        for (int n = 0; n < m_listeners.size(); n++)
        {
            ServerSocket l = m_listeners.get(n);
            if (l.getLocalPort() == s.getLocalPort() && l.getInetAddress().equals(s.getLocalAddress()))
            {
                return n;
            }
        }
        return 0;
    }

    /** The live sessions on node n (0-based); with tlsOnly, those over TLS only. */
    public int sessions(int node, boolean tlsOnly)
    {
        return Tls.sessions(this, node, tlsOnly);
    }

    /** The OAuth token service and Kerberos logins. */
    public Auth auth()
    {
        return m_auth;
    }

    /** Stops listening and ends every session. */
    public void stop()
    {
        m_auth.stop();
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
