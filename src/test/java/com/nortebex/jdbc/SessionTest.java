package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Cancel, network timeout, isValid and the client label. */
class SessionTest
{
  /**
   * Returns the first column of the first row; fails the test if the query returns no row.
   */
  private static String one(Statement st, String sql) throws SQLException
  {
    try (ResultSet rs = st.executeQuery(sql))
    {
      assertTrue(rs.next());
      return rs.getString(1);
    }
  }

  @Test
  void cancelFromAnotherThread() throws Exception
  {
    ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      // The cancel repeats every 300 ms, so a cancel sent before the query reaches the server is
      // not the only try.
      timer.scheduleWithFixedDelay(() -> {
        try
        {
          st.cancel();
        }
        catch (SQLException e)
        {
          throw new IllegalStateException(e);
        }
      }, 300, 300, TimeUnit.MILLISECONDS);
      long start = System.nanoTime();
      // The sleep asks for 20 s; ending within 10 s shows the cancel ended it.
      SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select pg_sleep(20)"));
      // The timer stops before the next query so no later cancel can hit it.
      timer.shutdown();
      assertTrue(timer.awaitTermination(5, TimeUnit.SECONDS));
      assertEquals("57014", e.getSQLState());
      assertEquals(3008, e.getErrorCode());
      assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
      // After a cancel the connection stays usable.
      assertTrue(c.isValid(5));
      assertEquals("2", one(st, "select 1 + 1"));
    }
    finally
    {
      // Stops the timer even when an assertion fails before the shutdown above.
      timer.shutdownNow();
    }
  }

  @Test
  void networkTimeoutEndsTheConnection() throws Exception
  {
    // networktimeout is given in milliseconds and read back by getNetworkTimeout.
    try (Connection c = StandIn.connect("networktimeout=7000"); Statement st = c.createStatement())
    {
      assertEquals(7000, c.getNetworkTimeout());
      // 300 ms is long enough for select 1 but shorter than the 3 s sleep below.
      c.setNetworkTimeout(Runnable::run, 300);
      assertEquals("1", one(st, "select 1"));
      assertThrows(SQLException.class, () -> st.executeQuery("select pg_sleep(3)"));
      // The timeout ends the whole connection, not just the statement.
      assertFalse(c.isValid(1));
      // A negative isValid timeout is refused rather than treated as no limit.
      assertThrows(SQLException.class, () -> c.isValid(-1));
    }
  }

  @Test
  void applicationNameIsTheSessionLabel() throws Exception
  {
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      // Before any setClientInfo, the label equals the sessionlabel property.
      assertEquals(((VerticaConnection) c).getProperty("sessionlabel"), one(st, "select get_client_label()"));
      // A value containing an apostrophe must come back unchanged.
      c.setClientInfo("ApplicationName", "session test's app");
      assertEquals("session test's app", one(st, "select get_client_label()"));
      // Client info names are matched without regard to case.
      assertEquals("session test's app", c.getClientInfo("APPLICATIONNAME"));
      // Null clears the label to an empty string.
      c.setClientInfo("APPLICATIONNAME", null);
      assertEquals("", one(st, "select get_client_label()"));
    }
  }
}
