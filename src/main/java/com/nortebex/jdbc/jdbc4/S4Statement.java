package com.nortebex.jdbc.jdbc4;

import com.nortebex.dataengine.VResultSet;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.impl.DSIErrorResult;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.IRowCountResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionContext;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResults;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.SResultSet;
import com.nortebex.jdbc.common.SWarningListener;
import com.nortebex.support.LogUtilities;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The JDBC 4.0 statement over a DSI statement: runs SQL through query
 * executors and walks their results.
 */
public abstract class S4Statement implements Statement
{
  protected IStatement m_statement;

  protected final S4Connection m_connection;

  protected DSILogger m_logger;

  protected final SWarningListener m_warningListener = new SWarningListener();

  /**
   * Volatile so that a close from another thread is seen by isClosed and checkIfOpen without
   * locking.
   */
  private volatile boolean m_isClosed;

  /**
   * Zero leaves each result set with its own fetch size; nextResult passes only a positive value
   * on.
   */
  private int m_fetchSize;

  // The SQL strings of a Statement batch
  private final List<String> m_batch = new ArrayList<String>();

  // The results of the last execution not yet reached by getMoreResults
  private Iterator<ExecutionResults.Result> m_results;

  private SResultSet m_resultSet;

  /**
   * Minus one means the current result is not an update count, or there is no current result.
   */
  private long m_updateCount = -1;

  // The current result of a statement that sends no rows at all (COMMIT, ROLLBACK, SET): executeQuery shows it
  // as an empty result set
  private IResultSet m_rowCountResult;

  /**
   * The max row limit is set on the DSI statement once, at creation; setMaxRows changes it later.
   */
  protected S4Statement(IStatement statement, S4Connection connection,
      int maxRows) throws SQLException
  {
    m_statement = statement;
    m_connection = connection;
    m_logger = statement.getLog();
    statement.setMaxRows(maxRows);
  }

  public IStatement getStatement()
  {
    return m_statement;
  }

  /**
   * A statement also counts as closed once its connection is closed; HY010 is the SQLSTATE for a
   * function sequence error.
   */
  protected void checkIfOpen() throws SQLException
  {
    if (m_isClosed || m_connection.isClosed())
    {
      throw new SQLException("The statement is closed", "HY010");
    }
  }

  protected SQLException convert(Exception e)
  {
    return ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
  }

