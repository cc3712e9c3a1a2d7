package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.SWarningListener;
import com.nortebex.jdbc.kv.VerticaJdbc4RoutableConnectionImpl;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs of the form
 * <code>jdbc:vertica://host[:port]/database[?key=value&amp;...]</code>
 * (default port 5433). Settings come from the URL and the Properties, the
 * Properties winning; names are case-insensitive. With
 * enableroutablequeries=true the connection is a VerticaRoutableConnection.
 */
public class Driver implements java.sql.Driver
{
  private static final String URL_PREFIX = "jdbc:vertica://";

  /**
   * Runs once when the class loads; a registration failure becomes ExceptionInInitializerError, so
   * the class cannot be initialized.
   */
  static
  {
    try
    {
      DriverManager.registerDriver(new Driver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      // Returning null instead of throwing lets DriverManager go on to other registered drivers.
      return null;
    }
    Map<String, String> settings = parseSettings(url, info);
    // Created before connecting so warnings posted during the handshake are still available when a
    // failure is turned into an SQLException.
    SWarningListener warnings = new SWarningListener();
    VConnection conn;
    try
    {
      ConnSettingRequestMap request = new ConnSettingRequestMap();
      for (Map.Entry<String, String> e : settings.entrySet())
      {
        request.setProperty(e.getKey(), new Variant(0, e.getValue()));
      }
      conn = VDriver.createEnvironment().createConnection();
      conn.setWarningListener(warnings);
      conn.connect(request);
    }
    catch (Exception e)
    {
      throw ExceptionConverter.getInstance().toSQLException(e, warnings);
    }
    // parseBoolean is true only for the text true in any case; a missing setting gives null and so
    // a plain connection.
    if (Boolean.parseBoolean(settings.get("enableroutablequeries")))
    {
      return new VerticaJdbc4RoutableConnectionImpl(conn, url);
    }
    return new VerticaJdbc42ConnectionImpl(conn, settings.get("host"));
  }

  /**
   * The settings of a URL and its Properties, under lower-case names; always
   * holds host, port and database.
   */
  private static Map<String, String> parseSettings(String url, Properties info)
  {
    Map<String, String> settings = new HashMap<String, String>();
    String rest = url.substring(URL_PREFIX.length());
    int query = rest.indexOf('?');
    if (query >= 0)
    {
      for (String pair : rest.substring(query + 1).split("&"))
      {
        if (!pair.isEmpty())
        {
          int eq = pair.indexOf('=');
          String key = eq < 0 ? pair : pair.substring(0, eq);
          String value = eq < 0 ? "" : pair.substring(eq + 1);
          // Keys are lower-cased after decoding, values keep their case; a repeated key keeps its
          // last value.
          settings.put(decode(key).toLowerCase(Locale.ROOT), decode(value));
        }
      }
      rest = rest.substring(0, query);
    }
    int slash = rest.indexOf('/');
    String hostPort = slash < 0 ? rest : rest.substring(0, slash);
    // Written after the query pairs, so a database, host or port given as a query parameter is
    // overwritten by the URL's own part; with no slash the database is empty.
    settings.put("database", slash < 0 ? "" : decode(rest.substring(slash + 1)));
    // The last colon splits off the port, so db1:5434 gives host db1 and port 5434, while db1
    // alone gets the default port 5433.
    int colon = hostPort.lastIndexOf(':');
    settings.put("host", colon < 0 ? hostPort : hostPort.substring(0, colon));
    settings.put("port", colon < 0 ? "5433" : hostPort.substring(colon + 1));
    // Properties go in last and so override every value taken from the URL, host, port and
    // database included; keys and values are turned into text with String.valueOf.
    if (info != null)
    {
      for (Map.Entry<Object, Object> e : info.entrySet())
      {
        settings.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT),
          String.valueOf(e.getValue()));
      }
    }
    return settings;
  }

  private static String decode(String s)
  {
    // Turns + into a space and %XX escapes into UTF-8 characters; a malformed escape raises
    // IllegalArgumentException.
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException
  {
    return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
      throws SQLException
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    // Takes the text before the first dot of the driver version string, so a version a.b.c gives
    // a; a non-numeric part throws NumberFormatException.
    return Integer.parseInt(VDriver.DRIVER_VERSION.split("\\.")[0]);
  }

  @Override
  public int getMinorVersion()
  {
    return Integer.parseInt(VDriver.DRIVER_VERSION.split("\\.")[1]);
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }
}
