// Stand-in for a Vertica server (not the product): one client session, its messages and its PostgreSQL connection.
package standin;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLWarning;
import org.postgresql.util.ServerErrorMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;

/** One client connection: login, simple and extended query protocol, transaction state, cancel. */
final class Session implements Runnable
{
    private static final int CANCEL_REQUEST = 80877102;
    private static final int LOAD_BALANCE_REQUEST = 80936960;
    private static final Map<String, Integer> CODES = Map.of("42P01", 4566, "42703", 2624, "57014", 3008,
        Kv.MULTINODE, 2242);

    final int m_key = ThreadLocalRandom.current().nextInt();
    private final VerticaStandIn m_server;
    final Socket m_socket;
    volatile boolean m_tls;
    private final int m_pid;
    private final Map<String, Prepared> m_statements = new HashMap<>();
    private final Map<String, Portal> m_portals = new HashMap<>();
    private DataInputStream m_in;
    DataOutputStream m_out;
    Connection m_pg;
    Statement m_aux;
    private volatile Statement m_running;
    private boolean m_autocommit = true;
    private boolean m_skipToSync;
    private String m_label = "";
    private final Mars m_mars = new Mars(this);

    /** A parsed statement: its text and the PostgreSQL statement that runs it (none for Vertica-only ones). */
    private static final class Prepared
    {
        String m_sql;
        PreparedStatement m_ps;
        int[] m_params = new int[0];
        Column[] m_cols;
    }

    /** A bound statement: parameter values and result format. */
    private static final class Portal
    {
        Prepared m_prepared;
        byte[][] m_values;
        int m_format;
    }

    /** A message body being read. */
    static final class In
    {
        final char m_type;
        final ByteBuffer m_buf;

        In(char type, byte[] body)
        {
            m_type = type;
            m_buf = ByteBuffer.wrap(body);
        }

        String str()
        {
            int start = m_buf.position();
            while (m_buf.get() != 0)
            {
                // scan to the NUL
            }
            return new String(m_buf.array(), start, m_buf.position() - start - 1, StandardCharsets.UTF_8);
        }

        byte[] bytes(int n)
        {
            byte[] b = new byte[n];
            m_buf.get(b);
            return b;
        }
    }

    /** A message being written. */
    final class Out
    {
        private final char m_type;
        private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
        private final DataOutputStream m_data = new DataOutputStream(m_bytes);

        Out(char type)
        {
            m_type = type;
        }

        Out str(String s) throws IOException
        {
            m_data.write(s.getBytes(StandardCharsets.UTF_8));
            m_data.write(0);
            return this;
        }

        Out i8(int v) throws IOException
        {
            m_data.writeByte(v);
            return this;
        }

        Out i16(int v) throws IOException
        {
            m_data.writeShort(v);
            return this;
        }

        Out i32(int v) throws IOException
        {
            m_data.writeInt(v);
            return this;
        }

        Out bytes(byte[] b) throws IOException
        {
            m_data.write(b);
            return this;
        }

        void send() throws IOException
        {
            m_out.writeByte(m_type);
            m_out.writeInt(m_bytes.size() + 4);
            m_bytes.writeTo(m_out);
        }
    }

    Session(VerticaStandIn server, Socket socket)
    {
        m_server = server;
        m_socket = socket;
        m_pid = server.m_pids.incrementAndGet();
        server.m_sessions.put(m_pid, this);
    }

    /** "3.12" -> (3 << 16) | 12. */
    static int protocol(String version)
    {
        String[] p = version.split("\\.");
        return (Integer.parseInt(p[0]) << 16) | Integer.parseInt(p[1]);
    }

