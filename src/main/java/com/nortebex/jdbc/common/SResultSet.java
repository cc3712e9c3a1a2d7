/*
 * Presents a DSI IResultSet as a forward-only, read-only JDBC ResultSet. next moves the DSI cursor
 * and counts rows. Every column getter goes through value, which checks state, maps the JDBC index
 * to a result column and reads it into the shared DataWrapper m_data; number, integral or local
 * then convert the stored object. When built with JDBC columns (a metadata result), the
 * constructor maps each shown column by name to a result column, and getColumnCount, findColumn,
 * getObject and getMetaData follow that mapping. Getters need a row, so next must have returned
 * true first; label getters resolve the label with findColumn.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataColumn;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.ClientErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only ResultSet over a DSI IResultSet. Values come from the DataWrapper in the Java class
 * stored for their SQL type and are converted as JDBC expects.
 */
public class SResultSet implements ResultSet
{
  /**
   * Lowercase words getBoolean accepts as true, matched against the trimmed, lowercased string
   * value.
   */
  private static final List<String> TRUE_STRINGS = Arrays.asList("1", "t", "true", "y", "yes", "on");

  /**
   * Lowercase words getBoolean accepts as false, matched the same way.
   */
  private static final List<String> FALSE_STRINGS = Arrays.asList("0", "f", "false", "n", "no", "off");

  /**
   * Returned unchanged by getStatement.
   */
  private final Statement m_statement;

  /**
   * The DSI result: next moves it, value reads from it and close closes it.
   */
  private final IResultSet m_resultSet;

  private final SWarningListener m_warningListener;

  /**
   * The result's select columns, read once in the constructor; JDBC index i reads element i-1
   * unless m_columnMap is set.
   */
  private final ArrayList<? extends IColumn> m_columns;

  /** The columns shown in place of the result's (a metadata result's JDBC columns), or null. */
  private final ArrayList<MetadataColumn> m_jdbcColumns;

  /** Result column of each of m_jdbcColumns (-1: always NULL), or null. */
  private final int[] m_columnMap;

  /**
   * One reusable buffer filled by every value call, so it holds only the most recently read
   * column; getTimestamp relies on it still holding what local just read.
   */
  private final DataWrapper m_data = new DataWrapper();

  /**
   * Set by close and never reset; checkOpen tests it.
   */
  private boolean m_isClosed;

  /**
   * Set when next first returns false; after that next no longer asks the DSI result for rows.
   */
  private boolean m_isAfterLast;

  /**
   * The null flag of the last successful value call, reported by wasNull.
   */
  private boolean m_wasNull;

  /**
   * Rows moved to so far; 0 before the first next, so 1 is the first row.
   */
  private int m_row;

  public SResultSet(Statement statement, IResultSet resultSet, SWarningListener warningListener)
  {
    // Without JDBC columns the result's own columns are shown one to one.
    this(statement, resultSet, warningListener, null);
  }

  /**
   * @param jdbcColumns null, or the columns to show: each is the result column named like its tag, or always
   * NULL when the result has none
   */
  SResultSet(Statement statement, IResultSet resultSet, SWarningListener warningListener,
    ArrayList<MetadataColumn> jdbcColumns)
  {
    m_statement = statement;
    m_resultSet = resultSet;
    m_warningListener = warningListener;
    m_columns = resultSet.getSelectColumns();
    m_jdbcColumns = jdbcColumns;
    // The mapping table exists only when JDBC columns are given; the loop condition skips the loop
    // otherwise.
    m_columnMap = jdbcColumns == null ? null : new int[jdbcColumns.size()];
    for (int i = 0; m_columnMap != null && i < m_columnMap.length; i++)
    {
      // Default -1: a shown column without a same-named result column reads as NULL.
      m_columnMap[i] = -1;
      // There is no break, so when several result columns match a tag case-insensitively the last
      // one wins; with matches at result indices 2 and 5 the entry becomes 5.
      for (int c = 0; c < m_columns.size(); c++)
      {
        if (m_columns.get(c).getName().equalsIgnoreCase(jdbcColumns.get(i).getColumnTag().name()))
        {
          m_columnMap[i] = c;
        }
      }
    }
    // Warnings raised by the DSI result go to the same listener that getWarnings and clearWarnings
    // read.
    resultSet.registerWarningListener(warningListener);
  }

