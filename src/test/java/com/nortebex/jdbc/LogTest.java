package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connection log file at the chosen level and namespace. */
class LogTest
{
  @TempDir
  Path m_dir;

  /** Connects with the given level and namespace, runs a query and returns the text of the log files written. */
  private String log(String level, String namespace) throws Exception
  {
    // Each call gets its own subdirectory, so files from different levels never mix.
    Path dir = Files.createTempDirectory(m_dir, level);
    try (Connection c = StandIn.connect("loglevel=" + level, "logpath=" + dir, "lognamespace=" + namespace);
      Statement st = c.createStatement())
    {
      // This query produces the "Successfully read 1 rows" log line.
      st.executeQuery("select 1").close();
    }
    try (Stream<Path> files = Files.list(dir))
    {
      List<Path> logs = files.collect(Collectors.toList());
      StringBuilder text = new StringBuilder();
      for (Path f : logs)
      {
        // Every file in the directory must be named vjdbc-*.log.
        assertTrue(f.getFileName().toString().matches("vjdbc-.*\\.log"), f.toString());
        text.append(Files.readString(f));
      }
      return text.toString();
    }
  }

  @Test
  void debugLogIsWritten() throws Exception
  {
    String text = log("DEBUG", "com.nortebex");
    // At least one line has two space-free leading fields, then the level DEBUG.
    assertTrue(text.lines().anyMatch(l -> l.matches("\\S+ \\S+ DEBUG .*")), text);
    assertTrue(text.contains("INFO main Connection is ready"), text);
    assertTrue(text.contains("Successfully read 1 rows"), text);
  }

  @Test
  void levelAndNamespaceLimitTheLog() throws Exception
  {
    // OFF writes no log text at all.
    assertEquals("", log("OFF", "com.nortebex"));
    // The namespace limits output to that subtree. "Connection is ready" comes from outside it, so
    // it must be absent.
    String text = log("INFO", "com.nortebex.dataengine");
    assertTrue(text.contains("Successfully read 1 rows"), text);
    assertFalse(text.contains("Connection is ready"), text);
    assertFalse(text.contains(" DEBUG "), text);
  }
}
