package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import standin.VerticaStandIn;

/** Several active result sets on one connection. */
class MarsTest
{
  @Test
  void twoResultSetsReadAlternately() throws Exception
  {
    try (Connection c = StandIn.connect("mars=true"); Statement a = c.createStatement();
      Statement b = c.createStatement(); Statement other = c.createStatement())
    {
      assertEquals(true, ((VerticaConnection) c).getProperty("mars"));
      // A fetch size of 2 makes ra fetch in pieces, so its fetches interleave with rb's on the one
      // connection.
      a.setFetchSize(2);
      ResultSet ra = a.executeQuery("select i, 'a' || i from generate_series(1, 7) i");
      ResultSet rb = b.executeQuery("select i * 10 from generate_series(1, 9) i");
      for (int i = 1; i <= 7; i++)
      {
        assertTrue(ra.next());
        assertEquals(i, ra.getInt(1));
        assertEquals("a" + i, ra.getString(2));
        assertTrue(rb.next());
        assertEquals(i * 10, rb.getInt(1));
      }
      // ra has 7 rows and rb has 9, so rb still holds 8 and 9 here.
      assertFalse(ra.next());
      assertTrue(rb.next());
      assertEquals(80, rb.getInt(1));
      // rb is closed with row 9 still unread.
      rb.close();

      ra = a.executeQuery("select i from generate_series(1, 6) i");
      rb = b.executeQuery("select i from generate_series(11, 14) i");
      assertTrue(ra.next());
      assertTrue(rb.next());
      // ra is closed with five rows unread, and a third statement then runs. rb must still resume
      // at 12.
      ra.close();
      try (ResultSet rc = other.executeQuery("select 42"))
      {
        assertTrue(rc.next());
        assertEquals(42, rc.getInt(1));
      }
      for (int i = 12; i <= 14; i++)
      {
        assertTrue(rb.next());
        assertEquals(i, rb.getInt(1));
      }
      assertFalse(rb.next());
    }
  }

  @Test
  void resultSetFetchSizeChangesThePieces() throws Exception
  {
    try (Connection c = StandIn.connect("mars=true"); Statement a = c.createStatement();
      Statement b = c.createStatement())
    {
      ResultSet ra = a.executeQuery("select x from generate_series(1, 2500) x");
      ResultSet rb = b.executeQuery("select x from generate_series(1, 900) x");
      // Fetch sizes are changed after execution and still hold mid-read, as checked at row 100.
      ra.setFetchSize(7);
      rb.setFetchSize(50);
      assertThrows(SQLException.class, () -> ra.setFetchSize(-1));
      int na = 0;
      int nb = 0;
      // The non-short-circuit `|` advances both result sets on every pass, even after one is
      // exhausted.
      while (ra.next() | rb.next())
      {
        // isAfterLast keeps the counts to rows really read.
        na += ra.isAfterLast() ? 0 : 1;
        nb += rb.isAfterLast() ? 0 : 1;
        if (na == 100)
        {
          assertEquals(7, ra.getFetchSize());
          assertEquals(50, rb.getFetchSize());
        }
      }
      assertEquals(2500, na);
      assertEquals(900, nb);
    }
  }

  @Test
  void serverWithoutMarsLeavesItOff() throws Exception
  {
    // A server speaking protocol 3.5 has no MARS. The URL setting quietly falls back to false,
    // while an explicit setProperty throws.
    VerticaStandIn old = VerticaStandIn.start("--port", "0", "--protocol", "3.5");
    try (Connection c = StandIn.connectTo("jdbc:vertica://localhost:" + old.port(0) + "/test", "mars=true");
      Statement st = c.createStatement())
    {
      VerticaConnection vc = (VerticaConnection) c;
      assertEquals(false, vc.getProperty("mars"));
      SQLException e = assertThrows(SQLException.class, () -> vc.setProperty("mars", "true"));
      assertEquals("Server does not support multiple active result sets", e.getMessage());
      try (ResultSet rs = st.executeQuery("select i from generate_series(1, 3) i"))
      {
        // Sequential reading still works without MARS.
        assertTrue(rs.next() && rs.next() && rs.next() && rs.getInt(1) == 3);
      }
    }
    finally
    {
      old.stop();
    }
  }
}