  /**
   * Builds the exception thrown by every unsupported method here.
   */
  static SQLException notSupported()
  {
    return ExceptionConverter.getInstance().notSupported();
  }

  /**
   * Converts a DSI or client error into a SQLException, passing the warning listener to the
   * converter.
   */
  private SQLException error(Exception e)
  {
    return ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
  }

  /**
   * Requires a non-null value, since its class name goes into the message; each caller reaches it
   * only with a non-null value.
   */
  private SQLException cannotConvert(Object value, String target)
  {
    return error(new ClientErrorException("Cannot convert value " + value + " of " + value.getClass().getName()
      + " to " + target));
  }

  /**
   * Called by value, next, findColumn, getMetaData and the fetch-size methods; wasNull,
   * getStatement, the warning methods and the fixed-answer getters skip it.
   */
  private void checkOpen() throws SQLException
  {
    if (m_isClosed)
    {
      throw error(new ClientErrorException("The result set is closed"));
    }
  }

  /**
   * Reads a column of the current row into m_data.
   *
   * @return the value as stored, null for SQL NULL
   */
  private Object value(int column) throws SQLException
  {
    // The checks run in the order closed, index range, current row, so an out-of-range index on a
    // closed set reports the closed state.
    checkOpen();
    if (column < 1 || column > getColumnCount())
    {
      throw error(new ClientErrorException("Column index " + column + " is out of range"));
    }
    // Before the first next m_row is 0, and after next has returned false m_isAfterLast is set;
    // neither state has a row to read.
    if (m_row == 0 || m_isAfterLast)
    {
      throw error(new ClientErrorException("The result set has no current row"));
    }
    // JDBC indexes are 1-based; with a mapping, index 3 reads result column m_columnMap[2], which
    // may be -1.
    int c = m_columnMap == null ? column - 1 : m_columnMap[column - 1];
    // The buffer is reset to NULL first, so an unmapped column (c = -1) yields null instead of the
    // previous column's value.
    m_data.setNull(Types.NULL);
    try
    {
      if (c >= 0)
      {
        m_resultSet.getData(c, 0, -1, m_data);
      }
    }
    catch (ErrorException e)
    {
      throw error(e);
    }
    // m_wasNull changes only after a successful read; a failing getData leaves the previous flag.
    m_wasNull = m_data.isNull();
    return m_data.getObject();
  }

  int getColumnCount()
  {
    // With JDBC columns the count is theirs, even if the result has more or fewer columns.
    return m_jdbcColumns == null ? m_columns.size() : m_jdbcColumns.size();
  }

  /**
   * Normalizes a value to a Number or null, leaving range checks to the caller.
   */
  private Number number(int column) throws SQLException
  {
    Object v = value(column);
    if (v == null || v instanceof Number)
    {
      return (Number) v;
    }
    // Booleans become 1 or 0 as Long, so integral takes its exact fast path.
    if (v instanceof Boolean)
    {
      return (Boolean) v ? 1L : 0L;
    }
    if (v instanceof String)
    {
      // Trimmed text is tried as BigDecimal first to keep exact digits, so " 12.50 " gives 12.50;
      // Double.valueOf then accepts forms BigDecimal rejects, such as "NaN" or "Infinity".
      String s = ((String) v).trim();
      try
      {
        return new BigDecimal(s);
      }
      catch (NumberFormatException e)
      {
        try
        {
          return Double.valueOf(s);
        }
        catch (NumberFormatException e2)
        {
          // not a number
        }
      }
    }
    // Reached for strings that neither parser accepts and for any other stored type, such as a
    // byte array or a date.
    throw cannotConvert(v, "a number");
  }

