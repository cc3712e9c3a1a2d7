/*
 * Runs a server-prepared query with positional parameters, once per execute call or as a batch.
 * Each setter validates the index and stores a DataWrapper tagged with a SQL type in m_parameters.
 * currentContext turns the full set of values into one ExecutionContext and throws SQLState 07002
 * if any value is unset. execute hands a single context to runQuery, and addBatch either passes
 * the context straight to a streaming executor or queues it in m_batchRows. executeBatch sends the
 * queued contexts as one execution, turns each result into an update count, and throws
 * BatchUpdateException if any result failed.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dataengine.VStreamQueryExecutor;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.impl.DSIErrorResult;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.IRowCountResult;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ExecutionContext;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResults;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.VerticaDayTimeInterval;
import com.nortebex.jdbc.VerticaYearMonthInterval;
import com.nortebex.support.LogUtilities;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The JDBC 4.0 prepared statement: the query is parsed on the server when
 * the statement is made; each execution or batch row is one execution
 * context of the query executor.
 */
public abstract class S4PreparedStatement extends S4Statement
    implements PreparedStatement
{
  /**
   * Created by preparing the SQL in the constructor; it is closed by close().
   */
  protected IQueryExecutor m_queryExecutor;

  /**
   * One entry per parameter, in position order, as the prepared query reports them; it also sizes
   * m_parameters.
   */
  protected List<ParameterMetadata> m_parameterMetadata;

  /**
   * Slot i holds the value for parameter i + 1; a null slot means unset, and it stays that way
   * until a setter fills it or clearParameters empties it again.
   */
  private final DataWrapper[] m_parameters;

  /**
   * Contexts queued by addBatch when the executor does not take batch rows itself; executeBatch
   * drains this list.
   */
  private final List<ExecutionContext> m_batchRows = new ArrayList<ExecutionContext>();

  protected S4PreparedStatement(String sql, IStatement statement,
      S4Connection connection, int maxRows) throws SQLException
  {
    super(statement, connection, maxRows);
    LogUtilities.logFunctionEntrance(m_logger, sql);
    try
    {
      // A prepare failure goes through convert, so the caller sees a SQLException and the
      // statement is never built.
      m_queryExecutor = statement.prepare(sql);
    }
    catch (Exception e)
    {
      throw convert(e);
    }
    m_parameterMetadata = m_queryExecutor.getMetadataForParameters();
    // Every slot starts null, so execute fails with 07002 until each parameter has been set.
    m_parameters = new DataWrapper[m_parameterMetadata.size()];
  }

  // The current parameter values as one execution context
  private ExecutionContext currentContext() throws SQLException
  {
    // Pairs metadata i with value i in position order; each call builds a new context, so later
    // setter calls do not change contexts already queued.
    ArrayList<ParameterInputValue> inputs =
      new ArrayList<ParameterInputValue>(m_parameters.length);
    for (int i = 0; i < m_parameters.length; i++)
    {
      if (m_parameters[i] == null)
      {
        // 07002 is reported for the first unset parameter, counted from 1.
        throw new SQLException("No value specified for parameter " + (i + 1), "07002");
      }
      inputs.add(new ParameterInputValue(m_parameterMetadata.get(i), m_parameters[i]));
    }
    return new ExecutionContext(inputs);
  }

  private void set(int index, int sqlType, Object value) throws SQLException
  {
    // Checks that the statement is open before the index, so a closed statement fails even when
    // the index is valid.
    checkIfOpen();
    if (index < 1 || index > m_parameters.length)
    {
      // 07009 for an index outside 1..count; e.g. with 2 parameters, index 0 or 3 fails.
      throw new SQLException("Parameter index " + index + " is out of range (1.."
        + m_parameters.length + ")", "07009");
    }
    // A new wrapper is made for every call, replacing whatever was held in the slot.
    DataWrapper data = new DataWrapper();
    data.setData(sqlType, value);
    m_parameters[index - 1] = data;
  }

  @Override
  public boolean execute() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    checkIfOpen();
    ExecutionContexts contexts = new ExecutionContexts();
    contexts.add(currentContext());
    // Exactly one context, so the query runs once with the current values; the parameters stay set
    // for the next call.
    runQuery(m_queryExecutor, contexts);
    // True only when the run left a result set.
    return getResultSet() != null;
  }

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    execute();
    // Runs the query first, then returns what requireResultSet gives for that run.
    return requireResultSet();
  }

  @Override
  public int executeUpdate() throws SQLException
  {
    execute();
    // Runs the query first, then returns what requireUpdateCount gives for that run.
    return requireUpdateCount();
  }

  @Override
  public void addBatch() throws SQLException
  {
    checkIfOpen();
    // A streaming executor takes each row at once with the warning listener; its rows then show
    // only in its batch count, not in m_batchRows.
    if (m_queryExecutor instanceof VStreamQueryExecutor)
    {
      try
      {
        ((VStreamQueryExecutor) m_queryExecutor).addBatchRow(currentContext(), m_warningListener);
      }
      catch (Exception e)
      {
        throw convert(e);
      }
      return;
    }
    // Rows for other executors wait here until executeBatch runs them.
    m_batchRows.add(currentContext());
  }

  @Override
  public void clearBatch() throws SQLException
  {
    checkIfOpen();
    // Only the locally queued rows are dropped; rows already handed to a streaming executor are
    // not affected.
    m_batchRows.clear();
  }

  /**
   * Runs the batch rows as one execution with a context per row; a row that
   * fails (or that the server rejects from a batch INSERT) is EXECUTE_FAILED
   * in the counts of the BatchUpdateException thrown at the end.
   */
  @Override
  public int[] executeBatch() throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_logger);
    checkIfOpen();
    // Earlier results are closed and old warnings cleared, so only this batch's warnings remain
    // afterwards.
    closeResults();
    m_warningListener.clear();
    ExecutionContexts contexts = new ExecutionContexts();
    for (ExecutionContext row : m_batchRows)
    {
      contexts.add(row);
    }
    // The queue is emptied before execution, so the rows are gone even if the execution below
    // throws.
    m_batchRows.clear();
    // An empty array is returned only when there is no local row and the executor reports no rows
    // of its own, e.g. addBatch was never called since the last run.
    if (contexts.getCount() == 0 && ((VQueryExecutor) m_queryExecutor).getBatchCount() == 0)
    {
      return new int[0];
    }
    try
    {
      m_queryExecutor.execute(contexts, m_warningListener);
    }
    catch (Exception e)
    {
      SQLException se = convert(e);
      // A failure of the whole execution yields an empty counts array, keeping the message,
      // SQLState, vendor code and cause.
      throw new BatchUpdateException(se.getMessage(), se.getSQLState(),
        se.getErrorCode(), new int[0], se);
    }
    List<ExecutionResults.Result> results = m_queryExecutor.getResults().getResults();
    int[] counts = new int[results.size()];
    SQLException error = null;
    // One count per result, in result order; the loop goes through every result even after a
    // failure, so all counts are filled.
    for (int i = 0; i < counts.length; i++)
    {
      ExecutionResults.Result result = results.get(i);
      try
      {
        switch (result.getKind())
        {
          case ROW_COUNT:
            // Counts above int range are clamped; e.g. a row count of 3,000,000,000 becomes
            // 2147483647.
            counts[i] = (int) Math.min(Integer.MAX_VALUE,
              ((IRowCountResult) result.getValue()).getRowCount());
            break;
          case RESULT_SET:
            ((IResultSet) result.getValue()).close();
            // A result set in a batch is closed and its row counts as SUCCESS_NO_INFO.
            counts[i] = SUCCESS_NO_INFO;
            break;
          default:
            // Any other kind is read as an error result; only the first error found becomes the
            // exception, and later ones only mark their counts.
            counts[i] = EXECUTE_FAILED;
            if (error == null)
            {
              error = convert(((DSIErrorResult) result.getValue()).getException());
            }
        }
      }
      catch (Exception e)
      {
        // A failure while reading a result also marks that row as failed without stopping the
        // loop.
        counts[i] = EXECUTE_FAILED;
        if (error == null)
        {
          error = convert(e);
        }
      }
    }
    if (error != null)
    {
      // Carries the full counts array, so the caller can see which rows succeeded and which
      // failed.
      throw new BatchUpdateException(error.getMessage(), error.getSQLState(),
        error.getErrorCode(), counts, error);
    }
    return counts;
  }

  @Override
  public void clearParameters() throws SQLException
  {
    checkIfOpen();
    // After this, execute and addBatch throw 07002 until every parameter is set again.
    Arrays.fill(m_parameters, null);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    checkIfOpen();
    // Wraps the parameter metadata list held by this statement; only the parameter count is
    // answered.
    return new SParameterMetaData(m_parameterMetadata);
  }

  @Override
  public void close() throws SQLException
  {
    if (!isClosed())
    {
      // The executor is closed only on the first call, before the base class closes the rest.
      m_queryExecutor.close();
    }
    super.close();
  }

  @Override
  public void setNull(int index, int sqlType) throws SQLException
  {
    set(index, sqlType, null);
  }

  @Override
  public void setNull(int index, int sqlType, String typeName)
      throws SQLException
  {
    // The type name is ignored; only the SQL type code is kept.
    setNull(index, sqlType);
  }

  @Override
  public void setBoolean(int index, boolean x) throws SQLException
  {
    set(index, Types.BOOLEAN, x);
  }

  @Override
  public void setByte(int index, byte x) throws SQLException
  {
    set(index, Types.TINYINT, (long) x);
  }

  @Override
  public void setShort(int index, short x) throws SQLException
  {
    set(index, Types.SMALLINT, (long) x);
  }

  @Override
  public void setInt(int index, int x) throws SQLException
  {
    set(index, Types.INTEGER, (long) x);
  }

  @Override
  public void setLong(int index, long x) throws SQLException
  {
    set(index, Types.BIGINT, x);
  }

  @Override
  public void setFloat(int index, float x) throws SQLException
  {
    set(index, Types.REAL, (double) x);
  }

  @Override
  public void setDouble(int index, double x) throws SQLException
  {
    set(index, Types.DOUBLE, x);
  }

  @Override
  public void setBigDecimal(int index, BigDecimal x) throws SQLException
  {
    set(index, Types.NUMERIC, x);
  }

  @Override
  public void setString(int index, String x) throws SQLException
  {
    set(index, Types.VARCHAR, x);
  }

  @Override
  public void setBytes(int index, byte[] x) throws SQLException
  {
    set(index, Types.VARBINARY, x);
  }

  @Override
  public void setDate(int index, Date x) throws SQLException
  {
    set(index, Types.DATE, x);
  }

  @Override
  public void setTime(int index, Time x) throws SQLException
  {
    set(index, Types.TIME, x);
  }

  @Override
  public void setTimestamp(int index, Timestamp x) throws SQLException
  {
    // A connection setting decides whether the value is sent as TIMESTAMP_WITH_TIMEZONE or as
    // plain TIMESTAMP.
    boolean addTz = ((VConnection) m_connection.getDSIConnection()).getAddTzToTimestampParameters();
    set(index, addTz ? Types.TIMESTAMP_WITH_TIMEZONE : Types.TIMESTAMP, x);
  }

  @Override
  public void setDate(int index, Date x, Calendar cal) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setTime(int index, Time x, Calendar cal) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setTimestamp(int index, Timestamp x, Calendar cal)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setObject(int index, Object x) throws SQLException
  {
    // Branches are tested in order and the first match wins; null is sent with type code
    // Types.NULL.
    if (x == null)
    {
      setNull(index, Types.NULL);
    }
    else if (x instanceof String)
    {
      setString(index, (String) x);
    }
    else if (x instanceof Character)
    {
      // A Character is sent as a one-character string.
      setString(index, x.toString());
    }
    else if (x instanceof Boolean)
    {
      setBoolean(index, (Boolean) x);
    }
    else if (x instanceof Byte)
    {
      setByte(index, (Byte) x);
    }
    else if (x instanceof Short)
    {
      setShort(index, (Short) x);
    }
    else if (x instanceof Integer)
    {
      setInt(index, (Integer) x);
    }
    else if (x instanceof Long)
    {
      setLong(index, (Long) x);
    }
    else if (x instanceof Float)
    {
      setFloat(index, (Float) x);
    }
    else if (x instanceof Double)
    {
      setDouble(index, (Double) x);
    }
    else if (x instanceof BigDecimal)
    {
      setBigDecimal(index, (BigDecimal) x);
    }
    else if (x instanceof BigInteger)
    {
      // A BigInteger is sent as a NUMERIC with scale 0.
      setBigDecimal(index, new BigDecimal((BigInteger) x));
    }
    else if (x instanceof byte[])
    {
      setBytes(index, (byte[]) x);
    }
    else if (x instanceof Date)
    {
      // The java.sql Date, Time and Timestamp branches come before the java.util.Date branch,
      // since each of them is a java.util.Date; placed after it, they would all be sent as
      // timestamps.
      setDate(index, (Date) x);
    }
    else if (x instanceof Time)
    {
      setTime(index, (Time) x);
    }
    else if (x instanceof Timestamp)
    {
      setTimestamp(index, (Timestamp) x);
    }
    else if (x instanceof java.util.Date)
    {
      // Any other java.util.Date is sent as a Timestamp at the same millisecond instant.
      setTimestamp(index, new Timestamp(((java.util.Date) x).getTime()));
    }
    else if (x instanceof UUID)
    {
      set(index, Types.OTHER, x);
    }
    else if (x instanceof VerticaDayTimeInterval)
    {
      set(index, ((VerticaDayTimeInterval) x).getIntervalType(), x);
    }
    else if (x instanceof VerticaYearMonthInterval)
    {
      set(index, ((VerticaYearMonthInterval) x).getIntervalType(), x);
    }
    else
    {
      // Any class not listed above is rejected as not supported.
      throw ExceptionConverter.getInstance().notSupported();
    }
  }

  @Override
  public void setObject(int index, Object x, int targetSqlType)
      throws SQLException
  {
    // The target type is used only for null; a non-null value takes its type from its class, e.g.
    // an Integer with Types.VARCHAR is still sent as INTEGER.
    if (x == null)
    {
      setNull(index, targetSqlType);
    }
    else
    {
      setObject(index, x);
    }
  }

  @Override
  public void setObject(int index, Object x, int targetSqlType, int scale)
      throws SQLException
  {
    // The scale is not used; the call acts like the three-argument form.
    setObject(index, x, targetSqlType);
  }

  @Override
  public void setAsciiStream(int index, InputStream x, int length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setAsciiStream(int index, InputStream x, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setAsciiStream(int index, InputStream x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  @Deprecated
  public void setUnicodeStream(int index, InputStream x, int length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setBinaryStream(int index, InputStream x, int length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setBinaryStream(int index, InputStream x, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setBinaryStream(int index, InputStream x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setCharacterStream(int index, Reader reader, int length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setCharacterStream(int index, Reader reader, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setCharacterStream(int index, Reader reader) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setNCharacterStream(int index, Reader value, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setNCharacterStream(int index, Reader value) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setNString(int index, String value) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setRef(int index, Ref x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setBlob(int index, Blob x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setBlob(int index, InputStream inputStream, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setBlob(int index, InputStream inputStream) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setClob(int index, Clob x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setClob(int index, Reader reader, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setClob(int index, Reader reader) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setNClob(int index, NClob value) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setNClob(int index, Reader reader, long length)
      throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setNClob(int index, Reader reader) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setArray(int index, Array x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setURL(int index, URL x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setRowId(int index, RowId x) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  @Override
  public void setSQLXML(int index, SQLXML xmlObject) throws SQLException
  {
    throw ExceptionConverter.getInstance().notSupported();
  }

  /**
   * The parameters as the server described them.
   */
  private static final class SParameterMetaData implements ParameterMetaData
  {
    /**
     * This is the statement's own list, so the count always matches the number of parameter slots.
     */
    private final List<ParameterMetadata> m_parameters;

    SParameterMetaData(List<ParameterMetadata> parameters)
    {
      m_parameters = parameters;
    }

    @Override
    public int getParameterCount()
    {
      return m_parameters.size();
    }

    @Override
    public int isNullable(int param) throws SQLException
    {
      // Every per-parameter query, and both wrapper calls, throw not-supported.
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public boolean isSigned(int param) throws SQLException
    {
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public int getPrecision(int param) throws SQLException
    {
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public int getScale(int param) throws SQLException
    {
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public int getParameterType(int param) throws SQLException
    {
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public String getParameterClassName(int param) throws SQLException
    {
      throw ExceptionConverter.getInstance().notSupported();
    }

    @Override
    public int getParameterMode(int param) throws SQLException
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
  }
}
