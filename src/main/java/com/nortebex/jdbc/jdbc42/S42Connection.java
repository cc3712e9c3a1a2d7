/*
 * Makes the JDBC 4.2 connection layer, which passes construction to the 4.1 connection and refuses
 * to read or change the current schema.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.jdbc41.S41Connection;

import java.sql.SQLException;

/**
 * The JDBC 4.2 connection.
 */
public abstract class S42Connection extends S41Connection
{
  protected S42Connection(IConnection connection, String host)
      throws SQLException
  {
    super(connection, host);
  }

  @Override
  public String getSchema() throws SQLException
  {
    // Both schema methods always throw the converter's not-supported exception and never reach the
    // server, so no schema state is kept.
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setSchema(String schema) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }
}