  /**
   * Backs getByte, getShort, getInt and getLong; each passes its type's bounds, so its narrowing
   * cast cannot overflow.
   */
  private long integral(int column, long min, long max) throws SQLException
  {
    Number n = number(column);
    if (n == null)
    {
      // SQL NULL reads as 0, as JDBC requires; wasNull tells it apart from a real zero.
      return 0;
    }
    try
    {
      // Non-Long values go through their decimal text and are truncated toward zero, so 3.9 gives
      // 3 and -3.9 gives -3; a Double NaN or Infinity fails to parse and a value beyond long fails
      // longValueExact, both ending in the range error.
      long l = n instanceof Long ? n.longValue()
        : new BigDecimal(n.toString()).setScale(0, RoundingMode.DOWN).longValueExact();
      if (l >= min && l <= max)
      {
        return l;
      }
    }
    catch (ArithmeticException | NumberFormatException e)
    {
      // out of range
    }
    // For example, getByte on 200 fails with the range [-128, 127].
    throw error(new ClientErrorException("Numeric value " + n + " is out of range [" + min + ", " + max + "]"));
  }

  /**
   * @return a date/time value as the wall clock of the JVM's time zone (an instant for the time zone types)
   */
  private LocalDateTime local(int column) throws SQLException
  {
    Object v = value(column);
    try
    {
      // A Timestamp keeps its nanoseconds through toLocalDateTime.
      if (v == null || v instanceof Timestamp)
      {
        return v == null ? null : ((Timestamp) v).toLocalDateTime();
      }
      // Other java.util.Date values, including java.sql.Date and Time, are read by their
      // millisecond instant in the JVM time zone.
      if (v instanceof java.util.Date)
      {
        return new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
      }
      // A time with an offset is placed on the epoch day and shifted to the JVM zone's wall clock,
      // so 12:00+02:00 in a UTC JVM becomes 10:00.
      if (v instanceof OffsetTime)
      {
        return LocalDateTime.ofInstant(((OffsetTime) v).atDate(LocalDate.EPOCH).toInstant(), ZoneId.systemDefault());
      }
      if (v instanceof String)
      {
        String s = ((String) v).trim();
        // Exactly 10 characters is read as an ISO yyyy-mm-dd date at midnight; anything else must
        // match the yyyy-mm-dd hh:mm:ss[.f...] form of Timestamp.valueOf.
        return s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : Timestamp.valueOf(s).toLocalDateTime();
      }
    }
    catch (IllegalArgumentException | DateTimeException e)
    {
      // not a date/time
    }
    // Parse failures from any branch land here, as do unsupported stored types.
    throw cannotConvert(v, "a date/time");
  }

  @Override
  public boolean next() throws SQLException
  {
    checkOpen();
    try
    {
      // Once after-last is set the DSI result is not moved again, so further calls return false
      // without touching it.
      if (!m_isAfterLast && m_resultSet.moveToNextRow())
      {
        m_row++;
        return true;
      }
    }
    catch (ErrorException e)
    {
      // A failed move leaves m_isAfterLast unset and m_row unchanged.
      throw error(e);
    }
    m_isAfterLast = true;
    return false;
  }

  @Override
  public void close() throws SQLException
  {
    if (!m_isClosed)
    {
      // The flag is set before the DSI result is closed, so even a failing close leaves this set
      // closed and a second close does nothing.
      m_isClosed = true;
      m_resultSet.close();
    }
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return m_isClosed;
  }

  @Override
  public boolean wasNull() throws SQLException
  {
    return m_wasNull;
  }

  @Override
  public String getString(int column) throws SQLException
  {
    Object v = value(column);
    if (v instanceof BigDecimal)
    {
      // toPlainString avoids exponent notation, so a stored 1E+3 reads as "1000".
      return ((BigDecimal) v).toPlainString();
    }
    if (v instanceof byte[])
    {
      StringBuilder sb = new StringBuilder();
      for (byte b : (byte[]) v)
      {
        // Printable ASCII other than backslash is kept; every other byte becomes a backslash and
        // three octal digits of its unsigned value, so byte 10 gives \012, a backslash gives \134
        // and byte -1 gives \377.
        sb.append(b >= 32 && b < 127 && b != '\\' ? String.valueOf((char) b) : String.format("\\%03o", b & 0xff));
      }
      return sb.toString();
    }
    return v == null ? null : v.toString();
  }

