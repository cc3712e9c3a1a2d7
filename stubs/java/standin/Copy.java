// Stand-in for a Vertica server (not the product): COPY ... FROM LOCAL, loaded into PostgreSQL row by row.
package standin;

import org.postgresql.core.TransactionState;
import org.postgresql.util.PSQLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One COPY ... FROM LOCAL: asks the client for its files or STDIN data, inserts each row under a savepoint so that
 * a row PostgreSQL refuses is rejected alone, and sends rejected rows, their reasons or their numbers back by
 * WriteFile. Delimited text, or with NATIVE VARCHAR the batch rows (Int16 n, per field Int32 len or -1, UTF-8).
 */
final class Copy
{
    private static final Pattern COPY = Pattern.compile("(?is)copy\\s+((?:\"(?:[^\"]|\"\")*\"|[^\\s(\"])+)\\s*"
        + "(?:\\(([^)]*)\\))?\\s*from\\s+local\\s+(.*)");
    private static final Pattern TOKEN = Pattern.compile("\\G\\s*(?:(,)|'((?:[^']|'')*)'|([^\\s,']+))");

    private final Session m_session;
    private final List<String> m_tokens = new ArrayList<>();
    private int m_pos;
    private final List<String> m_files = new ArrayList<>();
    private boolean m_stdin;
    private boolean m_native;
    private boolean m_returnRejected;
    private boolean m_noCommit;
    private char m_delimiter = '|';
    private String m_rejected = "";
    private String m_exceptions = "";
    private int m_columns;
    private PreparedStatement m_insert;
    private long m_loaded;

    private Copy(Session session)
    {
        m_session = session;
    }

    /** Runs sql if it is a COPY ... FROM LOCAL (answering all but ReadyForQuery) and returns true; else false. */
    static boolean run(Session session, String sql) throws IOException, SQLException
    {
        Matcher m = COPY.matcher(Sql.body(sql));
        if (!m.matches())
        {
            return false;
        }
        Copy c = new Copy(session);
        c.options(m.group(3));
        boolean opened = session.state() == TransactionState.IDLE;
        Statement aux = session.m_aux;
        if (opened)
        {
            aux.execute("begin");
        }
        aux.execute("savepoint v_copy");
        try
        {
            c.load(m.group(1), m.group(2));
            aux.execute("release savepoint v_copy");
            if (!c.m_noCommit)
            {
                aux.execute("commit");
            }
        }
        catch (SQLException | IOException | RuntimeException e)
        {
            aux.execute(opened ? "rollback" : "rollback to savepoint v_copy");
            throw e;
        }
        finally
        {
            if (c.m_insert != null)
            {
                c.m_insert.close();
            }
        }
        session.rowCount(c.m_loaded);
        session.complete("COPY");
        return true;
    }

