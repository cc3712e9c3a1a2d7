// Stand-in for a Vertica server (not the product): PostgreSQL column types mapped onto the driver's type OIDs,
// type modifiers and value forms.
package standin;

import org.postgresql.PGResultSetMetaData;
import org.postgresql.core.Field;
import org.postgresql.jdbc.PgParameterMetaData;
import org.postgresql.jdbc.PgResultSetMetaData;
import org.postgresql.util.PGInterval;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** One result column as RowDescription carries it, with the conversion of its PostgreSQL values. */
final class Column
{
    static final int BOOL = 5, INT8 = 6, FLOAT8 = 7, CHAR = 8, VARCHAR = 9, DATE = 10, TIME = 11, TIMESTAMP = 12,
        TIMESTAMPTZ = 13, INTERVAL = 14, INTERVAL_YM = 114, TIMETZ = 15, NUMERIC = 16, VARBINARY = 17, UUID = 20;
    private static final int LONGEST = 65000;
    // PostgreSQL interval field masks (YEAR 4, MONTH 2, DAY 8, HOUR 1024, MINUTE 2048, SECOND 4096) -> range code
    private static final int[][] RANGES = { { 4, 101 }, { 2, 102 }, { 8, 103 }, { 1024, 104 }, { 2048, 105 },
        { 4096, 106 }, { 6, 107 }, { 1032, 108 }, { 3080, 109 }, { 7176, 110 }, { 3072, 111 }, { 7168, 112 },
        { 6144, 113 } };
    private static final java.lang.reflect.Field FIELDS;
    private static final java.lang.reflect.Field PARAM_OIDS;

