// Stand-in for a Vertica server (not the product): the nodes of the cluster and routable (KV) queries.
package standin;

import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nodes and the routable-query SQL of the driver's jdbc/kv. With --hosts N the nodes listen on 127.0.0.1 ..
 * 127.0.0.N at one port (as the driver's pool connects: node address, main port); with --nodes N on
 * consecutive ports of 127.0.0.1 (all then share the address 127.0.0.1). A session's node is the listener that
 * accepted it; its PostgreSQL session gets standin.nodes (the node addresses, listed by v_catalog.nodes as
 * v_kvdb_node0001..), standin.node (1-based) and Vertica's search path (v_catalog, v_internal).
 * Segmentation (catalog.sql): every user table is its own single projection, segmented by its primary key
 * columns (else its first column) over all nodes in equal hash ranges; v_internal.kv_hash mirrors the driver's
 * VHash. A query with the KV hint is answered only when each segmentation column has an equality with a
 * literal (or IS NULL) in its text and their hash falls in this node's range; otherwise error 2242. Rows stay
 * in the one PostgreSQL table: those the equalities select all hash into the node's range. The driver sends
 * nothing for failonmultinodeplans: when it is off the driver itself re-sends the query without the hint.
 */
final class Kv
{
    static final String MULTINODE = "V2242";
    private static final Pattern EPOCH = Pattern.compile("(?is)\\s*at\\s+epoch\\s+\\d+\\s+");
    private static final Pattern NULL_SAFE = Pattern.compile("(?i)\\s*<=>\\s*NULL\\b");
    private static final Pattern HINT = Pattern.compile("(?i)/\\*\\+\\s*KV\\s*(?:\\(\\s*O\\d+\\s*\\))?\\s*\\*/");
    private static final String NAME = "(\"(?:[^\"]|\"\")+\"|[A-Za-z_]\\w*)";
    private static final Pattern TABLE = Pattern.compile("(?i)\\bfrom\\s+" + NAME + "(?:\\s*\\.\\s*" + NAME + ")?");

    private Kv()
    {
    }

    /** Gives the PostgreSQL session of a new client session its node settings and search path. */
    static void login(VerticaStandIn server, Socket socket, Statement aux) throws SQLException
    {
        aux.execute("select set_config('standin.nodes', '" + server.addresses() + "', false), set_config("
            + "'standin.node', '" + (server.node(socket) + 1) + "', false), set_config('search_path', "
            + "'\"$user\", public, v_catalog, v_internal', false)");
    }

    /** Drops a leading AT EPOCH, turns {@code <=>NULL} into IS NULL and refuses a KV query of another node. */
    static String rewrite(Statement aux, String sql) throws SQLException
    {
        Matcher m = EPOCH.matcher(sql);
        String s = NULL_SAFE.matcher(m.lookingAt() ? sql.substring(m.end()) : sql).replaceAll(" IS NULL");
        Matcher h = HINT.matcher(s);
        Matcher t = TABLE.matcher(s);
        if (!h.find() || !t.find(h.end()))
        {
            return s;
        }
        String table = t.group(1) + (t.group(2) == null ? "" : "." + t.group(2));
        List<String> values = new ArrayList<>();
        try (ResultSet rs = aux.executeQuery("select column_name, expr from v_internal.vs_kv_segcols where table_id = "
            + "to_regclass('" + table.replace("'", "''") + "') order by seg_pos"))
        {
            while (rs.next())
            {
                Matcher v = Pattern.compile("(?i)(?<![\\w\"])\"?" + Pattern.quote(rs.getString(1))
                    + "\"?\\s*(?:=\\s*('(?:[^']|'')*'|-?[0-9][0-9.eE+-]*)|IS\\s+NULL)").matcher(s);
                if (!v.find(h.end()))
                {
                    throw refusal();
                }
                String lit = v.group(1) == null || v.group(1).startsWith("'") ? v.group(1) : "'" + v.group(1) + "'";
                values.add(lit == null ? "null" : rs.getString(2).replace("%s", lit));
            }
        }
        if (values.isEmpty())
        {
            return s;
        }
        try (ResultSet rs = aux.executeQuery("select v_internal.kv_node(v_internal.kv_hash(array["
            + String.join(", ", values) + "]::text[])) = current_setting('standin.node')::int"))
        {
            rs.next();
            if (!rs.getBoolean(1))
            {
                throw refusal();
            }
        }
        return s;
    }

    private static SQLException refusal()
    {
        return new SQLException("Multi-node plan not allowed for KV query", MULTINODE);
    }
}
