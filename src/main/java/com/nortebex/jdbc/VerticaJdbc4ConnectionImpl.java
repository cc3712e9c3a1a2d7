package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.support.LogUtilities;

import java.sql.SQLException;
import java.util.concurrent.Executor;

/**
 * Vertica extension of the JDBC4 version of the wrapper client side connection
 * class. It contains the new JDBC4 functions that were added to the
 * java.sql.Connection object.
 */
public class VerticaJdbc4ConnectionImpl extends S4Connection implements VerticaConnection
{
  /**
   * In this class the network timeout and schema are plain fields. Setting them does not touch the
   * VConnection, and abort returns without acting.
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

  /**
   * A member reference to our loggable connection
   */
  protected VConnection m_vconn;

  /**
   * Create a new JDBC4 connection
   *
   * @param connection the connection context of this socket
   * @param host the host name
   * @throws SQLException if something went wrong during the set-up of this
   * connection
   */
  protected VerticaJdbc4ConnectionImpl(IConnection connection, String host)
      throws SQLException
  {
    super(connection, host);
    LogUtilities.logFunctionEntrance(connection.getConnectionLog(),
      connection, host);
    // A connection that is not a VConnection fails here with ClassCastException after super has
    // run.
    m_vconn = (VConnection) connection;
  }

  /**
   * @see VerticaConnection#getProperty(String)
   */
  @Override
  public Object getProperty(String key) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog(), key);
    // Delegates to the shared implementation with this connection's VConnection.
    return VerticaConnectionSharedImpl.getInstance().getProperty(m_vconn, key);
  }

  /**
   * @see VerticaConnection#setProperty(String, Object)
   */
  @Override
  public void setProperty(String key, Object value) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog(), key);
    VerticaConnectionSharedImpl.getInstance().setProperty(m_vconn, key, value);
  }

  /**
   * @see VerticaConnection#getLastDatabaseError
   */
  @Override
  public VerticaDatabaseErrorInfo getLastDatabaseError()
  {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog());
    return VerticaConnectionSharedImpl.getInstance().getLastDatabaseError(
      m_vconn);
  }

  /**
   * @see java.sql.Connection#commit()
   */
  @Override
  public void commit() throws SQLException {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog());
    // The VConnection lock covers the whole commit and is released in finally even when commit
    // throws.
    m_vconn.lock();
    try {
      super.commit();
    } finally {
      m_vconn.unlock();
    }
  }

  /**
   * @see java.sql.Connection#rollback()
   */
  @Override
  public void rollback() throws SQLException{
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog());
    m_vconn.lock();
    try {
      super.rollback();
    } finally {
      m_vconn.unlock();
    }
  }
}