  /**
   * Runs the executor for the contexts and makes its first result current.
   */
  protected void runQuery(IQueryExecutor executor, ExecutionContexts contexts)
      throws SQLException
  {
    checkIfOpen();
    // Results of the previous execution are closed first, so they cannot be reached after a new
    // run.
    closeResults();
    // Warnings are cleared so getWarnings reports only this execution.
    m_warningListener.clear();
    try
    {
      executor.execute(contexts, m_warningListener);
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    // The results are iterated over a copy taken now.
    m_results = new ArrayList<ExecutionResults.Result>(
      executor.getResults().getResults()).iterator();
    // The first result is made current here, so execute can test m_resultSet straight after.
    nextResult();
  }

  // Makes the next result current; true if it is a result set
  private boolean nextResult() throws SQLException
  {
    // All three are reset so that at most one kind of result is current.
    m_resultSet = null;
    m_updateCount = -1;
    m_rowCountResult = null;
    if (m_results == null || !m_results.hasNext())
    {
      // Past the last result there is no result set and the update count is -1, which JDBC reads
      // as no more results.
      m_results = null;
      return false;
    }
    ExecutionResults.Result result = m_results.next();
    try
    {
      switch (result.getKind())
      {
        case RESULT_SET:
          IResultSet rs = (IResultSet) result.getValue();
          if (m_fetchSize > 0)
          {
            rs.setFetchSize(m_fetchSize);
          }
          m_resultSet = new SResultSet(this, rs, m_warningListener);
          return true;
        case ROW_COUNT:
          m_updateCount = ((IRowCountResult) result.getValue()).getRowCount();
          // The description is compared by identity: only a row count carrying
          // VResultSet.PSEUDO_ROWCOUNT_DESCRIPTION is kept for executeQuery to wrap.
          if (result.getValue() instanceof IResultSet && ((IResultSet) result.getValue()).getSelectColumns()
            == VResultSet.PSEUDO_ROWCOUNT_DESCRIPTION)
          {
            m_rowCountResult = (IResultSet) result.getValue();
          }
          return false;
        default:
          // Any other kind is an error result, and its exception is thrown and converted below.
          throw ((DSIErrorResult) result.getValue()).getException();
      }
    }
    catch (Exception e)
    {
      throw convert(e);
    }
  }

  /**
   * Closes the current result set and the results not yet reached.
   */
  protected void closeResults() throws SQLException
  {
    try
    {
      if (m_resultSet != null)
      {
        m_resultSet.close();
      }
      // Result sets not yet reached are closed too, not only the current one.
      while (m_results != null && m_results.hasNext())
      {
        ExecutionResults.Result result = m_results.next();
        if (result.getKind() == ExecutionResults.Kind.RESULT_SET)
        {
          ((IResultSet) result.getValue()).close();
        }
      }
    }
    finally
    {
      // The finally block resets the state even when closing a result set throws.
      m_resultSet = null;
      m_results = null;
      m_updateCount = -1;
    }
  }

  protected ResultSet requireResultSet() throws SQLException
  {
    // A statement that sends no rows still gives executeQuery an empty result set, built from the
    // kept row count on first request.
    if (m_resultSet == null && m_rowCountResult != null)
    {
      m_resultSet = new SResultSet(this, m_rowCountResult, m_warningListener);
    }
    if (m_resultSet == null)
    {
      throw new SQLException("The statement did not return a result set", "HY000");
    }
    return m_resultSet;
  }

  protected int requireUpdateCount() throws SQLException
  {
    // executeUpdate on a statement that returned rows fails rather than returning -1.
    if (m_resultSet != null)
    {
      throw new SQLException("The statement returned a result set", "HY000");
    }
    return getUpdateCount();
  }

  @Override
  public boolean execute(String sql) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger, sql);
    return execute(sql, false);
  }

  // Runs one SQL string, alone or as an entry of a Statement batch
  private boolean execute(String sql, boolean isBatch) throws SQLException
  {
    checkIfOpen();
    IQueryExecutor executor;
    try
    {
      executor = m_statement.createQueryExecutor(sql, isBatch);
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    ExecutionContexts contexts = new ExecutionContexts();
    // A single context with no parameter values, so the SQL runs exactly once.
    contexts.add(new ExecutionContext(new ArrayList<ParameterInputValue>()));
    runQuery(executor, contexts);
    // True only when the first result is a result set.
    return m_resultSet != null;
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException
  {
    execute(sql);
    return requireResultSet();
  }

  @Override
  public int executeUpdate(String sql) throws SQLException
  {
    execute(sql);
    return requireUpdateCount();
  }

  @Override
  public long executeLargeUpdate(String sql) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public ResultSet getResultSet() throws SQLException
  {
    checkIfOpen();
    return m_resultSet;
  }

  @Override
  public int getUpdateCount() throws SQLException
  {
    checkIfOpen();
    // The count is capped to the int range: 3,000,000,000 rows gives 2147483647, and -1 stays -1.
    return (int) Math.min(m_updateCount, Integer.MAX_VALUE);
  }

  @Override
  public long getLargeUpdateCount() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public boolean getMoreResults() throws SQLException
  {
    checkIfOpen();
    if (m_resultSet != null)
    {
      // The current result set is always closed before moving on, as with CLOSE_CURRENT_RESULT.
      m_resultSet.close();
    }
    return nextResult();
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException
  {
    // Keeping the current result open is not supported.
    if (current != CLOSE_CURRENT_RESULT)
    {
      throw ExceptionConverter.getInstance().notSupported();
    }
    return getMoreResults();
  }

  @Override
  public void addBatch(String sql) throws SQLException
  {
    checkIfOpen();
    m_batch.add(sql);
  }

  @Override
  public void clearBatch() throws SQLException
  {
    checkIfOpen();
    m_batch.clear();
  }

  @Override
  public int[] executeBatch() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    int[] counts = new int[m_batch.size()];
    try
    {
      for (int i = 0; i < counts.length; i++)
      {
        try
        {
          // An entry that returns a result set is recorded as SUCCESS_NO_INFO (-2); any other
          // records its update count.
          counts[i] = execute(m_batch.get(i), true) ? SUCCESS_NO_INFO : getUpdateCount();
        }
        catch (SQLException e)
        {
          // The counts cover only the entries before the failing one: a failure at the third entry
          // reports two counts, and later entries are not run.
          throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
            Arrays.copyOf(counts, i), e);
        }
      }
    }
    finally
    {
      // The batch is emptied and results closed on success and on failure, so the next
      // executeBatch does not repeat these entries.
      m_batch.clear();
      closeResults();
    }
    return counts;
  }

  @Override
  public int getMaxRows() throws SQLException
  {
    checkIfOpen();
    return (int) m_statement.getMaxRows();
  }

  @Override
  public void setMaxRows(int max) throws SQLException
  {
    checkIfOpen();
    // Zero is allowed and, as in JDBC, means no row limit.
    if (max < 0)
    {
      throw new SQLException("maxRows must not be negative", "HY024");
    }
    m_statement.setMaxRows(max);
  }

  @Override
  public int getFetchSize() throws SQLException
  {
    checkIfOpen();
    return m_fetchSize;
  }

  @Override
  public void setFetchSize(int rows) throws SQLException
  {
    checkIfOpen();
    if (rows < 0)
    {
      throw new SQLException("The fetch size must not be negative", "HY024");
    }
    m_fetchSize = rows;
  }

  @Override
  public int getQueryTimeout() throws SQLException
  {
    // Zero is the JDBC value for no timeout.
    return 0;
  }

  @Override
  public void setQueryTimeout(int seconds) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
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

  /**
   * Checks the statement is open; the Vertica subclasses send the cancel.
   */
  @Override
  public void cancel() throws SQLException
  {
    checkIfOpen();
  }

  @Override
  public void close() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // A second close does nothing.
    if (!m_isClosed)
    {
      try
      {
        closeResults();
      }
      finally
      {
        // The flag is set and the DSI statement closed even if closing the results throws.
        m_isClosed = true;
        m_statement.close();
      }
    }
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    // Unlike checkIfOpen, this ignores whether the connection is closed.
    return m_isClosed;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    checkIfOpen();
    return m_connection;
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException
  {
    // Only forward fetching is accepted; FETCH_FORWARD is a no-op.
    if (direction != ResultSet.FETCH_FORWARD)
    {
      throw ExceptionConverter.getInstance().notSupported();
    }
  }

  @Override
  public int getFetchDirection() throws SQLException
  {
    return ResultSet.FETCH_FORWARD;
  }

  @Override
  public int getResultSetConcurrency() throws SQLException
  {
    return ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public int getResultSetType() throws SQLException
  {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  @Override
  public int getResultSetHoldability() throws SQLException
  {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public int getMaxFieldSize() throws SQLException
  {
    return 0;
  }

  @Override
  public void setMaxFieldSize(int max) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    // The setting is accepted and ignored.
    checkIfOpen();
  }

  @Override
  public void setCursorName(String name) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public ResultSet getGeneratedKeys() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public boolean isPoolable() throws SQLException
  {
    return false;
  }

  @Override
  public void setPoolable(boolean poolable) throws SQLException
  {
    checkIfOpen();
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
}
