/*
 * Static factory that builds the Vertica statement, prepared statement and connection handle
 * objects, passing its arguments straight to their constructors and returning them as the S4 types
 * the wrapper layer works with.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc4.S4ConnectionHandle;
import com.nortebex.jdbc.jdbc4.S4PreparedStatement;
import com.nortebex.jdbc.jdbc4.S4Statement;

import java.sql.SQLException;

/**
 * Creates the Vertica statement and connection handle classes for the
 * wrapper layer.
 */
public final class JDBCObjectFactory
{
  /**
   * Private so the class is used only through its static methods.
   */
  private JDBCObjectFactory()
  {
  }

  public static S4Statement createStatement(IStatement statement,
      S4Connection connection, int maxRows) throws SQLException
  {
    return new VerticaJdbc4StatementImpl(statement, connection, maxRows);
  }

  public static S4PreparedStatement createPreparedStatement(String sql,
      IStatement statement, S4Connection connection, int maxRows)
      throws SQLException
  {
    return new VerticaJdbc4PreparedStatementImpl(sql, statement, connection,
      maxRows);
  }

  public static S4ConnectionHandle createConnectionHandle(SConnection connection,
      SPooledConnection pooledConnection) throws SQLException
  {
    return new VerticaJdbc4ConnectionHandle(connection, pooledConnection);
  }
}