    /** Reads the source (STDIN or quoted files) and the options after FROM LOCAL. */
    private void options(String text) throws SQLException
    {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find())
        {
            m_tokens.add(m.group(2) != null ? "'" + m.group(2).replace("''", "'") : m.group().trim().toUpperCase(Locale.ROOT));
            end = m.end();
        }
        if (!text.substring(end).isBlank())
        {
            throw syntax(text.substring(end).trim());
        }
        String w = next();
        if (w.equals("STDIN"))
        {
            m_stdin = true;
        }
        else
        {
            m_files.add(string(w));
            while (take(","))
            {
                m_files.add(string(next()));
            }
        }
        for (w = next(); !w.isEmpty(); w = next())
        {
            switch (w)
            {
                case "NATIVE":
                    m_native = true;
                    take("VARCHAR");
                    break;
                case "DELIMITER": m_delimiter = string(next()).charAt(0); break;
                case "REJECTED": word("DATA"); m_rejected = string(next()); break;
                case "EXCEPTIONS": m_exceptions = string(next()); break;
                case "RETURNREJECTED": m_returnRejected = true; break;
                case "NO": word("COMMIT"); m_noCommit = true; break;
                case "DIRECT":
                case "AUTO":
                    break;
                // Any option not listed gives a syntax error here, unlike Vertica's COPY, which
                // also takes options such as NULL, ENCLOSED BY, SKIP, REJECTMAX and ABORT ON
                // ERROR.
                default: throw syntax(w);
            }
        }
    }

    private String next()
    {
        return m_pos < m_tokens.size() ? m_tokens.get(m_pos++) : "";
    }

    /** Takes the next token if it is t. */
    private boolean take(String t)
    {
        boolean found = m_pos < m_tokens.size() && m_tokens.get(m_pos).equals(t);
        m_pos += found ? 1 : 0;
        return found;
    }

    /** Takes the keyword w, which must come next. */
    private void word(String w) throws SQLException
    {
        if (!take(w))
        {
            throw syntax(next());
        }
    }

    private static String string(String token) throws SQLException
    {
        if (!token.startsWith("'"))
        {
            throw syntax(token);
        }
        return token.substring(1);
    }

    private static SQLException syntax(String at)
    {
        return new SQLException("Syntax error at or near \"" + at + "\"", "42601");
    }

    /** The message exchange: RowDescription, VerifyFiles, then CopyIn and batches, or LoadFile per file. */
    private void load(String table, String columns) throws IOException, SQLException
    {
        try (Statement st = m_session.m_pg.createStatement();
            ResultSet rs = st.executeQuery("select " + (columns == null ? "*" : columns) + " from " + table + " limit 0"))
        {
            m_columns = rs.getMetaData().getColumnCount();
        }
        m_insert = m_session.m_pg.prepareStatement("insert into " + table + (columns == null ? "" : " (" + columns + ")")
            + " values (" + "?, ".repeat(m_columns - 1) + "?)");
        m_session.rowDescription(new Column[] { Column.output() }, 0);
        Session.Out verify = m_session.msg('F').i16(m_files.size());
        for (String f : m_files)
        {
            verify.str(f);
        }
        verify.str(m_rejected).str(m_exceptions).send();
        m_session.m_out.flush();
        Session.In in = m_session.read();
        if (in.m_type == 'f')
        {
            throw aborted(in);
        }
        if (in.m_type != 'F')
        {
            throw unexpected(in);
        }
        List<String> paths = new ArrayList<>();
        for (int n = in.m_buf.getShort(); n > 0; n--)
        {
            paths.add(in.str());
            in.m_buf.getLong();
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (m_stdin)
        {
            m_session.msg('G').i8(0).i16(0).send();
            m_session.m_out.flush();
            while (receive(data))
            {
                batch(data.toByteArray(), true);
                data.reset();
            }
            batch(data.toByteArray(), false);
            return;
        }
        for (String path : paths)
        {
            m_session.msg('L').str(path).send();
            m_session.m_out.flush();
            receive(data);
            batch(data.toByteArray(), true);
            data.reset();
        }
        m_session.msg('k').send();
        m_session.m_out.flush();
        while (receive(data))
        {
            // nothing more is loaded after ServerCopyDone: wait for CopyDone
        }
    }

    /** Collects CopyData up to EndOfBatch (true) or CopyDone (false); CopyError aborts the COPY. */
    private boolean receive(ByteArrayOutputStream data) throws IOException, SQLException
    {
        while (true)
        {
            Session.In in = m_session.read();
            switch (in.m_type)
            {
                case 'd': data.write(in.m_buf.array()); break;
                case 'j': return true;
                case 'c': return false;
                case 'f': throw aborted(in);
                case 'S':
                case 'H':
                    break;
                default: throw unexpected(in);
            }
        }
    }

    private static SQLException aborted(Session.In in)
    {
        return new SQLException("COPY from stdin failed: " + in.str(), "57014");
    }

    private static SQLException unexpected(Session.In in)
    {
        return new SQLException("Unexpected message type " + in.m_type + " during COPY", "08P01");
    }

    /**
     * Loads the rows of one file or batch; when answer is set, sends the rejected rows' text, their reasons and
     * their numbers (0-based in the batch), then ServerEndOfBatch.
     */
    private void batch(byte[] data, boolean answer) throws IOException, SQLException
    {
        List<String[]> rows = new ArrayList<>();
        List<String> raws = new ArrayList<>();
        if (m_native)
        {
            ByteBuffer b = ByteBuffer.wrap(data);
            while (b.hasRemaining())
            {
                String[] row = new String[b.getShort()];
                for (int i = 0; i < row.length; i++)
                {
                    int len = b.getInt();
                    if (len >= 0)
                    {
                        row[i] = new String(data, b.position(), len, StandardCharsets.UTF_8);
                        b.position(b.position() + len);
                    }
                }
                rows.add(row);
                StringBuilder raw = new StringBuilder();
                for (int i = 0; i < row.length; i++)
                {
                    raw.append(i > 0 ? String.valueOf(m_delimiter) : "").append(row[i] == null ? "" : row[i]);
                }
                raws.add(raw.toString());
            }
        }
        else
        {
            text(new String(data, StandardCharsets.UTF_8), rows, raws);
        }
        StringBuilder rejected = new StringBuilder();
        StringBuilder reasons = new StringBuilder();
        List<Integer> numbers = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++)
        {
            String reason = insert(rows.get(r));
            if (reason != null)
            {
                rejected.append(raws.get(r)).append('\n');
                reasons.append("COPY: Input record ").append(r + 1).append(" has been rejected (").append(reason).append(")\n");
                numbers.add(r);
            }
        }
        if (!answer)
        {
            return;
        }
        if (!numbers.isEmpty())
        {
            writeFile(m_rejected, rejected);
            writeFile(m_exceptions, reasons);
            if (m_returnRejected)
            {
                Session.Out o = m_session.msg('O').str("").i32(numbers.size());
                for (int n : numbers)
                {
                    o.i32(0).i32(n);
                }
                o.send();
            }
        }
        m_session.msg('J').send();
        m_session.m_out.flush();
    }

    private void writeFile(String file, StringBuilder text) throws IOException
    {
        if (!file.isEmpty())
        {
            byte[] b = text.toString().getBytes(StandardCharsets.UTF_8);
            m_session.msg('O').str(file).i32(b.length).bytes(b).send();
        }
    }

    /**
     * Splits delimited text into records (newline) and fields (an empty one is NULL); a backslash takes the next
     * character as is.
     */
    private void text(String s, List<String[]> rows, List<String> raws)
    {
        List<String> fields = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean escaped = false;
        int start = 0;
        for (int i = 0; i < s.length() || start < s.length(); i++)
        {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == '\\' && i + 1 < s.length())
            {
                f.append(s.charAt(++i));
                escaped = true;
            }
            else if (c == m_delimiter || c == '\n')
            {
                fields.add(!escaped && f.length() == 0 ? null : f.toString());
                f.setLength(0);
                escaped = false;
                if (c == '\n')
                {
                    rows.add(fields.toArray(new String[0]));
                    raws.add(s.substring(start, Math.min(i, s.length())));
                    fields.clear();
                    start = i + 1;
                }
            }
            else
            {
                f.append(c);
            }
        }
    }

    /** Inserts one row; returns why it was rejected, or null. */
    private String insert(String[] row) throws SQLException
    {
        if (row.length != m_columns)
        {
            return row.length < m_columns ? "Too few columns found" : "Too many columns found";
        }
        Statement aux = m_session.m_aux;
        aux.execute("savepoint v_row");
        try
        {
            for (int i = 0; i < row.length; i++)
            {
                if (row[i] == null)
                {
                    m_insert.setNull(i + 1, Types.OTHER);
                }
                else
                {
                    m_insert.setObject(i + 1, row[i], Types.OTHER);
                }
            }
            m_insert.executeUpdate();
            aux.execute("release savepoint v_row");
            m_loaded++;
            return null;
        }
        catch (SQLException e)
        {
            aux.execute("rollback to savepoint v_row");
            return e instanceof PSQLException && ((PSQLException) e).getServerErrorMessage() != null
                ? ((PSQLException) e).getServerErrorMessage().getMessage() : e.getMessage();
        }
    }
}
