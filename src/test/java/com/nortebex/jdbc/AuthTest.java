package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Auth;
import standin.VerticaStandIn;

/** OAuth login (given and refreshed tokens) and Kerberos login, against the stand-in and a KDC. */
class AuthTest
{
  @TempDir
  static Path s_dir;
  static SimpleKdcServer s_kdc;
  static VerticaStandIn s_server;
  static Auth s_auth;

  @BeforeAll
  static void start() throws Exception
  {
    // An in-process KDC on a free TCP port, with UDP off.
    s_kdc = new SimpleKdcServer();
    s_kdc.setWorkDir(s_dir.toFile());
    s_kdc.setKdcHost("localhost");
    s_kdc.setKdcRealm("EXAMPLE.COM");
    s_kdc.setAllowUdp(false);
    s_kdc.setKdcTcpPort(NetworkUtil.getServerPort());
    s_kdc.init();
    s_kdc.start();
    File client = s_dir.resolve("alice.keytab").toFile();
    File service = s_dir.resolve("vertica.keytab").toFile();
    // other/localhost gets no keytab for the server, so a login to service "other" must be
    // refused.
    s_kdc.createPrincipals("alice", "vertica/localhost", "other/localhost");
    s_kdc.exportPrincipal("alice", client);
    s_kdc.exportPrincipal("vertica/localhost", service);
    Path jaas = s_dir.resolve("jaas.conf");
    // The verticajdbc entry logs alice in from her keytab without prompting.
    Files.writeString(jaas, "verticajdbc {\n  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true"
      + " keyTab=\"" + client + "\" principal=\"alice@EXAMPLE.COM\" doNotPrompt=true;\n};\n");
    // JVM-wide settings, made before any connection so the driver picks up the test KDC and JAAS
    // file.
    System.setProperty("java.security.krb5.conf", s_dir.resolve("krb5.conf").toString());
    System.setProperty("java.security.auth.login.config", jaas.toString());
    s_server = VerticaStandIn.start("--port", "0", "--oauth-port", "0", "--user", "oauser::oauth",
      "--user", "alice::gss", "--keytab", service.toString(), "--service-principal", "vertica/localhost@EXAMPLE.COM",
      "--oauth-refresh-token", "r+t&1");
    s_auth = s_server.auth();
  }

  @AfterAll
  static void stop() throws Exception
  {
    if (s_server != null)
    {
      s_server.stop();
    }
    s_kdc.stop();
  }

  private static Connection connect(String user, String... settings) throws SQLException
  {
    Properties p = new Properties();
    p.setProperty("user", user);
    // Settings are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2)
    {
      p.setProperty(settings[i], settings[i + 1]);
    }
    return DriverManager.getConnection("jdbc:vertica://localhost:" + s_server.port(0) + "/db", p);
  }

  private static void works(Connection c) throws SQLException
  {
    // The connection is closed even when the assertion fails.
    try (c)
    {
      assertEquals("1", StandIn.value(c, "SELECT 1"));
    }
  }

  // a valid token logs in; an expired one is replaced from the token URL, or the discovery URL in JSON
  @Test
  void oauthLogin() throws SQLException
  {
    works(connect("oauser", "oauthaccesstoken", s_auth.accessToken(60)));
    // A negative lifetime gives a token that has already expired.
    String expired = s_auth.accessToken(-1);
    works(connect("oauser", "oauthaccesstoken", expired, "oauthrefreshtoken", s_auth.refreshToken(),
      "oauthtokenurl", s_auth.tokenUrl(), "oauthclientid", "jdbc", "oauthclientsecret", "secret"));
    // form characters in the refresh token and secret are encoded
    works(connect("oauser", "oauthaccesstoken", expired, "oauthrefreshtoken", "r+t&1",
      "oauthtokenurl", s_auth.tokenUrl(), "oauthclientid", "jdbc", "oauthclientsecret", "s&c=1"));
    works(connect("oauser", "oauthaccesstoken", expired, "oauthrefreshtoken", s_auth.refreshToken(),
      "oauthjsonconfig", "{\"OAuthDiscoveryUrl\": \"" + s_auth.discoveryUrl()
        + "\", \"OAuthClientId\": \"jdbc\", \"OAuthClientSecret\": \"secret\", \"OAuthScope\": \"db\"}"));
  }

  // a Kerberos user logs in with a ticket from the KDC under the default JAAS entry
  @Test
  void kerberosLogin() throws SQLException
  {
    // The password is empty; the login relies on the Kerberos ticket.
    works(connect("alice", "password", ""));
  }

  @Test
  void refusedLogins()
  {
    // An expired token with no refresh settings is refused with SQLSTATE 28000.
    SQLException e = assertThrows(SQLException.class,
      () -> connect("oauser", "oauthaccesstoken", s_auth.accessToken(-1)));
    assertEquals("28000", e.getSQLState());
    e = assertThrows(SQLException.class, () -> connect("oauser", "oauthaccesstoken", "stale",
      "oauthrefreshtoken", "unknown", "oauthtokenurl", s_auth.tokenUrl(), "oauthclientid", "jdbc",
      "oauthclientsecret", "secret"));
    assertTrue(e.getMessage().contains("Error when trying to refresh token")
      && e.getMessage().contains("invalid_grant"), e.getMessage());
    // A ticket for other/localhost cannot be accepted with the server's vertica/localhost key.
    e = assertThrows(SQLException.class, () -> connect("alice", "password", "", "kerberosservicename", "other"));
    assertEquals("28000", e.getSQLState(), e.getMessage());
  }
}
