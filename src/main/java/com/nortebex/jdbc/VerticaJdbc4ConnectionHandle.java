package com.nortebex.jdbc;

import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.jdbc4.S4ConnectionHandle;

import java.sql.SQLException;
import java.util.concurrent.Executor;

/**
 * The Vertica over-ride of S4ConnectionHandle adds setProperty and getProperty methods
 *
 * @invisible
 */
class VerticaJdbc4ConnectionHandle extends S4ConnectionHandle implements
        VerticaConnection
{
  /**
   * Timeout and schema are only stored on this handle and returned as set. They are never passed
   * to the wrapped connection, and abort returns without acting.
   */
  @Override
  public int getNetworkTimeout() throws SQLException
  {
    return m_networkTimeout;
  }
  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
  {
    m_networkTimeout = milliseconds;   
  }
  @Override
  public void abort(Executor e) throws SQLException
  {
    return;
  }
  int m_networkTimeout;
  String m_schema;
  @Override
  public String getSchema() throws SQLException
  {
    return m_schema;
  }
  @Override
  public void setSchema(String schema) throws SQLException
  {
    m_schema = schema;
  }
  private VerticaConnection m_conn;

  public VerticaJdbc4ConnectionHandle(SConnection c, SPooledConnection pc)
          throws SQLException
  {
    super(c, pc);
    // The wrapped connection must implement VerticaConnection, and the property and error calls go
    // straight to it.
    m_conn = (VerticaConnection) c;
  }

  @Override
  public void setProperty(String key, Object value) throws SQLException {
    m_conn.setProperty(key,value);
  }

  @Override
  public Object getProperty(String key)
          throws SQLException
  {
    return m_conn.getProperty(key);
  }

  @Override
  public VerticaDatabaseErrorInfo getLastDatabaseError()
  {
    return m_conn.getLastDatabaseError();
  }
}
