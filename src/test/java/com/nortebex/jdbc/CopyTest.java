package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** COPY ... FROM LOCAL of client files, with rejected rows written on the client. */
class CopyTest
{
  @TempDir
  Path m_dir;

  /**
   * Renders rows as "<i><s>" joined by single spaces. An empty table gives "".
   */
  private String rows(Statement st) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    try (ResultSet rs = st.executeQuery("select i, s from copytest order by i"))
    {
      while (rs.next())
      {
        sb.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
      }
    }
    return sb.toString().trim();
  }

  @Test
  void copyLocalGlobLoadsRowsAndWritesRejects() throws Exception
  {
    Files.writeString(m_dir.resolve("copytest_a.txt"), "1|one\n2|two\n");
    Files.writeString(m_dir.resolve("copytest_b.txt"), "3|three\nx|bad\n");
    // This file doesn't match the copytest_* pattern, so its row 4 must not load.
    Files.writeString(m_dir.resolve("other.txt"), "4|four\n");
    Path rejected = m_dir.resolve("rejected.txt");
    Path exceptions = m_dir.resolve("exceptions.txt");
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      st.execute("drop table if exists copytest; create table copytest (i int, s varchar(10))");
      // The glob is expanded on the client. The count of 3 leaves out the unparsable "x" row.
      int loaded = st.executeUpdate("copy copytest from local '" + m_dir.resolve("copytest_*.txt")
        + "' delimiter '|' rejected data '" + rejected + "' exceptions '" + exceptions + "'");
      assertEquals(3, loaded);
      assertEquals("1one 2two 3three", rows(st));
      // The rejected-data file holds the input line exactly as read, trailing newline included.
      assertEquals("x|bad\n", Files.readString(rejected));
      String reason = Files.readString(exceptions);
      assertTrue(reason.contains("rejected") && reason.contains("\"x\""), reason);
    }
  }

  @Test
  void copyLocalRefusals() throws Exception
  {
    Files.writeString(m_dir.resolve("copytest_a.txt"), "1|one\n");
    String copy = "copy copytest from local '" + m_dir.resolve("copytest_a.txt") + "'";
    try (Connection c = StandIn.connect("disablecopylocal=true"); Statement st = c.createStatement())
    {
      st.execute("drop table if exists copytest; create table copytest (i int, s varchar(10))");
      assertEquals("COPY LOCAL from files is disabled on this connection (DisableCopyLocal).",
        assertThrows(SQLException.class, () -> st.executeUpdate(copy)).getMessage());
      assertEquals("", rows(st));

      ((VerticaConnection) c).setProperty("disablecopylocal", "false");
      assertEquals(1, st.executeUpdate(copy));
      SQLException missing = assertThrows(SQLException.class,
        () -> st.executeUpdate("copy copytest from local '" + m_dir.resolve("none.txt") + "'"));
      assertTrue(missing.getMessage().contains("does not exist"), missing.getMessage());
      assertEquals("1one", rows(st));
    }
  }
}
