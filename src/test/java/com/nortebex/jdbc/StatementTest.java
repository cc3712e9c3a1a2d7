package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** SQL run with Statement: counts, queries, several statements, errors, notices, maxRows, chunked reads. */
class StatementTest
{
  @Test
  void runSql() throws Exception
  {
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      // Dropping first lets the create succeed when a previous test left the table.
      st.execute("drop table if exists stmt_t");
      // DDL reports an update count of 0.
      assertEquals(0, st.executeUpdate("create table stmt_t (id int, name varchar(20))"));
      assertEquals(3, st.executeUpdate("insert into stmt_t values (1, 'a'), (2, 'b'), (3, 'c')"));
      assertEquals(2, st.executeUpdate("update stmt_t set name = 'x' where id > 1"));
      try (ResultSet rs = st.executeQuery("select id, name from stmt_t order by id"))
      {
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("a", rs.getString("name"));
        assertTrue(rs.next());
        assertEquals("x", rs.getString(2));
        assertTrue(rs.next());
        assertFalse(rs.next());
      }

      // execute returns false because the first result is the delete's count; the two selects
      // follow through getMoreResults.
      assertFalse(st.execute("delete from stmt_t where id = 1; select count(*) from stmt_t; select 'done'"));
      assertEquals(1, st.getUpdateCount());
      assertTrue(st.getMoreResults());
      try (ResultSet rs = st.getResultSet())
      {
        assertTrue(rs.next());
        assertEquals(2L, rs.getLong(1));
      }
      assertTrue(st.getMoreResults());
      assertTrue(st.getResultSet().next());
      assertEquals("done", st.getResultSet().getString(1));
      // After the last result getMoreResults is false and the update count is -1, the JDBC
      // end-of-results marker.
      assertFalse(st.getMoreResults());
      assertEquals(-1, st.getUpdateCount());

      st.addBatch("insert into stmt_t values (4, 'd')");
      st.addBatch("update stmt_t set name = 'y'");
      // One count per statement in batch order: the insert adds id 4, then the update touches all
      // three rows, ids 2, 3 and 4.
      assertArrayEquals(new int[] { 1, 3 }, st.executeBatch());

      // maxRows caps the ten-row series at two rows.
      st.setMaxRows(2);
      try (ResultSet rs = st.executeQuery("select * from generate_series(1, 10)"))
      {
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertFalse(rs.next());
      }
    }
  }

  @Test
  void serverErrorAndNotice() throws Exception
  {
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from stmt_missing"));
      assertEquals("42P01", e.getSQLState());
      assertEquals(4566, e.getErrorCode());
      assertTrue(e.getMessage().contains("stmt_missing"), e.getMessage());
      // An error in the middle statement is thrown with that statement's SQL state.
      e = assertThrows(SQLException.class, () -> st.execute("select 1; select nocolumn from pg_class; select 3"));
      assertEquals("42703", e.getSQLState());
      assertEquals(2624, e.getErrorCode());
      st.addBatch("select 1");
      st.addBatch("insert into stmt_missing values (1)");
      st.addBatch("select 3");
      // The batch stops at the failing insert: only the first select has an entry, SUCCESS_NO_INFO
      // because it returns rows, and the third never runs.
      BatchUpdateException b = assertThrows(BatchUpdateException.class, st::executeBatch);
      assertArrayEquals(new int[] { Statement.SUCCESS_NO_INFO }, b.getUpdateCounts());
      assertEquals(4566, b.getErrorCode());

      // Dropping a missing table with if exists gives a notice, reported as a warning.
      st.execute("drop table if exists stmt_never_made");
      SQLWarning w = st.getWarnings();
      assertNotNull(w);
      assertTrue(w.getMessage().contains("stmt_never_made"), w.getMessage());
      // The connection is still usable after these errors.
      assertEquals("7", StandIn.value(c, "select 7"));
    }
  }

  @Test
  void largeResultReadInChunks() throws Exception
  {
    // A 2000-byte buffer makes the 20000-row result, about 50 characters a row, arrive in chunks
    // rather than all at once.
    try (Connection c = StandIn.connect("resultbuffersize=2000"); Statement st = c.createStatement();
        Statement other = c.createStatement())
    {
      ResultSet rs = st.executeQuery("select g, repeat('x', 50) from generate_series(1, 20000) g");
      long sum = 0;
      for (int n = 1; n <= 10; n++)
      {
        assertTrue(rs.next());
        sum += rs.getLong(1);
      }
      // While a chunked result is still open, another statement on the same connection is refused.
      String busy = assertThrows(SQLException.class, () -> other.executeQuery("select 1")).getMessage();
      assertTrue(busy.contains("large result set"), busy);
      while (rs.next())
      {
        sum += rs.getLong(1);
      }
      // Sum of 1 to 20000: 20000 × 20001 / 2 = 200010000, which proves no row was lost between
      // chunks.
      assertEquals(20000L * 20001 / 2, sum);
      // Once the result is read to its end, the connection takes new queries.
      assertTrue(other.executeQuery("select 1").next());

      rs = st.executeQuery("select g from generate_series(1, 20000) g");
      assertTrue(rs.next());
      // Closing a partly read result also frees the connection.
      rs.close();
      assertEquals("42", StandIn.value(c, "select 42"));
    }
  }

  @Test
  void simpleQueriesOnlySkipsServerPrepare() throws Exception
  {
    try (Connection c = StandIn.connect())
    {
      // By default statements are prepared on the server, so a missing table fails at
      // prepareStatement.
      assertThrows(SQLException.class, () -> c.prepareStatement("select * from stmt_missing"));
    }
    try (Connection c = StandIn.connect("simplequeriesonly=true");
        PreparedStatement bad = c.prepareStatement("select * from stmt_missing");
        PreparedStatement ps = c.prepareStatement("select 5"))
    {
      // With simplequeriesonly the same error is deferred to execution.
      assertEquals("42P01", assertThrows(SQLException.class, bad::executeQuery).getSQLState());
      // The parameter count comes without a server prepare: 0 for SQL with no markers.
      assertEquals(0, ps.getParameterMetaData().getParameterCount());
      try (ResultSet rs = ps.executeQuery())
      {
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
      }
    }
  }
}
