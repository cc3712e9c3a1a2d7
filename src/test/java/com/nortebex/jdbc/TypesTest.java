package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Typed values read back with their Java classes and column metadata; the session time zone. */
class TypesTest
{
  @Test
  void typedValuesAndMetadata() throws Exception
  {
    // One row per column in table order: type name, java.sql.Types code, precision, scale, and the
    // value with its Java class.
    Object[][] expected = {
      { "Integer", Types.BIGINT, 19, 0, -42L },
      { "Float", Types.DOUBLE, 15, 0, 1.25 },
      { "Numeric", Types.NUMERIC, 10, 3, new BigDecimal("1234567.891") },
      { "Char", Types.CHAR, 4, 0, "ab  " },
      { "Varchar", Types.VARCHAR, 10, 0, "v\u00e9" },
      { "Varchar", Types.VARCHAR, 65000, 0, "long text" },
      { "Varbinary", Types.VARBINARY, 65000, 0, new byte[] { 1, 2, (byte) 0xff } },
      { "Boolean", Types.BOOLEAN, 1, 0, true },
      { "Date", Types.DATE, 10, 0, Date.valueOf("2024-02-29") },
      { "Time", Types.TIME, 12, 3, Time.valueOf("13:14:15") },
      { "TimeTz", Types.TIME_WITH_TIMEZONE, 21, 6, OffsetTime.of(LocalTime.of(13, 14, 15), ZoneOffset.ofHours(2)) },
      { "Timestamp", Types.TIMESTAMP, 26, 6, Timestamp.valueOf("2024-02-29 13:14:15.5") },
      { "TimestampTz", Types.TIMESTAMP_WITH_TIMEZONE, 32, 6, Timestamp.from(Instant.parse("2024-02-29T13:14:15Z")) },
      { "Uuid", Types.OTHER, 36, 0, UUID.fromString("3f2504e0-4f89-11d3-9a0c-0305e82c3301") },
      { "Interval Day to Second", VerticaDayTimeInterval.INTERVAL_DAY_TO_SECOND, 21, 3,
        new VerticaDayTimeInterval(1, 2, 3, 4, 500, 3, false) },
      { "Interval Year to Month", VerticaYearMonthInterval.INTERVAL_YEAR_TO_MONTH, 16, 0,
        new VerticaYearMonthInterval(1, 2, true) },
    };
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      st.execute("drop table if exists types_t");
      st.execute("create table types_t (i int, f float, n numeric(10,3), c char(4), v varchar(10), lv long varchar,"
        + " b binary(3), bo boolean, d date, t time(3), ttz timetz, ts timestamp, tstz timestamptz, u uuid,"
        + " ds interval day to second(3), ym interval year to month)");
      st.execute("insert into types_t values (-42, 1.25, 1234567.891, 'ab', 'v\u00e9', 'long text', '\\x0102ff',"
        + " true, '2024-02-29', '13:14:15', '13:14:15+02', '2024-02-29 13:14:15.5', '2024-02-29 13:14:15+00',"
        + " '3f2504e0-4f89-11d3-9a0c-0305e82c3301', '1 day 02:03:04.5', '-1 year -2 months')");
      // Its null id sorts last, so this row is read second.
      st.execute("insert into types_t (i) values (null)");
      try (ResultSet rs = st.executeQuery("select * from types_t order by i nulls last"))
      {
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(expected.length, md.getColumnCount());
        assertTrue(rs.next());
        for (int i = 1; i <= expected.length; i++)
        {
          Object[] e = expected[i - 1];
          String col = md.getColumnName(i);
          assertEquals(e[0], md.getColumnTypeName(i), col);
          assertEquals(e[1], md.getColumnType(i), col);
          assertEquals(e[2], md.getPrecision(i), col);
          assertEquals(e[3], md.getScale(i), col);
          Object v = rs.getObject(i);
          // The class is compared first so that an equal value of the wrong class still fails.
          assertEquals(e[4].getClass(), v.getClass(), col);
          // Arrays are compared by content, since equals on arrays compares identity.
          if (v instanceof byte[])
            assertArrayEquals((byte[]) e[4], rs.getBytes(i));
          else
            assertEquals(e[4], v, col);
        }
        assertEquals(-42, rs.getInt(1));
        assertEquals("1234567.891", rs.getString(3));
        assertEquals(new BigDecimal("1.25"), rs.getBigDecimal(2));
        assertEquals(LocalTime.of(13, 14, 15), rs.getTime("t").toLocalTime());
        assertTrue(rs.next());
        assertNull(rs.getObject(1));
        // getLong gives 0 for null; only wasNull tells it apart from a real 0.
        assertEquals(0, rs.getLong(1));
        assertTrue(rs.wasNull());
        assertNull(rs.getString("tstz"));
        assertFalse(rs.next());
      }
    }
  }

  @Test
  void sessionTimezoneAppliesToTimestamptz() throws Exception
  {
    // Tokyo is UTC+9, so 12:00 there is 03:00Z.
    try (Connection c = StandIn.connect("sessiontimezone=Asia/Tokyo"); Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select timestamptz '2024-01-02 12:00:00',"
          + " timestamptz '2024-01-02 12:00:00+00', timestamp '2024-01-02 12:00:00'"))
    {
      assertTrue(rs.next());
      assertEquals(Instant.parse("2024-01-02T03:00:00Z"), rs.getTimestamp(1).toInstant());
      // An explicit +00 offset ignores the session zone.
      assertEquals(Instant.parse("2024-01-02T12:00:00Z"), rs.getTimestamp(2).toInstant());
      // A timestamp without zone is unaffected by the session zone.
      assertEquals(Timestamp.valueOf("2024-01-02 12:00:00"), rs.getTimestamp(3));
    }
  }
}
