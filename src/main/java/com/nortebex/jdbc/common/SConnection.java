/*
 * Implements java.sql.Connection over a VConnection, turning DSI failures into SQLExceptions
 * through ExceptionConverter with the connection's warning listener. Many methods call checkIfOpen
 * first and then forward to the DSI connection, so a closed connection fails with SQLState 08003.
 * Besides the server state it keeps two local records: the client info values set through it, and
 * a list of live savepoint names that the savepoint methods and the inner TransactionListener both
 * update under the list's lock.
 */
package com.nortebex.jdbc.common;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.ITransactionStateListener;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ClientInfoException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The java.sql.Connection over a DSI connection: transactions, savepoints,
 * session characteristics, warnings, client info and closing. Statement
 * creation and the JDBC 4.1 methods come from the subclasses.
 */
public abstract class SConnection implements Connection
{
  /**
   * The constructor casts the given IConnection, so it must really be a VConnection.
   */
  protected final VConnection m_connection;

  // The client info properties set on this connection
  private final Properties m_clientInfo = new Properties();

  protected final DSILogger m_logger;

  protected final SWarningListener m_warningListener;

  /**
   * Volatile so a close on one thread is seen by isClosed on another.
   */
  private volatile boolean m_isClosed;

  // Names of the savepoints set and not yet released or rolled back, oldest first
  private final List<String> m_savepoints = new ArrayList<String>();

  /**
   * Numbers unnamed savepoints from 1 upward; it is only ever incremented.
   */
  private int m_savepointCounter;

  protected SConnection(IConnection connection) throws SQLException
  {
    m_connection = (VConnection) connection;
    m_logger = connection.getConnectionLog();
    // When the connection already carries an SWarningListener, as one set up by Driver.connect
    // does, it is reused so warnings from the connect step stay visible; any other listener is
    // replaced by a new one.
    IWarningListener listener = m_connection.getWarningListener();
    if (listener instanceof SWarningListener)
    {
      m_warningListener = (SWarningListener) listener;
    }
    else
    {
      m_warningListener = new SWarningListener();
      m_connection.setWarningListener(m_warningListener);
    }
    m_connection.setTransactionStateListener(new TransactionListener());
  }

  /**
   * @return the DSI connection this connection runs on
   */
  public IConnection getDSIConnection()
  {
    return m_connection;
  }

  /**
   * Goes through isClosed, which checks both the local flag and the DSI connection, so a
   * connection closed underneath also counts as closed.
   */
  protected void checkIfOpen() throws SQLException
  {
    if (isClosed())
    {
      throw new SQLNonTransientConnectionException("The connection is closed", "08003");
    }
  }

  protected SQLException convert(Exception e)
  {
    return ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
  }

