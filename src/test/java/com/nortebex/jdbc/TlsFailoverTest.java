package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.VerticaStandIn;

/** TLS by tlsmode, backup nodes and load balancing; then the refusals and the login timeout. */
class TlsFailoverTest
{
  private static final String PW = "changeit";
  @TempDir
  static Path s_dir;
  private static String s_trust;
  private static VerticaStandIn s_tls;
  private static VerticaStandIn s_nodes;

  @BeforeAll
  static void start() throws Exception
  {
    // Key store, certificate and trust store are made in the temporary directory each run; the
    // certificate is valid for 2 days.
    String ks = s_dir.resolve("server.p12").toString();
    String crt = s_dir.resolve("server.crt").toString();
    s_trust = s_dir.resolve("trust.p12").toString();
    // CN and SAN name only localhost, so verify-full passes for localhost but not for 127.0.0.1.
    keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
      "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks, "-storepass", PW);
    keytool("-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", PW, "-file", crt);
    keytool("-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-storetype", "PKCS12", "-keystore",
      s_trust, "-storepass", PW);
    s_tls = VerticaStandIn.start("--port", "0", "--keystore", ks, "--keystore-password", PW);
    // This server has no key store, so it offers no TLS; the refusals rely on that.
    s_nodes = VerticaStandIn.start("--port", "0", "--nodes", "2", "--load-balance");
  }

  @AfterAll
  static void stop()
  {
    s_tls.stop();
    s_nodes.stop();
  }

  private static void keytool(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    // keytool from the running JDK, so the test does not depend on PATH.
    cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, cmd, 1, args.length);
    // stderr is merged and read fully before waitFor, so a full pipe cannot stall keytool; the
    // output becomes the failure message.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  private static Connection connect(String host, int port, String... props) throws SQLException
  {
    return StandIn.connectTo("jdbc:vertica://" + host + ":" + port + "/test", props);
  }

  // Runs a query, then counts the sessions on the node (all, and those over TLS)
  private static int[] use(Connection c, VerticaStandIn server, int node) throws SQLException
  {
    assertEquals("1", StandIn.value(c, "SELECT 1"));
    return new int[] { server.sessions(node, false), server.sessions(node, true) };
  }

  // Waits until the sessions of connections closed before have ended on the stand-in
  private static void idle(VerticaStandIn server, int node) throws InterruptedException
  {
    // Waits at most 100 × 50 ms = 5 s and returns quietly if sessions remain.
    for (int i = 0; i < 100 && server.sessions(node, false) > 0; i++)
    {
      Thread.sleep(50);
    }
  }

  @Test
  void tlsModes() throws Exception
  {
    int port = s_tls.port(0);
    String trust = "truststorepath=" + s_trust;
    String[][] cases = {
      { "127.0.0.1", "tlsmode=require" },
      { "localhost", "tlsmode=verify-full", trust, "truststorepassword=" + PW },
      { "127.0.0.1", "tlsmode=verify-ca", trust, "truststorepassword=" + PW },
      { "127.0.0.1", "tlsmode=prefer" },
      { "127.0.0.1", "tlsmode=disable" } };
    for (String[] k : cases)
    {
      // Waiting first makes the counts below see only this connection's session.
      idle(s_tls, 0);
      try (Connection c = connect(k[0], port, Arrays.copyOfRange(k, 1, k.length)))
      {
        // Every mode gives one session; all but disable also give a TLS session, because this
        // server offers TLS.
        assertArrayEquals(new int[] { 1, k[1].equals("tlsmode=disable") ? 0 : 1 }, use(c, s_tls, 0), k[1]);
      }
    }
  }

  @Test
  void backupNodeAndLoadBalance() throws Exception
  {
    int closed;
    // Binding and closing yields a port that nothing listens on.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      closed = s.getLocalPort();
    }
    idle(s_nodes, 1);
    // The primary port refuses, so the session must come from the backup node.
    try (Connection c = connect("127.0.0.1", closed, "backupservernode=127.0.0.1:" + s_nodes.port(1)))
    {
      assertEquals(1, use(c, s_nodes, 1)[0]);
    }
    // twoaddrs (the tests' hosts file) resolves to two addresses that have already failed: the next entry is tried
    idle(s_nodes, 1);
    try (Connection c = connect("127.0.0.2", closed, "backupservernode=127.0.0.3:" + closed + ",twoaddrs:" + closed
      + ",127.0.0.1:" + s_nodes.port(1)))
    {
      assertEquals(1, use(c, s_nodes, 1)[0]);
    }
    idle(s_nodes, 1);
    // Connecting to node 0 with load balancing must end in a session on node 1.
    try (Connection c = connect("127.0.0.1", s_nodes.port(0), "connectionloadbalance=true"))
    {
      assertEquals(1, use(c, s_nodes, 1)[0]);
    }
  }

  @Test
  void refusals() throws Exception
  {
    int port = s_tls.port(0);
    // The certificate names localhost only, so the host name check fails for 127.0.0.1.
    SQLException e = assertThrows(SQLException.class, () -> connect("127.0.0.1", port, "tlsmode=verify-full",
      "truststorepath=" + s_trust, "truststorepassword=" + PW));
    assertTrue(e.getMessage().contains("host name 127.0.0.1"), e.getMessage());
    // Without a trust store holding the self-signed certificate, no certification path can be
    // built.
    e = assertThrows(SQLException.class, () -> connect("localhost", port, "tlsmode=verify-ca"));
    assertTrue(e.getMessage().contains("certification path"), e.getMessage());
    e = assertThrows(SQLException.class, () -> connect("127.0.0.1", s_nodes.port(1), "tlsmode=require"));
    assertTrue(e.getMessage().contains("does not offer TLS"), e.getMessage());
    // This socket never accepts, so connections wait in its backlog of 2 and logins get no reply.
    try (ServerSocket hang = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
    {
      String backup = "backupservernode=127.0.0.1:" + s_nodes.port(1);
      idle(s_nodes, 1);
      long start = System.nanoTime();
      // logintimeout=1 must end the whole login well under 5 s.
      assertThrows(SQLException.class, () -> connect("127.0.0.1", hang.getLocalPort(), "logintimeout=1", backup));
      assertTrue(System.nanoTime() - start < 5_000_000_000L);
      // the timed-out login goes no further: no session on the backup node
      Thread.sleep(500);
      assertEquals(0, s_nodes.sessions(1, false));
      // loginnodetimeout gives up only on the silent node and moves on to the backup.
      try (Connection c = connect("127.0.0.1", hang.getLocalPort(), "loginnodetimeout=1", backup))
      {
        assertEquals(1, use(c, s_nodes, 1)[0]);
      }
      // the driver closed both sockets to the silent node (read times out if not)
      for (int i = 0; i < 2; i++)
      {
        // Two connects reached this socket; each must already be closed by the driver, so the read
        // ends before the 2 s timeout.
        try (Socket x = hang.accept())
        {
          x.setSoTimeout(2000);
          x.getInputStream().readAllBytes();
        }
      }
    }
  }
}
