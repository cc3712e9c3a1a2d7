/*
 * Reports column metadata for a result, using the result's own columns or, when given, a separate
 * list of metadata columns that fixes the count, names and types. Every getter first calls
 * describe, which checks the 1-based index against getColumnCount(), maps it through m_columnMap
 * and returns the column's row description or null. Precision, scale, display size, nullability
 * and schema and table names come from that description, with defaults when it is null. Class
 * names come from getColumnType through getClassName, and catalog, auto-increment, searchable,
 * currency and writability answers are fixed.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.utilities.MetadataColumn;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.VerticaDayTimeInterval;
import com.nortebex.jdbc.VerticaYearMonthInterval;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TypeUtils;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The ResultSetMetaData of an SResultSet, from the row description of its columns (precision, scale and
 * display size from their type OID and modifier); a metadata result shows its JDBC columns and their types.
 */
public class SResultSetMetaData implements ResultSetMetaData
{
  /**
   * The result's own columns; describe reads their row descriptions, and getColumnLabel takes
   * names from them when m_jdbcColumns is null.
   */
  private final ArrayList<? extends IColumn> m_columns;

  /**
   * When not null, this list sets the column count, names and SQL types reported in place of
   * m_columns.
   */
  private final ArrayList<MetadataColumn> m_jdbcColumns;

  /**
   * Indexed by 0-based reported column; a negative entry leaves that column without a row
   * description, so its precision, scale and display size read 0.
   */
  private final int[] m_columnMap;

  /**
   * @param jdbcColumns the columns shown in place of the result's, or null
   * @param columnMap result column of each of jdbcColumns (-1: none), or null
   */
  SResultSetMetaData(ArrayList<? extends IColumn> columns, ArrayList<MetadataColumn> jdbcColumns, int[] columnMap)
  {
    m_columns = columns;
    m_jdbcColumns = jdbcColumns;
    m_columnMap = columnMap;
  }

  /**
   * @return the Java class getObject returns for a SQL type (the class the DataWrapper stores)
   */
  static String getClassName(int sqlType)
  {
    // All integer codes map to Long and all floating codes to Double, because the values are
    // stored widened; e.g. Types.SMALLINT gives java.lang.Long.
    switch (sqlType)
    {
      case Types.BOOLEAN:
      case Types.BIT:
        return Boolean.class.getName();
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
        return Long.class.getName();
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        return Double.class.getName();
      case Types.NUMERIC:
      case Types.DECIMAL:
        return java.math.BigDecimal.class.getName();
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return byte[].class.getName();
      case Types.DATE:
        return java.sql.Date.class.getName();
      case Types.TIME:
        return java.sql.Time.class.getName();
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return java.sql.Timestamp.class.getName();
      case Types.TIME_WITH_TIMEZONE:
        return java.time.OffsetTime.class.getName();
      // Types.OTHER is reported as UUID, the class that S4PreparedStatement.setObject sends with
      // this code.
      case Types.OTHER:
        return java.util.UUID.class.getName();
      default:
        // Codes that match no case go to an interval class when its check accepts the code, and to
        // String otherwise.
        return VerticaYearMonthInterval.isYearMonthInterval(sqlType) ? VerticaYearMonthInterval.class.getName()
          : VerticaDayTimeInterval.isDayTimeInterval(sqlType) ? VerticaDayTimeInterval.class.getName()
          : String.class.getName();
    }
  }

  /**
   * @return the row description of a column, or null for a column the result lacks
   */
  private ColumnDescription describe(int column) throws SQLException
  {
    // Every getter calls this first, so an index below 1 or above getColumnCount() fails the same
    // way, even in getters that return fixed answers.
    if (column < 1 || column > getColumnCount())
    {
      throw ExceptionConverter.getInstance().toSQLException(
        new ClientErrorException("Column index " + column + " is out of range"), null);
    }
    // Without a map, the reported column is the result column at the same position; e.g. column 3
    // reads m_columns index 2, or m_columns[m_columnMap[2]] when a map is set.
    int c = m_columnMap == null ? column - 1 : m_columnMap[column - 1];
    IColumn col = c < 0 ? null : m_columns.get(c);
    // A column that is not a ColumnDescription also yields null, which sends the getters to their
    // defaults.
    return col instanceof ColumnDescription ? (ColumnDescription) col : null;
  }

