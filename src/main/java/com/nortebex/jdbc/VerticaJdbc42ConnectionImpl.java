package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.jdbc42.S42Connection;
import com.nortebex.support.LogUtilities;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLPermission;
import java.util.concurrent.Executor;

/**
 * <p>
 * This is a subclass of the JDBC 4.2 version of the wrapper client side
 * connection class. It contains additional JDBC 4.2 functions that were
 * added to the java.sql.Connection object. The JDBC 4.2 connection contains
 * all features of the JDBC 4.1 connection along with the new features added
 * in JDBC 4.2.
 * </p>
 */
public class VerticaJdbc42ConnectionImpl extends S42Connection implements VerticaConnection {

  /**
   * A member reference to our loggable connection
   */
  protected VConnection m_vconn;

  /** NetworkTimeout permission when setting a SocketTimeout */
  private static final SQLPermission SQL_PERMISSION_NETWORK_TIMEOUT =
      new SQLPermission("setNetworkTimeout");

  /**
   * <p>Create a new VerticaJdbc42ConnectionImpl object.</p>
   *
   * @param connection the connection context of this socket
   * @param host the host name
   * @throws SQLException if there is an error in setting up the connection
   */
  protected VerticaJdbc42ConnectionImpl(IConnection connection, String host)
    throws SQLException {
    super(connection, host);
    LogUtilities.logFunctionEntrance(connection.getConnectionLog(),
      connection, host);
    // A connection that is not a VConnection fails here with ClassCastException after super has
    // run.
    m_vconn = (VConnection) connection;
  }

  /**
   * @see VerticaConnection#getProperty
   */
  @Override
  public Object getProperty(String key) throws SQLException {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog(), key);
    // Delegates to the shared implementation with this connection's VConnection.
    return VerticaConnectionSharedImpl.getInstance().getProperty(m_vconn, key);
  }

  /**
   * @see VerticaConnection#setProperty
   */
  @Override
  public void setProperty(String key, Object value) throws SQLException {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog(), key);
    VerticaConnectionSharedImpl.getInstance().setProperty(m_vconn, key, value);
  }

  /**
   * @see VerticaConnection#getLastDatabaseError
   */
  @Override
  public VerticaDatabaseErrorInfo getLastDatabaseError() {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog());
    return VerticaConnectionSharedImpl.getInstance().getLastDatabaseError(m_vconn);
  }

  /**
   * @see java.sql.Connection#commit() commit
   */
  @Override
  public void commit() throws SQLException {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog());
    // The lock is released in finally, so a failing commit or rollback does not leave the
    // connection locked.
    m_vconn.lock();
    try {
      super.commit();
    } finally {
      m_vconn.unlock();
    }
  }

  /**
   * @see java.sql.Connection#rollback() rollback
   */
  @Override
  public void rollback() throws SQLException {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog());
    m_vconn.lock();
    try {
      super.rollback();
    } finally {
      m_vconn.unlock();
    }
  }

  /**
   * @see java.sql.Connection#setNetworkTimeout setNetworkTimeout
   */
  @Override
  public void setNetworkTimeout(Executor e, int ms) throws SQLException {
    // The permission is checked only under an installed SecurityManager and before any change is
    // made. The Executor is ignored.
    SecurityManager s = System.getSecurityManager();
    if (s != null) {
      s.checkPermission(SQL_PERMISSION_NETWORK_TIMEOUT);
    }
    try {
      m_vconn.setNetworkTimeout(ms);
    } catch (IOException ex) {
      // The IOException is converted to SQLException, with the connection's warning listener
      // passed to the converter.
      throw ExceptionConverter.getInstance().toSQLException(ex, m_vconn.getWarningListener());
    }
  }

  /**
   * @see java.sql.Connection#getNetworkTimeout getNetworkTimeout
   */
  @Override
  public int getNetworkTimeout() {
    return m_vconn.getNetworkTimeout();
  }
}
