package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Vertica session properties at run time and the last server error. */
class PropertyTest
{
  @Test
  void settablePropertiesTakeEffect() throws Exception
  {
    try (VerticaConnection c = (VerticaConnection) StandIn.connect(); Statement st = c.createStatement())
    {
      // Dropping with cascade first lets the create succeed even if the shared server still holds
      // the schema.
      st.execute("drop schema if exists propertytest_s cascade; create schema propertytest_s");
      // Property names are case-insensitive: this is set as SearchPath and read back as
      // searchpath.
      c.setProperty("SearchPath", "propertytest_s, public");
      assertEquals("propertytest_s, public", c.getProperty("searchpath"));
      // The unqualified create must land in the first schema of the search path, which the
      // qualified count below checks.
      st.execute("create table propertytest_t (i int)");
      assertEquals("0", StandIn.value(c, "select count(*) from propertytest_s.propertytest_t"));

      c.setProperty("locale", "en_GB");
      assertEquals("en_GB", c.getProperty("Locale"));

      // Spaces around the number are accepted, and the value reads back as a Long rather than a
      // String.
      c.setProperty("resultbuffersize", " 4096 ");
      assertEquals(4096L, c.getProperty("resultbuffersize"));

      // This boolean is false by default, and "TRUE" is accepted in any case.
      assertEquals(false, c.getProperty("directbatchinsert"));
      c.setProperty("directbatchinsert", "TRUE");
      assertEquals(true, c.getProperty("directbatchinsert"));

      // The log level is accepted in lower case and stored upper-cased.
      c.setProperty("loglevel", "warning");
      assertEquals("WARNING", c.getProperty("loglevel"));

      // An unknown name reads as null, although setting it throws.
      assertNull(c.getProperty("nosuchkey"));
    }
  }

  @Test
  void illegalSettingsAreRefused() throws Exception
  {
    try (VerticaConnection c = (VerticaConnection) StandIn.connect())
    {
      assertEquals("Unknown property: nosuchkey",
        assertThrows(SQLException.class, () -> c.setProperty("nosuchkey", "1")).getMessage());
      assertEquals("Invalid value loud for property LogLevel; valid values are [debug, error, info, off, trace, "
        + "warning].", assertThrows(SQLException.class, () -> c.setProperty("LogLevel", "loud")).getMessage());
      assertEquals("Invalid value big for property resultbuffersize.",
        assertThrows(SQLException.class, () -> c.setProperty("resultbuffersize", "big")).getMessage());
      assertEquals("Property host cannot be set on an open connection.",
        assertThrows(SQLException.class, () -> c.setProperty("host", "elsewhere")).getMessage());
      // Refused settings leave the earlier values unchanged.
      assertEquals("OFF", c.getProperty("loglevel"));
      assertEquals("localhost", c.getProperty("host"));
    }
  }

  @Test
  void lastDatabaseErrorAfterServerError() throws Exception
  {
    try (VerticaConnection c = (VerticaConnection) StandIn.connect(); Statement st = c.createStatement())
    {
      // A fresh connection has no recorded server error.
      assertNull(c.getLastDatabaseError());
      assertThrows(SQLException.class, () -> st.executeQuery("select * from propertytest_none"));
      VerticaDatabaseErrorInfo info = c.getLastDatabaseError();
      assertEquals("42P01", info.getSQLState());
      assertEquals(4566, info.getErrorCode());
      assertEquals("ERROR", info.getErrorLevel());
      // Everything from " at " on is cut away, so only the relation text is compared.
      assertEquals("relation \"propertytest_none\" does not exist", info.getMessage().replaceAll(" at .*", ""));
    }
  }
}