  @Override
  public boolean getBoolean(int column) throws SQLException
  {
    Object v = value(column);
    if (v == null || v instanceof Boolean)
    {
      // SQL NULL reads as false.
      return v != null && (Boolean) v;
    }
    if (v instanceof Number)
    {
      // Any nonzero number is true, including 0.5.
      return ((Number) v).doubleValue() != 0;
    }
    // Strings outside both lists, like "maybe", and other types fall through to the conversion
    // error.
    if (v instanceof String && TRUE_STRINGS.contains(((String) v).trim().toLowerCase()))
    {
      return true;
    }
    if (v instanceof String && FALSE_STRINGS.contains(((String) v).trim().toLowerCase()))
    {
      return false;
    }
    throw cannotConvert(v, "boolean");
  }

  @Override
  public byte getByte(int column) throws SQLException
  {
    // integral has already checked the range, so the narrowing cast keeps the value.
    return (byte) integral(column, Byte.MIN_VALUE, Byte.MAX_VALUE);
  }

  @Override
  public short getShort(int column) throws SQLException
  {
    return (short) integral(column, Short.MIN_VALUE, Short.MAX_VALUE);
  }

  @Override
  public int getInt(int column) throws SQLException
  {
    return (int) integral(column, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public long getLong(int column) throws SQLException
  {
    return integral(column, Long.MIN_VALUE, Long.MAX_VALUE);
  }

  @Override
  public float getFloat(int column) throws SQLException
  {
    // Narrowed from double; a double beyond float range becomes infinity.
    return (float) getDouble(column);
  }

  @Override
  public double getDouble(int column) throws SQLException
  {
    Number n = number(column);
    // SQL NULL reads as 0.
    return n == null ? 0 : n.doubleValue();
  }

  @Override
  public BigDecimal getBigDecimal(int column) throws SQLException
  {
    Number n = number(column);
    try
    {
      // A Long converts exactly; other numbers go through their text, so a Double 0.1 gives 0.1
      // rather than its binary expansion, while NaN or Infinity fails to parse.
      return n == null || n instanceof BigDecimal ? (BigDecimal) n
        : n instanceof Long ? BigDecimal.valueOf(n.longValue()) : new BigDecimal(n.toString());
    }
    catch (NumberFormatException e)
    {
      throw cannotConvert(n, "BigDecimal");
    }
  }

  @Override
  @Deprecated
  public BigDecimal getBigDecimal(int column, int scale) throws SQLException
  {
    throw notSupported();
  }

  @Override
  public byte[] getBytes(int column) throws SQLException
  {
    Object v = value(column);
    if (v == null || v instanceof byte[])
    {
      return (byte[]) v;
    }
    if (v instanceof String)
    {
      // Text is returned as its UTF-8 bytes.
      return ((String) v).getBytes(StandardCharsets.UTF_8);
    }
    throw cannotConvert(v, "byte[]");
  }

  @Override
  public Date getDate(int column) throws SQLException
  {
    LocalDateTime t = local(column);
    // Keeps only the date part of the JVM-zone wall clock that local produced.
    return t == null ? null : Date.valueOf(t.toLocalDate());
  }

  @Override
  public Time getTime(int column) throws SQLException
  {
    LocalDateTime t = local(column);
    // Keeps the time of day on the epoch day in the JVM zone, so the Time carries no date of its
    // own.
    return t == null ? null
      : new Time(t.toLocalTime().atDate(LocalDate.EPOCH).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  @Override
  public Timestamp getTimestamp(int column) throws SQLException
  {
    LocalDateTime t = local(column);
    // A stored Timestamp, still in m_data after local read it, is returned as that object; other
    // date/time values are rebuilt from t.
    return t == null || m_data.getObject() instanceof Timestamp ? (Timestamp) m_data.getObject()
      : Timestamp.valueOf(t);
  }

  /**
   * The Calendar overloads are not supported.
   */
  public Date getDate(int column, Calendar cal) throws SQLException { throw notSupported(); }
  public Time getTime(int column, Calendar cal) throws SQLException { throw notSupported(); }
  public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { throw notSupported(); }

  @Override
  public Object getObject(int column) throws SQLException
  {
    Object v = value(column);
    // For a shown column whose declared JDBC type is BOOLEAN, a non-null value is read again
    // through getBoolean, so 1 or "yes" comes back as Boolean.TRUE; all other values are returned
    // as stored.
    boolean isBoolean = v != null && m_jdbcColumns != null
      && m_jdbcColumns.get(column - 1).getTypeMetadata().getType() == Types.BOOLEAN;
    return isBoolean ? (Object) getBoolean(column) : v;
  }

  @Override
  public <T> T getObject(int column, Class<T> type) throws SQLException
  {
    throw notSupported();
  }

  @Override
  public Reader getCharacterStream(int column) throws SQLException
  {
    throw notSupported();
  }

  @Override
  public InputStream getBinaryStream(int column) throws SQLException
  {
    throw notSupported();
  }

  @Override
  public String getNString(int column) throws SQLException
  {
    // Same as getString, with no separate national-character handling.
    return getString(column);
  }

  @Override
  public int findColumn(String label) throws SQLException
  {
    checkOpen();
    // Columns are searched in order and compared case-insensitively, so the first matching name
    // wins.
    for (int i = 1; i <= getColumnCount(); i++)
    {
      // With JDBC columns their names are used, not the result's.
      String name = m_jdbcColumns == null ? m_columns.get(i - 1).getName() : m_jdbcColumns.get(i - 1).getName();
      if (name.equalsIgnoreCase(label))
      {
        return i;
      }
    }
    throw error(new ClientErrorException("The column name " + label + " was not found in this result set"));
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    checkOpen();
    // The mapping is passed along so the metadata describes the columns this set shows.
    return new SResultSetMetaData(m_columns, m_jdbcColumns, m_columnMap);
  }

  @Override
  public Statement getStatement() throws SQLException
  {
    return m_statement;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    // Warnings can be read and cleared even after close, since neither method calls checkOpen.
    return m_warningListener.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    m_warningListener.clear();
  }

  @Override
  public int getFetchSize() throws SQLException
  {
    checkOpen();
    try
    {
      return m_resultSet.getFetchSize();
    }
    catch (ErrorException e)
    {
      throw error(e);
    }
  }

  @Override
  public void setFetchSize(int rows) throws SQLException
  {
    checkOpen();
    // Negative sizes are rejected here with SQLState HY024 before they reach the DSI result; zero
    // is passed on.
    if (rows < 0)
    {
      throw new SQLException("The fetch size must not be negative", "HY024");
    }
    try
    {
      m_resultSet.setFetchSize(rows);
    }
    catch (ErrorException e)
    {
      throw error(e);
    }
  }

  /**
   * Fixed answers for a forward-only, read-only cursor; none of these checks whether the set is
   * closed.
   */
  public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
  public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
  public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
  public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
  /**
   * After the last row the position is 0.
   */
  public int getRow() throws SQLException { return m_isAfterLast ? 0 : m_row; }
  /**
   * For an empty result, next returning false leaves m_row 0 with m_isAfterLast set, so
   * isBeforeFirst and isAfterLast then both return false.
   */
  public boolean isBeforeFirst() throws SQLException { return m_row == 0 && !m_isAfterLast; }
  public boolean isAfterLast() throws SQLException { return m_isAfterLast && m_row > 0; }
  public boolean isFirst() throws SQLException { return m_row == 1 && !m_isAfterLast; }
  public boolean rowUpdated() throws SQLException { return false; }
  public boolean rowInserted() throws SQLException { return false; }
  public boolean rowDeleted() throws SQLException { return false; }
  public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported(); }

  /**
   * Label getters resolve the label with findColumn, which throws for an unknown name, then use
   * the index getter.
   */
  public String getString(String label) throws SQLException { return getString(findColumn(label)); }
  public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
  public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
  public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
  public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
  public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
  public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
  public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
  public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
  @Deprecated
  public BigDecimal getBigDecimal(String label, int scale) throws SQLException { throw notSupported(); }
  public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
  public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
  public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
  public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
  public Date getDate(String label, Calendar cal) throws SQLException { throw notSupported(); }
  public Time getTime(String label, Calendar cal) throws SQLException { throw notSupported(); }
  public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { throw notSupported(); }
  public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
  public <T> T getObject(String label, Class<T> type) throws SQLException { throw notSupported(); }
  public Reader getCharacterStream(String label) throws SQLException { throw notSupported(); }
  public InputStream getBinaryStream(String label) throws SQLException { throw notSupported(); }
  public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }

  /**
   * FETCH_FORWARD is accepted and changes nothing; any other direction is not supported.
   */
  public void setFetchDirection(int direction) throws SQLException { if (direction != FETCH_FORWARD) throw notSupported(); }
  /**
   * Scrolling, positioning, row changes, and the stream, LOB and other complex-type getters all
   * throw, as fits a forward-only cursor.
   */
  public boolean isLast() throws SQLException { throw notSupported(); }
  public void beforeFirst() throws SQLException { throw notSupported(); }
  public void afterLast() throws SQLException { throw notSupported(); }
  public boolean first() throws SQLException { throw notSupported(); }
  public boolean last() throws SQLException { throw notSupported(); }
  public boolean absolute(int row) throws SQLException { throw notSupported(); }
  public boolean relative(int rows) throws SQLException { throw notSupported(); }
  public boolean previous() throws SQLException { throw notSupported(); }
  public String getCursorName() throws SQLException { throw notSupported(); }
  public void insertRow() throws SQLException { throw notSupported(); }
  public void updateRow() throws SQLException { throw notSupported(); }
  public void deleteRow() throws SQLException { throw notSupported(); }
  public void refreshRow() throws SQLException { throw notSupported(); }
  public void cancelRowUpdates() throws SQLException { throw notSupported(); }
  public void moveToInsertRow() throws SQLException { throw notSupported(); }
  public void moveToCurrentRow() throws SQLException { throw notSupported(); }
  public InputStream getAsciiStream(int column) throws SQLException { throw notSupported(); }
  public InputStream getAsciiStream(String label) throws SQLException { throw notSupported(); }
  @Deprecated
  public InputStream getUnicodeStream(int column) throws SQLException { throw notSupported(); }
  @Deprecated
  public InputStream getUnicodeStream(String label) throws SQLException { throw notSupported(); }
  public Reader getNCharacterStream(int column) throws SQLException { throw notSupported(); }
  public Reader getNCharacterStream(String label) throws SQLException { throw notSupported(); }
  public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
  public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
  public Ref getRef(int column) throws SQLException { throw notSupported(); }
  public Ref getRef(String label) throws SQLException { throw notSupported(); }
  public Blob getBlob(int column) throws SQLException { throw notSupported(); }
  public Blob getBlob(String label) throws SQLException { throw notSupported(); }
  public Clob getClob(int column) throws SQLException { throw notSupported(); }
  public Clob getClob(String label) throws SQLException { throw notSupported(); }
  public NClob getNClob(int column) throws SQLException { throw notSupported(); }
  public NClob getNClob(String label) throws SQLException { throw notSupported(); }
  public Array getArray(int column) throws SQLException { throw notSupported(); }
  public Array getArray(String label) throws SQLException { throw notSupported(); }
  public URL getURL(int column) throws SQLException { throw notSupported(); }
  public URL getURL(String label) throws SQLException { throw notSupported(); }
  public RowId getRowId(int column) throws SQLException { throw notSupported(); }
  public RowId getRowId(String label) throws SQLException { throw notSupported(); }
  public SQLXML getSQLXML(int column) throws SQLException { throw notSupported(); }
  public SQLXML getSQLXML(String label) throws SQLException { throw notSupported(); }
  /**
   * Every update method throws, since the set is read-only.
   */
  public void updateArray(String columnLabel, Array x) throws SQLException { throw notSupported(); }
  public void updateArray(int columnIndex, Array x) throws SQLException { throw notSupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw notSupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw notSupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported(); }
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw notSupported(); }
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw notSupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw notSupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw notSupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw notSupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw notSupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported(); }
  public void updateBlob(String columnLabel, Blob x) throws SQLException { throw notSupported(); }
  public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw notSupported(); }
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw notSupported(); }
  public void updateBlob(int columnIndex, Blob x) throws SQLException { throw notSupported(); }
  public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw notSupported(); }
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw notSupported(); }
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notSupported(); }
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notSupported(); }
  public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported(); }
  public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported(); }
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported(); }
  public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported(); }
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw notSupported(); }
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw notSupported(); }
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateClob(String columnLabel, Clob x) throws SQLException { throw notSupported(); }
  public void updateClob(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateClob(int columnIndex, Clob x) throws SQLException { throw notSupported(); }
  public void updateClob(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateDate(String columnLabel, Date x) throws SQLException { throw notSupported(); }
  public void updateDate(int columnIndex, Date x) throws SQLException { throw notSupported(); }
  public void updateDouble(String columnLabel, double x) throws SQLException { throw notSupported(); }
  public void updateDouble(int columnIndex, double x) throws SQLException { throw notSupported(); }
  public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported(); }
  public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported(); }
  public void updateInt(String columnLabel, int x) throws SQLException { throw notSupported(); }
  public void updateInt(int columnIndex, int x) throws SQLException { throw notSupported(); }
  public void updateLong(String columnLabel, long x) throws SQLException { throw notSupported(); }
  public void updateLong(int columnIndex, long x) throws SQLException { throw notSupported(); }
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateNClob(String columnLabel, NClob x) throws SQLException { throw notSupported(); }
  public void updateNClob(String columnLabel, Reader x) throws SQLException { throw notSupported(); }
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateNClob(int columnIndex, NClob x) throws SQLException { throw notSupported(); }
  public void updateNClob(int columnIndex, Reader x) throws SQLException { throw notSupported(); }
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw notSupported(); }
  public void updateNString(String columnLabel, String x) throws SQLException { throw notSupported(); }
  public void updateNString(int columnIndex, String x) throws SQLException { throw notSupported(); }
  public void updateNull(String columnLabel) throws SQLException { throw notSupported(); }
  public void updateNull(int columnIndex) throws SQLException { throw notSupported(); }
  public void updateObject(String columnLabel, Object x) throws SQLException { throw notSupported(); }
  public void updateObject(String columnLabel, Object x, int length) throws SQLException { throw notSupported(); }
  public void updateObject(int columnIndex, Object x) throws SQLException { throw notSupported(); }
  public void updateObject(int columnIndex, Object x, int length) throws SQLException { throw notSupported(); }
  public void updateRef(String columnLabel, Ref x) throws SQLException { throw notSupported(); }
  public void updateRef(int columnIndex, Ref x) throws SQLException { throw notSupported(); }
  public void updateRowId(String columnLabel, RowId x) throws SQLException { throw notSupported(); }
  public void updateRowId(int columnIndex, RowId x) throws SQLException { throw notSupported(); }
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw notSupported(); }
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw notSupported(); }
  public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported(); }
  public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported(); }
  public void updateString(String columnLabel, String x) throws SQLException { throw notSupported(); }
  public void updateString(int columnIndex, String x) throws SQLException { throw notSupported(); }
  public void updateTime(String columnLabel, Time x) throws SQLException { throw notSupported(); }
  public void updateTime(int columnIndex, Time x) throws SQLException { throw notSupported(); }
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw notSupported(); }
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw notSupported(); }
}