    @Override
    public void run()
    {
        try
        {
            m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream(), 1 << 16));
            if (login())
            {
                loop();
            }
            m_out.flush();
        }
        catch (IOException | SQLException | RuntimeException e)
        {
            // the client went away
        }
        finally
        {
            close();
        }
    }

    void close()
    {
        m_server.m_sessions.remove(m_pid);
        try
        {
            m_socket.close();
            if (m_pg != null)
            {
                m_pg.close();
            }
        }
        catch (IOException | SQLException e)
        {
            // closing anyway
        }
    }

    void cancel()
    {
        Statement st = m_running;
        try
        {
            if (st != null)
            {
                st.cancel();
            }
        }
        catch (SQLException e)
        {
            // nothing running any more
        }
    }

    Out msg(char type)
    {
        return new Out(type);
    }

    In read() throws IOException
    {
        int type = m_in.readUnsignedByte();
        byte[] body = new byte[m_in.readInt() - 4];
        m_in.readFully(body);
        return new In((char) type, body);
    }

    private boolean login() throws IOException, SQLException
    {
        Map<String, String> params = new HashMap<>();
        while (true)
        {
            byte[] body = new byte[m_in.readInt() - 4];
            m_in.readFully(body);
            In in = new In('\0', body);
            int code = in.m_buf.getInt();
            if (code == Tls.SSL_REQUEST || code == LOAD_BALANCE_REQUEST)
            {
                Socket tls = Tls.answer(m_server, m_socket, code, m_out);
                if (tls != null)
                {
                    m_tls = true;
                    m_in = new DataInputStream(new BufferedInputStream(tls.getInputStream()));
                    m_out = new DataOutputStream(new BufferedOutputStream(tls.getOutputStream(), 1 << 16));
                }
                continue;
            }
            if (code == CANCEL_REQUEST)
            {
                m_server.cancel(in.m_buf.getInt(), in.m_buf.getInt());
                return false;
            }
            for (String k = in.str(); !k.isEmpty(); k = in.str())
            {
                params.put(k, in.str());
            }
            break;
        }
        String user = params.getOrDefault("user", "");
        String[] account = m_server.m_users.get(user);
        if (account != null && Auth.handles(account[1]) ? !m_server.m_auth.login(this, user, account[1])
            : !password(user, account))
        {
            return false;
        }
        try
        {
            m_pg = m_server.connectPg();
            m_aux = m_pg.createStatement();
            Kv.login(m_server, m_socket, m_aux);
        }
        catch (SQLException e)
        {
            report('E', e, "FATAL");
            return false;
        }
        m_autocommit = !"off".equalsIgnoreCase(params.get("autocommit"));
        m_label = params.getOrDefault("client_label", "");
        int version = Math.min(m_server.m_protocol, Integer.parseInt(params.get("protocol_version")));
        msg('R').i32(0).send();
        status("protocol_version", (version >> 16) + "." + (version & 0xFFFF));
        status("server_version", m_server.m_serverVersion);
        status("standard_conforming_strings", "on");
        status("timezone", setting("TimeZone"));
        m_mars.login(params.get("mars"), version);
        msg('K').i32(m_pid).i32(m_key).send();
        ready();
        return true;
    }

    /** The cleartext, MD5 or SHA-512 password login; false, after an ErrorResponse, when refused. */
    private boolean password(String user, String[] account) throws IOException
    {
        String hash = account == null ? "md5" : account[1].toLowerCase();
        boolean hashed = !hash.equals("password");
        byte[] salt = new byte[4];
        ThreadLocalRandom.current().nextBytes(salt);
        Out auth = msg('R').i32(!hashed ? 3 : hash.equals("sha512") ? 13 : 5);
        if (hashed)
        {
            auth.bytes(salt);
        }
        auth.send();
        m_out.flush();
        In answer = read();
        String algorithm = hash.equals("sha512") ? "SHA-512" : "MD5";
        String expected = account == null ? null
            : hashed ? hash + digest(algorithm, digest(algorithm, (account[0] + user).getBytes(StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8), salt)
            : account[0];
        return answer.m_type == 'p' && answer.str().equals(expected) || refuse(3781, "Invalid username or password");
    }

    private static String digest(String algorithm, byte[]... parts)
    {
        try
        {
            MessageDigest d = MessageDigest.getInstance(algorithm);
            for (byte[] p : parts)
            {
                d.update(p);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : d.digest())
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void loop() throws IOException
    {
        while (true)
        {
            In m = read();
            if (m_skipToSync && m.m_type != 'S')
            {
                continue;
            }
            try
            {
                switch (m.m_type)
                {
                    case 'Q': query(m.str()); break;
                    case 'P': parse(m); break;
                    case 'B': bind(m); break;
                    case 'D': describe(m); break;
                    case 'E': execute(m.str()); break;
                    case 'C': close(m); break;
                    case 'S':
                        m_skipToSync = false;
                        ready();
                        break;
                    case 'H': m_out.flush(); break;
                    case 'm': m_mars.request(m); break;
                    case 'd': case 'j': case 'c': case 'f': break; // the rest of a failed COPY
                    case 'X': return;
                    default: throw new SQLException("Unsupported message type " + m.m_type, "08P01");
                }
            }
            catch (SQLException e)
            {
                report('E', e, "ERROR");
                if (m.m_type == 'Q')
                {
                    ready();
                }
                else
                {
                    m_skipToSync = true;
                }
            }
        }
    }

    private void query(String sql) throws IOException, SQLException
    {
        List<String> statements = Sql.split(sql);
        if (statements.isEmpty())
        {
            msg('I').send();
        }
        for (String s : statements)
        {
            if (Copy.run(this, s))
            {
                continue;
            }
            String pgSql = vertica(s, true);
            if (pgSql == null)
            {
                complete(Sql.first(s));
                continue;
            }
            begin(s);
            try (Statement st = m_pg.createStatement())
            {
                st.setEscapeProcessing(false);
                boolean rows = run(st, () -> st.execute(pgSql));
                if (rows)
                {
                    ResultSet rs = st.getResultSet();
                    Column[] cols = Column.of(rs.getMetaData());
                    rowDescription(cols, 0);
                    m_mars.rows(rs, cols, 0, false);
                    complete("SELECT");
                }
                else
                {
                    count(s, st.getUpdateCount(), true);
                }
            }
        }
        ready();
    }

    private interface Exec
    {
        boolean run() throws SQLException;
    }

    /** Runs a PostgreSQL statement so that a CancelRequest can reach it, then passes its notices on. */
    private boolean run(Statement st, Exec exec) throws SQLException, IOException
    {
        try
        {
            m_running = st;
            return exec.run();
        }
        finally
        {
            m_running = null;
            for (SQLWarning w = st.getWarnings(); w != null; w = w.getNextWarning())
            {
                report('N', w, "WARNING");
            }
            st.clearWarnings();
        }
    }

    /** The answer of a statement without rows: a DML count as [OUTPUT] row, then CommandComplete. */
    private void count(String sql, long n, boolean describe) throws IOException, SQLException
    {
        if (Sql.isDml(sql))
        {
            if (describe)
            {
                rowDescription(new Column[] { Column.output() }, 0);
            }
            rowCount(n);
        }
        complete(Sql.first(sql));
        if (Sql.TIMEZONE.matcher(Sql.body(sql)).matches())
        {
            status("timezone", setting("TimeZone"));
        }
    }

    /**
     * Vertica statements PostgreSQL lacks: applies them when asked and returns the SQL PostgreSQL runs instead,
     * or null when PostgreSQL has nothing to do.
     */
    private String vertica(String sql, boolean apply) throws SQLException, IOException
    {
        String b = Sql.body(sql);
        Matcher m = Sql.AUTOCOMMIT.matcher(b);
        if (m.matches())
        {
            if (apply)
            {
                boolean on = m.group(1).equalsIgnoreCase("on");
                if (on && !m_autocommit && state() != TransactionState.IDLE)
                {
                    m_aux.execute("commit");
                }
                m_autocommit = on;
            }
            return null;
        }
        m = Mars.SET.matcher(b);
        if (m.matches())
        {
            if (apply)
            {
                m_mars.set(m.group(1).equalsIgnoreCase("on"));
            }
            return null;
        }
        if (Sql.LOCALE.matcher(b).matches() || (apply && Sql.endsTxn(b) && state() == TransactionState.IDLE))
        {
            return null;
        }
        m = Sql.SET_LABEL.matcher(b);
        if (m.matches())
        {
            if (apply)
            {
                m_label = m.group(1).replace("''", "'");
            }
            return "select 'CLIENT_LABEL_SET'::varchar as set_client_label";
        }
        if (Sql.GET_LABEL.matcher(b).matches())
        {
            return "select '" + m_label.replace("'", "''") + "'::varchar as get_client_label";
        }
        m = Sql.SHOW.matcher(b);
        if (m.matches())
        {
            return "select '" + m.group(1).toLowerCase() + "'::varchar as name, current_setting('" + m.group(1)
                + "')::varchar as setting";
        }
        return Sql.types(Kv.rewrite(m_aux, sql));
    }

    /** With autocommit off, a statement outside a transaction opens one, as Vertica does. */
    private void begin(String sql) throws SQLException
    {
        if (!m_autocommit && state() == TransactionState.IDLE && !Sql.noTxn(sql))
        {
            m_aux.execute("begin");
        }
    }

    TransactionState state()
    {
        return ((BaseConnection) m_pg).getTransactionState();
    }

    private String setting(String name) throws SQLException
    {
        try (ResultSet rs = m_aux.executeQuery("select current_setting('" + name + "')"))
        {
            rs.next();
            return rs.getString(1);
        }
    }

    private void parse(In m) throws IOException, SQLException
    {
        String name = m.str();
        Prepared p = new Prepared();
        p.m_sql = m.str();
        // the parameter type OIDs that follow are not used: PostgreSQL infers the types
        closeStatement(name);
        String run = vertica(p.m_sql, false);
        if (run != null && !Sql.split(p.m_sql).isEmpty())
        {
            p.m_ps = m_pg.prepareStatement(run);
            java.sql.ResultSetMetaData md = p.m_ps.getMetaData();
            p.m_cols = md != null ? Column.of(md) : Sql.isDml(p.m_sql) ? new Column[] { Column.output() } : null;
            p.m_params = Column.params(p.m_ps.getParameterMetaData());
        }
        m_statements.put(name, p);
        msg('1').send();
    }

    private void bind(In m) throws IOException, SQLException
    {
        String name = m.str();
        Portal o = new Portal();
        o.m_prepared = statement(m.str());
        o.m_values = new byte[m.m_buf.getShort()][];
        for (int i = 0; i < o.m_values.length; i++)
        {
            m.m_buf.getInt(); // the type OID: PostgreSQL infers the types
            int len = m.m_buf.getInt();
            o.m_values[i] = len < 0 ? null : m.bytes(len);
        }
        o.m_format = m.m_buf.getShort();
        m_portals.put(name, o);
        msg('2').send();
    }

    /** Describe of a statement (the driver describes no portals). */
    private void describe(In m) throws IOException, SQLException
    {
        // The statement-or-portal byte is skipped, so a name is always looked up among statements,
        // while the PostgreSQL protocol describes the portal of that name when the byte is 'P'.
        m.m_buf.get();
        Prepared p = statement(m.str());
        Out t = msg('t').i16(p.m_params.length);
        for (int oid : p.m_params)
        {
            t.i32(oid);
        }
        t.send();
        if (p.m_cols == null)
        {
            msg('n').send();
        }
        else
        {
            rowDescription(p.m_cols, 0);
        }
    }

    /** Execute of a portal to its end (the driver sends no row limit). */
    private void execute(String name) throws IOException, SQLException
    {
        Portal o = named(m_portals, name, "Portal", "34000");
        Prepared p = o.m_prepared;
        if (vertica(p.m_sql, true) == null || p.m_ps == null)
        {
            if (p.m_ps == null && Sql.split(p.m_sql).isEmpty())
            {
                msg('I').send();
            }
            else
            {
                complete(Sql.first(p.m_sql));
            }
            return;
        }
        begin(p.m_sql);
        PreparedStatement ps = p.m_ps;
        for (int i = 0; i < o.m_values.length; i++)
        {
            byte[] v = o.m_values[i];
            ps.setObject(i + 1, v == null ? null : new String(v, StandardCharsets.UTF_8), Types.OTHER);
        }
        if (!run(ps, ps::execute))
        {
            count(p.m_sql, ps.getUpdateCount(), false);
            return;
        }
        try (ResultSet rs = ps.getResultSet())
        {
            m_mars.rows(rs, p.m_cols != null ? p.m_cols : Column.of(rs.getMetaData()), o.m_format, true);
        }
        complete("SELECT");
    }

    /** Close of a statement (the driver closes no portals). */
    private void close(In m) throws IOException, SQLException
    {
        // The statement-or-portal byte is skipped, so a portal Close removes a prepared statement
        // of the same name, while the PostgreSQL protocol closes the portal of that name when the
        // byte is 'P'.
        m.m_buf.get();
        closeStatement(m.str());
        msg('3').send();
    }

    private Prepared statement(String name) throws SQLException
    {
        return named(m_statements, name, "Prepared statement", "26000");
    }

    /** The named statement or portal; an error with this SQLSTATE when there is none. */
    private static <T> T named(Map<String, T> map, String name, String kind, String state) throws SQLException
    {
        T t = map.get(name);
        if (t == null)
        {
            throw new SQLException(kind + " \"" + name + "\" does not exist", state);
        }
        return t;
    }

    private void closeStatement(String name) throws SQLException
    {
        Prepared p = m_statements.remove(name);
        if (p != null && p.m_ps != null)
        {
            p.m_ps.close();
        }
    }

    void rowDescription(Column[] cols, int format) throws IOException
    {
        Out t = msg('T').i16(cols.length);
        for (Column c : cols)
        {
            t.str(c.m_name).str(c.m_schema).str(c.m_table).i32(c.m_oid).i32(c.m_typmod).i16(c.m_length)
                .i16(c.m_nullable ? 1 : 0).i16(c.binary(format) ? 1 : 0);
        }
        t.send();
    }

    /** A DataRow of these values (null for NULL). */
    void dataRow(byte[][] row) throws IOException
    {
        Out d = msg('D').i16(row.length);
        for (byte[] v : row)
        {
            if (v == null)
            {
                d.i32(-1);
            }
            else
            {
                d.i32(v.length).bytes(v);
            }
        }
        d.send();
    }

    /** The [OUTPUT] row of a DML or COPY count. */
    void rowCount(long n) throws IOException
    {
        dataRow(new byte[][] { Long.toString(n).getBytes(StandardCharsets.US_ASCII) });
    }

    void complete(String tag) throws IOException
    {
        msg('C').str(tag).send();
    }

    void status(String name, String value) throws IOException
    {
        msg('S').str(name).str(value).send();
    }

    private void ready() throws IOException
    {
        TransactionState s = m_pg == null ? TransactionState.IDLE : state();
        msg('Z').i8(s == TransactionState.OPEN ? 'T' : s == TransactionState.FAILED ? 'E' : 'I').send();
        m_out.flush();
    }

    /** A FATAL ErrorResponse (SQLSTATE 28000) refusing a login; returns false. */
    boolean refuse(int code, String message) throws IOException
    {
        fields('E', "FATAL", "28000", message, null, null, code);
        return false;
    }

    /** ErrorResponse or NoticeResponse of a PostgreSQL error or warning, or of one of the stand-in's own. */
    private void report(char type, SQLException e, String severity) throws IOException
    {
        ServerErrorMessage s = e instanceof PSQLException ? ((PSQLException) e).getServerErrorMessage()
            : e instanceof PSQLWarning ? ((PSQLWarning) e).getServerErrorMessage() : null;
        String state = e.getSQLState() != null ? e.getSQLState() : type == 'E' ? "XX000" : "01000";
        fields(type, s != null ? s.getSeverity() : state.startsWith("08") ? "FATAL" : severity, state,
            s != null ? s.getMessage() : e.getMessage(), s != null ? s.getDetail() : null, s != null ? s.getHint() : null,
            CODES.getOrDefault(state, 0));
    }

    /** ErrorResponse / NoticeResponse: severity, SQLSTATE, message, detail, hint and the numeric error code. */
    private void fields(char type, String severity, String state, String message, String detail, String hint,
        int code) throws IOException
    {
        Out f = msg(type).i8('S').str(severity).i8('C').str(state).i8('M').str(message == null ? "" : message);
        if (detail != null)
        {
            f.i8('D').str(detail);
        }
        if (hint != null)
        {
            f.i8('H').str(hint);
        }
        f.i8('V').str(String.valueOf(code)).i8(0).send();
        if (type == 'E' && severity.equals("FATAL"))
        {
            m_out.flush();
        }
    }
}