  @Override
  public int getColumnCount() throws SQLException
  {
    return m_jdbcColumns == null ? m_columns.size() : m_jdbcColumns.size();
  }

  @Override
  public String getColumnLabel(int column) throws SQLException
  {
    // Called only for its range check; the name comes from whichever list is reported.
    describe(column);
    return m_jdbcColumns == null ? m_columns.get(column - 1).getName() : m_jdbcColumns.get(column - 1).getName();
  }

  @Override
  public String getColumnName(int column) throws SQLException
  {
    return getColumnLabel(column);
  }

  @Override
  public int getColumnType(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    // Metadata columns take their type from their own type metadata even when a row description
    // exists; a result column without a description reports VARCHAR.
    return m_jdbcColumns != null ? m_jdbcColumns.get(column - 1).getTypeMetadata().getType()
      : cd == null ? Types.VARCHAR : cd.getSQLType();
  }

  @Override
  public String getColumnTypeName(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    // For metadata columns or undescribed ones, the name is the JDBCType name of the code; e.g.
    // Types.BIGINT gives "BIGINT".
    return m_jdbcColumns != null || cd == null ? JDBCType.valueOf(getColumnType(column)).getName() : cd.getTypeName();
  }

  @Override
  public String getColumnClassName(int column) throws SQLException
  {
    return getClassName(getColumnType(column));
  }

  @Override
  public int getPrecision(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    // Precision, scale and display size are all computed by TypeUtils from the type OID and type
    // modifier.
    return cd == null ? 0 : TypeUtils.getPrecision(cd.getTypeOID(), cd.getTypeModifier());
  }

  @Override
  public int getScale(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    return cd == null ? 0 : TypeUtils.getScale(cd.getTypeOID(), cd.getTypeModifier());
  }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    return cd == null ? 0 : TypeUtils.getColumnLength(cd.getTypeOID(), cd.getTypeModifier());
  }

  @Override
  public int isNullable(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    // Undescribed columns are reported as nullable.
    return cd == null ? columnNullable : cd.getNullable();
  }

  @Override
  public boolean isSigned(int column) throws SQLException
  {
    String className = getColumnClassName(column);
    // True for the integer, floating and NUMERIC/DECIMAL codes, since those are the codes
    // getClassName maps to these three classes.
    return className.equals(Long.class.getName()) || className.equals(Double.class.getName())
      || className.equals(java.math.BigDecimal.class.getName());
  }

  @Override
  public boolean isCaseSensitive(int column) throws SQLException
  {
    int type = getColumnType(column);
    // Only the character types count as case-sensitive; an undescribed result column counts too,
    // as it reports VARCHAR.
    return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR;
  }

  @Override
  public String getSchemaName(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    // A null schema name, and a null table name below, is returned as an empty string.
    return cd == null || cd.getSchemaName() == null ? "" : cd.getSchemaName();
  }

  @Override
  public String getTableName(int column) throws SQLException
  {
    ColumnDescription cd = describe(column);
    return cd == null || cd.getTableName() == null ? "" : cd.getTableName();
  }

  @Override
  public String getCatalogName(int column) throws SQLException { describe(column); return ""; }
  @Override
  public boolean isAutoIncrement(int column) throws SQLException { describe(column); return false; }
  @Override
  public boolean isSearchable(int column) throws SQLException { describe(column); return true; }
  @Override
  public boolean isCurrency(int column) throws SQLException { describe(column); return false; }
  @Override
  public boolean isReadOnly(int column) throws SQLException { describe(column); return true; }
  @Override
  public boolean isWritable(int column) throws SQLException { describe(column); return false; }
  @Override
  public boolean isDefinitelyWritable(int column) throws SQLException { describe(column); return false; }
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException { throw SResultSet.notSupported(); }
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw SResultSet.notSupported(); }
}
