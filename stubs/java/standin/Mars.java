// Stand-in for a Vertica server (not the product): multiple active result sets (MARS).
package standin;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * With MARS on, the rows of a result stay in the session under a result id until MarsRequests fetch or close
 * them, while other statements run. The first chunk is empty: the result answers RowDescription, MarsResponse
 * (status 1, id, row count), CommandComplete, because VResultSet.fetchChunk reads a SELECT one row at a time
 * and cannot take a MarsResponse that follows a chunk boundary.
 */
final class Mars
{
    static final Pattern SET = Pattern.compile("(?is)set\\s+mars\\s+to\\s+(on|off)");
    private static final int FETCH = 5;

    private final Session m_session;
    private final Map<Integer, ArrayDeque<byte[][]>> m_results = new HashMap<>();
    private int m_lastId;
    private boolean m_on;

    Mars(Session session)
    {
        m_session = session;
    }

    /** The startup setting: on when asked for and the session's protocol (3.6 or later) brings MARS. */
    void login(String requested, int protocol) throws IOException
    {
        if ("on".equalsIgnoreCase(requested) && protocol >= Session.protocol("3.6"))
        {
            set(true);
        }
    }

    /** SET MARS TO ON|OFF, reported by ParameterStatus MARS. */
    void set(boolean on) throws IOException
    {
        m_on = on;
        m_session.status("MARS", on ? "on" : "off");
    }

    /**
     * Sends the rows of rs as DataRows; with MARS on, keeps them and sends a MarsResponse instead (after a
     * RowDescription when describe is set, as an Execute's result has none before it).
     */
    void rows(ResultSet rs, Column[] cols, int format, boolean describe) throws IOException, SQLException
    {
        if (!m_on)
        {
            while (rs.next())
            {
                m_session.dataRow(Column.row(rs, cols, format));
            }
            return;
        }
        ArrayDeque<byte[][]> rows = new ArrayDeque<>();
        while (rs.next())
        {
            rows.add(Column.row(rs, cols, format));
        }
        if (rows.isEmpty())
        {
            return;
        }
        if (describe)
        {
            m_session.rowDescription(cols, format);
        }
        m_results.put(++m_lastId, rows);
        response(m_lastId, rows.size());
    }

    /** MarsRequest: request 5 sends the next rows (all when 0), any other closes; answered by MarsResponse. */
    void request(Session.In m) throws IOException
    {
        int id = m.m_buf.getInt();
        int request = m.m_buf.getInt();
        long n = m.m_buf.getLong();
        ArrayDeque<byte[][]> rows = m_results.getOrDefault(id, new ArrayDeque<>());
        for (long i = 0; request == FETCH && (n <= 0 || i < n) && !rows.isEmpty(); i++)
        {
            m_session.dataRow(rows.poll());
        }
        if (request != FETCH || rows.isEmpty())
        {
            m_results.remove(id);
            rows.clear();
        }
        response(id, rows.size());
        m_session.m_out.flush();
    }

    /** MarsResponse: status 1 while rows remain, the result id, the rows remaining. */
    private void response(int id, long remaining) throws IOException
    {
        m_session.msg('M').i32(remaining > 0 ? 1 : 0).i32(id).i32((int) (remaining >>> 32)).i32((int) remaining).send();
    }
}
