package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VConnection;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.util.ProtocolUtils;
import standin.VerticaStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLWarning;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Connect and close through DriverManager; login, version and protocol negotiation, refused settings. */
class ConnectTest
{
  /**
   * Reads the protocol version the connection actually agreed on, not the one requested.
   */
  private static int protocol(Connection c)
  {
    return ((VConnection) ((SConnection) c).getDSIConnection()).getEffectiveProtocolVersion();
  }

  @Test
  void connectMd5AndClose() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("User", "dbadmin");
    p.setProperty("PASSWORD", "vertica");
    p.setProperty("SessionLabel", "connect test");
    // Settings come from both the URL query and the Properties. "User", "PASSWORD" and
    // "AutoCommit" are accepted whatever their letter case.
    Connection c = DriverManager.getConnection(StandIn.url() + "?AutoCommit=false&searchpath=pg_catalog", p);
    assertInstanceOf(VerticaConnection.class, c);
    assertEquals("24.01.0000", c.getMetaData().getDatabaseProductVersion());
    assertEquals("dbadmin", c.getMetaData().getUserName());
    assertEquals(ProtocolUtils.protocolStrToInt("3.5"), protocol(c));
    assertFalse(c.getAutoCommit());
    assertEquals("connect test", StandIn.value(c, "select get_client_label()"));
    assertEquals("pg_catalog", StandIn.value(c, "show search_path"));
    assertNull(c.getWarnings());
    c.close();
    // Once the connection is closed, new statements are refused.
    assertThrows(SQLException.class, c::createStatement);
  }

  @Test
  void cleartextAndSha512LoginAndNegotiatedVersions() throws Exception
  {
    VerticaStandIn server = VerticaStandIn.start("--port", "0", "--user", "plain:s3cret:password",
      "--user", "sha:s3cret:sha512", "--protocol", "3.8", "--server-version", "v12.0.4-2");
    String url = "jdbc:vertica://localhost:" + server.port(0) + "/test";
    try (Connection c = DriverManager.getConnection(url + "?user=plain&password=s3cret&protocol=3.12"))
    {
      // A second login to the sha512 account is made while the cleartext connection is still open.
      DriverManager.getConnection(url, "sha", "s3cret").close();
      // A server version of "v12.0.4-2" is reported as "12.00.0402": the minor, patch and build
      // numbers take two digits each.
      assertEquals("12.00.0402", c.getMetaData().getDatabaseProductVersion());
      assertEquals(12, c.getMetaData().getDatabaseMajorVersion());
      assertEquals(ProtocolUtils.protocolStrToInt("3.8"), protocol(c));
      assertEquals("1", StandIn.value(c, "select 1"));
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  void wrongPasswordRefusedAndIllegalValuesWarned() throws Exception
  {
    // A wrong password maps to the authorization exception subclass, SQLState 28000.
    SQLException e = assertThrows(SQLInvalidAuthorizationSpecException.class,
      () -> StandIn.connect("password=wrong"));
    assertEquals("28000", e.getSQLState());
    assertEquals(3781, e.getErrorCode());

    // Unparsable setting values don't fail the connect. Each becomes a chained warning, and the
    // default (read committed) applies.
    try (Connection c = StandIn.connect("logintimeout=soon", "transactionisolation=high"))
    {
      StringBuilder all = new StringBuilder();
      for (SQLWarning w = c.getWarnings(); w != null; w = w.getNextWarning())
      {
        all.append(w.getMessage()).append('\n');
      }
      assertTrue(all.toString().contains("logintimeout: soon"), all.toString());
      assertTrue(all.toString().contains("transactionisolation: high"), all.toString());
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
    }
  }
}
