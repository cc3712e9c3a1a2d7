package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Prepared statements: typed parameters, re-execution, batch INSERT as COPY, rejected rows, clearBatch. */
class PreparedStatementTest
{
  /**
   * Matches the columns of ps_types one to one, and must keep the same length and order as values.
   * TIMESTAMP appears twice, for ts and tz.
   */
  private static final int[] TYPES = { Types.BIGINT, Types.DOUBLE, Types.NUMERIC, Types.VARCHAR, Types.VARBINARY,
    Types.BOOLEAN, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP, Types.OTHER, VerticaYearMonthInterval.INTERVAL_YEAR };

  @Test
  void parametersOfEveryTypeRoundTrip() throws Exception
  {
    Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15.123456");
    UUID u = UUID.fromString("3f2504e0-4f89-11d3-9a0c-0305e82c3301");
    VerticaYearMonthInterval ym = new VerticaYearMonthInterval(VerticaYearMonthInterval.INTERVAL_YEAR, 3, 0, false);
    // The string carries a quote, pipe and backslash, and the bytes include 0 and 0xff. Parameters
    // must keep them intact.
    Object[] values = { 1234567890123L, 2.5, new BigDecimal("-123456789.125"), "h\u00e9llo 'q' | \\x",
      new byte[] { 0, 1, (byte) 0xff }, true, Date.valueOf("2024-02-29"), Time.valueOf("23:59:58"), ts, ts, u, ym };
    // The same Timestamp goes into both ts and tz under a non-UTC session zone, and both must read
    // back equal.
    try (Connection c = StandIn.connect("addtztotimestampparameters=true", "sessiontimezone=Asia/Kolkata");
        Statement st = c.createStatement())
    {
      st.execute("drop table if exists ps_types");
      st.execute("create table ps_types (i bigint, f float, n numeric(12,3), v varchar(20), b varbinary(8), bo boolean,"
        + " d date, t time, ts timestamp, tz timestamptz, u uuid, y interval year)");
      try (PreparedStatement ins = c.prepareStatement("insert into ps_types values (?,?,?,?,?,?,?,?,?,?,?,?)"))
      {
        for (int i = 0; i < values.length; i++)
        {
          ins.setObject(i + 1, values[i]);
        }
        assertEquals(1, ins.executeUpdate());
        // The second row is all NULLs, typed per column.
        for (int i = 0; i < TYPES.length; i++)
        {
          ins.setNull(i + 1, TYPES[i]);
        }
        assertEquals(1, ins.executeUpdate());
      }
      try (PreparedStatement sel = c.prepareStatement("select * from ps_types where i = ? and v = ? and b = ?"
          + " and d = ? and tz = ? and u = ? and bo = ?"))
      {
        sel.setLong(1, 1234567890123L);
        sel.setString(2, (String) values[3]);
        sel.setBytes(3, (byte[]) values[4]);
        sel.setDate(4, (Date) values[6]);
        sel.setTimestamp(5, ts);
        sel.setObject(6, u);
        sel.setBoolean(7, true);
        try (ResultSet rs = sel.executeQuery())
        {
          assertTrue(rs.next());
          // Each getObject value must equal its input. Byte arrays are compared by content because
          // arrays lack value equality.
          for (int i = 0; i < values.length; i++)
          {
            Object v = rs.getObject(i + 1);
            if (v instanceof byte[])
              assertArrayEquals((byte[]) values[i], (byte[]) v);
            else
              assertEquals(values[i], v, "column " + (i + 1));
          }
          assertFalse(rs.next());
        }
        // Re-executing with a changed parameter re-binds it, and no row matches.
        sel.setBoolean(7, false);
        assertFalse(sel.executeQuery().next());
      }
      // Exactly one all-NULL row exists. The i = ? filter excluded it from the select.
      assertEquals("1", StandIn.value(c, "select count(*) from ps_types where i is null and f is null"
        + " and v is null and b is null and tz is null and u is null and y is null"));
    }
  }

  private static void batchWithRejectedRow(String... settings) throws Exception
  {
    try (Connection c = StandIn.connect(settings); Statement st = c.createStatement())
    {
      st.execute("drop table if exists ps_batch");
      st.execute("create table ps_batch (id int not null, name varchar(5))");
      try (PreparedStatement ps = c.prepareStatement("insert into ps_batch values (?, ?)"))
      {
        // "toolong" is 7 characters against varchar(5), so row 4 fails while the others load.
        String[] names = { "one", "two", "three", "toolong", "five" };
        for (int i = 0; i < names.length; i++)
        {
          ps.setInt(1, i + 1);
          ps.setString(2, names[i]);
          ps.addBatch();
        }
        BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
        // Each row gets its own count. Row 4 is EXECUTE_FAILED, and the rest are still stored.
        assertArrayEquals(new int[] { 1, 1, 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
        // The failed batch is cleared, so the next executeBatch reports only the new row.
        ps.setInt(1, 6);
        ps.setString(2, "six");
        ps.addBatch();
        assertArrayEquals(new int[] { 1 }, ps.executeBatch());
      }
      try (ResultSet rs = st.executeQuery("select count(*), sum(id) from ps_batch"))
      {
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        // Ids 1 + 2 + 3 + 5 + 6 make 17 over 5 rows.
        assertEquals(17, rs.getInt(2));
      }
    }
  }

  @Test
  void batchInsertRejectsOneRow() throws Exception
  {
    batchWithRejectedRow();
  }

  @Test
  void directAndStreamingBatchInsertAndClearBatchRule() throws Exception
  {
    batchWithRejectedRow("directbatchinsert=true");
    batchWithRejectedRow("streamingbatchinsert=true");
    try (Connection c = StandIn.connect("streamingbatchinsert=true");
        PreparedStatement ps = c.prepareStatement("insert into ps_batch values (?, ?)"))
    {
      ps.setInt(1, 7);
      ps.setString(2, "seven");
      ps.addBatch();
      // In streaming mode, clearBatch is refused while rows are pending. Once the batch executes,
      // clearing is allowed.
      SQLException e = assertThrows(SQLException.class, ps::clearBatch);
      assertTrue(e.getMessage().contains("clearBatch"), e.getMessage());
      assertArrayEquals(new int[] { 1 }, ps.executeBatch());
      ps.clearBatch();
    }
    try (Connection c = StandIn.connect("streamingbatchinsert=true", "autocommit=false");
        PreparedStatement ps = c.prepareStatement("insert into ps_batch values (?, ?)"))
    {
      ps.setInt(1, 20);
      ps.setString(2, "b");
      ps.addBatch();
      assertArrayEquals(new int[] { 1 }, ps.executeBatch());
      ps.setString(2, "eu");
      // A plain executeUpdate may run between streaming batches.
      assertEquals(1, ps.executeUpdate());
      for (String name : new String[] { "ok", "toolong", "ok", "bad too long" })
      {
        ps.setString(2, name);
        ps.addBatch();
      }
      BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
      // Both too-long names fail on their own, and the valid rows between them still count.
      assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1, Statement.EXECUTE_FAILED }, e.getUpdateCounts());
    }
    try (Connection c = StandIn.connect(); PreparedStatement ps = c.prepareStatement("insert into ps_batch values (?, ?)"))
    {
      ps.setInt(1, 8);
      ps.setString(2, "eight");
      ps.addBatch();
      // In default mode, clearBatch drops pending rows, so executeBatch returns an empty array.
      ps.clearBatch();
      assertArrayEquals(new int[0], ps.executeBatch());
    }
  }
}