    static
    {
        try
        {
            FIELDS = PgResultSetMetaData.class.getDeclaredField("fields");
            FIELDS.setAccessible(true);
            PARAM_OIDS = PgParameterMetaData.class.getDeclaredField("oids");
            PARAM_OIDS.setAccessible(true);
        }
        catch (NoSuchFieldException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    final String m_name;
    final String m_schema;
    final String m_table;
    final int m_oid;
    final int m_typmod;
    final int m_length;
    final boolean m_nullable;
    private boolean m_count;

    private Column(String name, String schema, String table, int pgOid, int pgMod, boolean nullable)
    {
        m_name = name;
        m_schema = schema == null ? "" : schema;
        m_table = table == null ? "" : table;
        m_nullable = nullable;
        m_oid = oid(pgOid, pgMod);
        switch (m_oid)
        {
            case CHAR:
            case VARCHAR:
                m_typmod = (pgOid == 1042 || pgOid == 1043) && pgMod >= 0 ? pgMod : LONGEST + 4;
                break;
            case VARBINARY:
                m_typmod = LONGEST + 4;
                break;
            case NUMERIC:
                m_typmod = pgMod >= 0 ? pgMod : ((37 << 16) | 15) + 4;
                break;
            case TIME:
            case TIMETZ:
            case TIMESTAMP:
            case TIMESTAMPTZ:
                m_typmod = pgMod >= 0 ? pgMod : 6;
                break;
            case INTERVAL:
            case INTERVAL_YM:
                int p = pgMod < 0 || (pgMod & 0xFFFF) == 0xFFFF ? 6 : pgMod & 0xFFFF;
                m_typmod = (range(pgMod) << 16) | p;
                break;
            default:
                m_typmod = -1;
        }
        switch (m_oid)
        {
            case BOOL:
                m_length = 1;
                break;
            case UUID:
                m_length = 16;
                break;
            case CHAR:
            case VARCHAR:
            case NUMERIC:
            case VARBINARY:
                m_length = -1;
                break;
            default:
                m_length = 8;
        }
    }

    /** The single integer column of a DML row count. */
    static Column output()
    {
        Column c = new Column("OUTPUT", "", "", 20, -1, false);
        c.m_count = true;
        return c;
    }

    static Column[] of(ResultSetMetaData md) throws SQLException
    {
        Field[] f = fields(md);
        PGResultSetMetaData pm = (PGResultSetMetaData) md;
        Column[] c = new Column[f.length];
        for (int i = 0; i < f.length; i++)
        {
            c[i] = new Column(md.getColumnLabel(i + 1), pm.getBaseSchemaName(i + 1), pm.getBaseTableName(i + 1),
                f[i].getOID(), f[i].getMod(), md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
        }
        return c;
    }

    /** The driver's type OIDs of the parameters PostgreSQL inferred. */
    static int[] params(ParameterMetaData pm) throws SQLException
    {
        int[] oids = (int[]) reflect(PARAM_OIDS, pm);
        int[] out = new int[oids.length];
        for (int i = 0; i < oids.length; i++)
        {
            out[i] = oid(oids[i], -1);
        }
        return out;
    }

    private static Field[] fields(ResultSetMetaData md)
    {
        return (Field[]) reflect(FIELDS, md);
    }

    private static Object reflect(java.lang.reflect.Field f, Object o)
    {
        try
        {
            return f.get(o);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static int oid(int pgOid, int pgMod)
    {
        switch (pgOid)
        {
            case 16: return BOOL;
            case 20: case 21: case 23: case 26: return INT8;
            case 700: case 701: return FLOAT8;
            case 1042: return CHAR;
            case 1082: return DATE;
            case 1083: return TIME;
            case 1114: return TIMESTAMP;
            case 1184: return TIMESTAMPTZ;
            case 1266: return TIMETZ;
            case 1700: return NUMERIC;
            case 17: return VARBINARY;
            case 2950: return UUID;
            case 1186:
                int r = range(pgMod);
                return r == 101 || r == 102 || r == 107 ? INTERVAL_YM : INTERVAL;
            default: return VARCHAR;
        }
    }

    /** The interval range code of a PostgreSQL interval typmod; an undeclared interval is DAY TO SECOND. */
    private static int range(int pgMod)
    {
        int mask = pgMod < 0 ? 0x7FFF : (pgMod >>> 16) & 0x7FFF;
        for (int[] r : RANGES)
        {
            if (r[0] == mask)
            {
                return r[1];
            }
        }
        return 110;
    }

    /** True if the column is sent in binary when Bind asks for binary results (a row count never is). */
    boolean binary(int format)
    {
        // Only INT8, FLOAT8 and BOOL are sent in binary here. Every other type stays text even
        // when Bind asks for binary results, whereas Vertica also has binary forms for types such
        // as dates, numerics and UUIDs.
        return format == 1 && !m_count && (m_oid == INT8 || m_oid == FLOAT8 || m_oid == BOOL);
    }

    /** The values of the current row of rs, in text or binary; null for NULL. */
    static byte[][] row(ResultSet rs, Column[] cols, int format) throws SQLException
    {
        byte[][] row = new byte[cols.length][];
        for (int i = 0; i < cols.length; i++)
        {
            row[i] = cols[i].value(rs, i + 1, format);
        }
        return row;
    }

    /** The value of column i of the current row, in text or binary; null for NULL. */
    private byte[] value(ResultSet rs, int i, int format) throws SQLException
    {
        if (m_oid == INTERVAL || m_oid == INTERVAL_YM)
        {
            PGInterval v = (PGInterval) rs.getObject(i);
            return v == null ? null : interval(v).getBytes(StandardCharsets.UTF_8);
        }
        String s = rs.getString(i);
        if (s == null)
        {
            return null;
        }
        if (binary(format))
        {
            if (m_oid == BOOL)
            {
                return new byte[] { (byte) (s.equals("t") ? 1 : 0) };
            }
            long bits = m_oid == INT8 ? Long.parseLong(s) : Double.doubleToLongBits(Double.parseDouble(s));
            return ByteBuffer.allocate(8).putLong(bits).array();
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Year-month intervals as "[-]Y-M", day-time ones as "[-]D HH:MM:SS[.ffffff]". */
    private String interval(PGInterval v)
    {
        if (m_oid == INTERVAL_YM)
        {
            long m = v.getYears() * 12L + v.getMonths();
            return (m < 0 ? "-" : "") + Math.abs(m) / 12 + "-" + Math.abs(m) % 12;
        }
        long days = v.getYears() * 360L + v.getMonths() * 30L + v.getDays();
        long us = ((days * 24 + v.getHours()) * 60 + v.getMinutes()) * 60_000_000L + Math.round(v.getSeconds() * 1e6);
        String sign = us < 0 ? "-" : "";
        us = Math.abs(us);
        long s = us / 1_000_000;
        String text = String.format("%s%d %02d:%02d:%02d", sign, s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
        return us % 1_000_000 == 0 ? text : text + String.format(".%06d", us % 1_000_000).replaceAll("0+$", "");
    }
}
