package com.nortebex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection to a Vertica database, with access to the Vertica session
 * properties and to the last error the server reported.
 */
public interface VerticaConnection extends Connection
{
  /**
   * Returns the value of a Vertica connection property.
   *
   * @param key the property name (case-insensitive)
   * @return the value, or null for an unknown name
   * @throws SQLException if the value cannot be read
   */
  Object getProperty(String key) throws SQLException;

  /**
   * Sets a Vertica connection property on the open connection.
   *
   * @param key the property name (case-insensitive)
   * @param value the new value
   * @throws SQLException if the name is unknown or not settable, or the value
   * is illegal (the message lists the legal values)
   */
  void setProperty(String key, Object value) throws SQLException;

  /**
   * @return the last error the server reported on this connection, or null
   */
  VerticaDatabaseErrorInfo getLastDatabaseError();
}