  private void setDSIProperty(int id, long value) throws SQLException
  {
    checkIfOpen();
    try
    {
      m_connection.setProperty(id, new Variant(3, Long.valueOf(value)));
    }
    catch (Exception e)
    {
      throw convert(e);
    }
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, autoCommit);
    // Turning autocommit on while an explicit transaction is open commits that work first; the
    // getAutoCommit check skips the commit when autocommit was already on.
    if (autoCommit && !getAutoCommit() && m_connection.withinTransaction())
    {
      commit();
    }
    setDSIProperty(19, autoCommit ? 1L : 0L);
  }

  @Override
  public boolean getAutoCommit() throws SQLException
  {
    checkIfOpen();
    try
    {
      return m_connection.isAutoCommitEnabled();
    }
    catch (Exception e)
    {
      throw convert(e);
    }
  }

  @Override
  public void commit() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    checkIfOpen();
    try
    {
      m_connection.commit();
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    // Runs only after the server commit succeeds; a failed commit leaves the savepoint list as it
    // was.
    clearSavepoints(0);
  }

  @Override
  public void rollback() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    checkIfOpen();
    try
    {
      m_connection.rollback();
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    clearSavepoints(0);
  }

  @Override
  public Savepoint setSavepoint() throws SQLException
  {
    int id;
    synchronized (m_savepoints)
    {
      // The counter is bumped under the list's lock so concurrent calls get distinct ids; the
      // first unnamed savepoint is SAVEPOINT_1.
      id = ++m_savepointCounter;
    }
    return createSavepoint(id, null, "SAVEPOINT_" + id);
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException
  {
    if (name == null)
    {
      throw new SQLException("The savepoint name is null", "HY009");
    }
    // A named savepoint gets id 0 and sends its name to the server exactly as given, quotes and
    // case included.
    return createSavepoint(0, name, name);
  }

  private Savepoint createSavepoint(int id, String name, String sqlName)
      throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, sqlName);
    checkIfOpen();
    try
    {
      // The name is recorded only after the server accepted the savepoint, so a failed creation
      // leaves no entry behind.
      m_connection.createSavepoint(sqlName);
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    synchronized (m_savepoints)
    {
      m_savepoints.add(sqlName);
    }
    return new SSavepoint(id, name, sqlName);
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, savepoint);
    // Validation comes before any server call, so an unknown savepoint fails with SQLState 3B001
    // without touching the transaction.
    int index = checkSavepoint(savepoint);
    try
    {
      m_connection.rollback(((SSavepoint) savepoint).m_sqlName);
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    // Rolling back to a savepoint keeps it and drops only later ones: with A, B, C recorded,
    // rolling back to B leaves A, B.
    clearSavepoints(index + 1);
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, savepoint);
    int index = checkSavepoint(savepoint);
    try
    {
      m_connection.releaseSavepoint(((SSavepoint) savepoint).m_sqlName);
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    // Releasing drops the savepoint and every later one: with A, B, C recorded, releasing B leaves
    // A.
    clearSavepoints(index);
  }

  private int checkSavepoint(Savepoint savepoint) throws SQLException
  {
    checkIfOpen();
    // A Savepoint from another driver, or one already released or dropped by an earlier rollback,
    // has no live entry and yields -1.
    int index = savepoint instanceof SSavepoint
      ? indexOfSavepoint(((SSavepoint) savepoint).m_sqlName) : -1;
    if (index < 0)
    {
      throw new SQLException("The savepoint is not valid on this connection", "3B001");
    }
    return index;
  }

  private int indexOfSavepoint(String name)
  {
    // Double quotes are stripped and case is ignored on both sides, so a savepoint created as
    // "Sp1" in quotes matches a later SP1.
    String bare = name.replace("\"", "");
    synchronized (m_savepoints)
    {
      // Searches from the newest entry, so a name reused for several savepoints resolves to the
      // latest one.
      for (int i = m_savepoints.size() - 1; i >= 0; i--)
      {
        if (m_savepoints.get(i).replace("\"", "").equalsIgnoreCase(bare))
        {
          return i;
        }
      }
    }
    return -1;
  }

  // Forgets the savepoints from index on
  private void clearSavepoints(int index)
  {
    synchronized (m_savepoints)
    {
      // Removing from the tail keeps the entries before index; an index at or past the size
      // removes nothing, and 0 empties the list.
      while (m_savepoints.size() > index)
      {
        m_savepoints.remove(m_savepoints.size() - 1);
      }
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, readOnly);
    setDSIProperty(16, readOnly ? 1L : 0L);
  }

  @Override
  public boolean isReadOnly() throws SQLException
  {
    checkIfOpen();
    try
    {
      return m_connection.isReadOnly();
    }
    catch (Exception e)
    {
      throw convert(e);
    }
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, level);
    // The JDBC isolation constant is passed through unchanged as the property value.
    setDSIProperty(26, level);
  }

  @Override
  public int getTransactionIsolation() throws SQLException
  {
    checkIfOpen();
    return m_connection.getTxnIsolation();
  }

  @Override
  public void setCatalog(String catalog) throws SQLException
  {
    // The catalog argument is ignored; only the open check runs.
    checkIfOpen();
  }

  @Override
  public String getCatalog() throws SQLException
  {
    checkIfOpen();
    // The database name counts as the catalog only when three-part naming is on; otherwise null is
    // returned.
    return m_connection.getUseThreePartNaming() ? m_connection.getDatabaseName() : null;
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException
  {
    checkIfOpen();
    return new SDatabaseMetaData(this);
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    checkIfOpen();
    return m_warningListener.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    checkIfOpen();
    m_warningListener.clear();
  }

  @Override
  public boolean isValid(int timeout) throws SQLException
  {
    // Only the sign of the timeout is checked; liveness comes from isAlive on the DSI connection.
    if (timeout < 0)
    {
      throw new SQLException("The timeout is negative", "HY000");
    }
    return !isClosed() && m_connection.isAlive();
  }

  @Override
  public void setClientInfo(String name, String value)
      throws SQLClientInfoException
  {
    try
    {
      // Names are upper-cased for both the DSI call and the local copy, and the local copy changes
      // only if the DSI call did not throw; a null value is kept locally as an empty string.
      m_connection.setClientInfoProperty(name.toUpperCase(Locale.ROOT), value);
      m_clientInfo.setProperty(name.toUpperCase(Locale.ROOT), value == null ? "" : value);
    }
    catch (ClientInfoException e)
    {
      throw (SQLClientInfoException) convert(e);
    }
  }

  @Override
  public void setClientInfo(Properties properties)
      throws SQLClientInfoException
  {
    // Names are set one at a time, so a failure part way through leaves the earlier names already
    // set.
    for (String name : properties.stringPropertyNames())
    {
      setClientInfo(name, properties.getProperty(name));
    }
  }

  @Override
  public String getClientInfo(String name) throws SQLException
  {
    // Upper-cases the lookup so a name matches however it was written when set; an unknown name
    // gives null.
    return m_clientInfo.getProperty(name.toUpperCase(Locale.ROOT));
  }

  @Override
  public Properties getClientInfo() throws SQLException
  {
    // A copy, so changes by the caller do not reach the connection's record.
    return (Properties) m_clientInfo.clone();
  }

  @Override
  public String nativeSQL(String sql) throws SQLException
  {
    checkIfOpen();
    return sql;
  }

  @Override
  public void close() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Only the first close reaches the DSI connection; later calls just log.
    if (!m_isClosed)
    {
      m_isClosed = true;
      m_connection.close();
    }
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return m_isClosed || m_connection.isClosed();
  }

  @Override
  public int getHoldability() throws SQLException
  {
    checkIfOpen();
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public void setHoldability(int holdability) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public CallableStatement prepareCall(String sql, int type, int concurrency)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public CallableStatement prepareCall(String sql, int type, int concurrency,
      int holdability) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public Clob createClob() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public Blob createBlob() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public NClob createNClob() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  /**
   * Keeps the savepoint list in step with COMMIT, ROLLBACK, SAVEPOINT and
   * RELEASE statements the application runs as SQL.
   */
  private class TransactionListener implements ITransactionStateListener
  {
    @Override
    public void notifyCommit()
    {
      // A COMMIT or ROLLBACK run as SQL ends the transaction and with it every savepoint.
      clearSavepoints(0);
    }

    @Override
    public void notifyRollback()
    {
      clearSavepoints(0);
    }

    @Override
    public void notifyCreateSavepoint(String name)
    {
      // The name is recorded as the server reported it; later lookups ignore quotes and case.
      synchronized (m_savepoints)
      {
        m_savepoints.add(name);
      }
    }

    @Override
    public void notifyReleaseSavepoint(String name)
    {
      // A name that is not in the list leaves the list as it is.
      int index = indexOfSavepoint(name);
      if (index >= 0)
      {
        clearSavepoints(index);
      }
    }

    @Override
    public void notifyRollbackSavepoint(String name)
    {
      int index = indexOfSavepoint(name);
      if (index >= 0)
      {
        // As with rollback(Savepoint), the target stays and the later entries go.
        clearSavepoints(index + 1);
      }
    }
  }

  /**
   * Holds the id for unnamed savepoints and the caller's name for named ones; m_sqlName is the
   * name the server saw and the one the list holds.
   */
  private static final class SSavepoint implements Savepoint
  {
    private final int m_id;

    private final String m_name;

    private final String m_sqlName;

    SSavepoint(int id, String name, String sqlName)
    {
      m_id = id;
      m_name = name;
      m_sqlName = sqlName;
    }

    @Override
    public int getSavepointId() throws SQLException
    {
      // A savepoint has either an id or a name; a null m_name marks an unnamed one, so asking a
      // named one for its id fails.
      if (m_name != null)
      {
        throw new SQLException("A named savepoint has no id", "HY000");
      }
      return m_id;
    }

    @Override
    public String getSavepointName() throws SQLException
    {
      if (m_name == null)
      {
        throw new SQLException("An unnamed savepoint has no name", "HY000");
      }
      return m_name;
    }

    @Override
    public String toString()
    {
      return m_sqlName;
    }
  }
}
