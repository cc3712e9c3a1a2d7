package com.nortebex.jdbc;

import standin.VerticaStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The stand-in Vertica server (stubs/) shared by the tests of one JVM, started on a free port on first use.
 */
public final class StandIn
{
  /**
   * Guarded by the class lock in url(); started once and never stopped here, so it lives until the
   * JVM exits.
   */
  private static VerticaStandIn s_server;

  private StandIn()
  {
  }

  /** The URL of the shared stand-in, database test. */
  public static synchronized String url() throws Exception
  {
    if (s_server == null)
    {
      // Port 0 lets the OS pick a free port, which port(0) reads back for each URL.
      s_server = VerticaStandIn.start("--port", "0");
    }
    return "jdbc:vertica://localhost:" + s_server.port(0) + "/test";
  }

  /** A connection as user dbadmin with the given "key=value" properties. */
  public static Connection connect(String... settings) throws Exception
  {
    return connectTo(url(), settings);
  }

  /** A connection to another stand-in's URL, as {@link #connect}. */
  public static Connection connectTo(String url, String... settings) throws SQLException
  {
    Properties props = new Properties();
    props.setProperty("user", "dbadmin");
    props.setProperty("password", "vertica");
    for (String setting : settings)
    {
      // Each setting must contain '='; the name ends at the first one, so a value may itself
      // contain '='.
      int eq = setting.indexOf('=');
      props.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
    }
    return DriverManager.getConnection(url, props);
  }

  /** The last column of the first row the query returns. */
  public static String value(Connection c, String sql) throws SQLException
  {
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      rs.next();
      // The last column, so a query may put helper columns before the value it returns.
      return rs.getString(rs.getMetaData().getColumnCount());
    }
  }
}
