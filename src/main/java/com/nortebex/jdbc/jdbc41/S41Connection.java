/*
 * Makes the JDBC 4.1 connection, which adds abort on top of the JDBC 4.0 connection and sends
 * everything else to it.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.jdbc4.S4Connection;

import java.sql.SQLException;
import java.util.concurrent.Executor;

/**
 * The JDBC 4.1 connection: the JDBC 4.0 connection plus abort.
 */
public abstract class S41Connection extends S4Connection
{
  protected S41Connection(IConnection connection, String host)
      throws SQLException
  {
    super(connection, host);
  }

  @Override
  public void abort(Executor executor) throws SQLException
  {
    // abort just calls close() on the calling thread, so it returns only after close() has
    // finished.
    close();
  }
}
