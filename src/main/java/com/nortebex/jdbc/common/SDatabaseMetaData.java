/*
 * Answers DatabaseMetaData calls in three ways: catalog queries go through query, which turns the
 * JDBC filter arguments into restrictions on a VConnection metadata source and wraps the rows in
 * an SResultSet; scalar answers read numbered connection properties through string, number, yes,
 * bits and functions; and the rest are constants fixed here. No state is kept beyond the two
 * references to the connection, so every call asks the VConnection again. Failures are converted
 * through the owning SConnection so they carry its warnings.
 */
package com.nortebex.jdbc.common;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.dsi.dataengine.utilities.MetadataColumnFactory;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

/**
 * The DatabaseMetaData of an SConnection. Metadata results are the VConnection's metadata sources shown in
 * the JDBC columns MetadataColumnFactory gives; product and feature answers are the connection properties
 * VConnection.setConnectionProperties sets (ODBC SQLGetInfo meanings and bit masks).
 */
public class SDatabaseMetaData implements DatabaseMetaData
{
  private final SConnection m_connection;

  /**
   * The same connection seen as a VConnection, whose metadata and property methods are called; the
   * constructor's cast requires that type.
   */
  private final VConnection m_vconn;

  public SDatabaseMetaData(SConnection connection)
  {
    m_connection = connection;
    m_vconn = (VConnection) connection.getDSIConnection();
  }

  /**
   * Runs a metadata query.
   *
   * @param identifiers true when the filters are identifiers (compared with =), false for patterns (ilike)
   * @param filters pairs of a MetadataSourceColumnTag and its filter value; null values do not filter, catalogs
   * filter only with strict catalog filtering
   */
  private ResultSet query(MetadataSourceID id, boolean identifiers, Object... filters) throws SQLException
  {
    LogUtilities.logFunctionEntrance(m_vconn.getConnectionLog(), id, filters);
    Map<MetadataSourceColumnTag, String> restrictions =
      new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
    // Filters come as tag, value pairs and are read two at a time.
    for (int i = 0; i < filters.length; i += 2)
    {
      MetadataSourceColumnTag tag = (MetadataSourceColumnTag) filters[i];
      // A null value means no restriction. Tags with CATALOG in their enum name are dropped unless
      // strict catalog filtering is on, so getSchemas("db", "pub%") normally restricts only the
      // schema, to pub%.
      if (filters[i + 1] != null && (!tag.name().contains("CATALOG") || m_vconn.getUseStrictCatalogFiltering()))
      {
        restrictions.put(tag, (String) filters[i + 1]);
      }
    }
    try
    {
      // The escape and quote strings are read from connection properties on every call; the result
      // set gets no statement, the connection's warning listener and the JDBC column layout for
      // this source id.
      return new SResultSet(null, m_vconn.getMetadataSource(id, restrictions, getSearchStringEscape(),
        getIdentifierQuoteString(), identifiers).getResultSet(), m_connection.m_warningListener,
        MetadataColumnFactory.createMetadataColumns(null, id));
    }
    catch (ErrorException e)
    {
      throw m_connection.convert(e);
    }
  }

  private String string(int id) throws SQLException
  {
    try
    {
      return m_vconn.getProperty(id).getString();
    }
    catch (ErrorException e)
    {
      throw m_connection.convert(e);
    }
  }

  private int number(int id) throws SQLException
  {
    try
    {
      // The property is read as a long and narrowed to int by a plain cast.
      return (int) m_vconn.getProperty(id).getLong();
    }
    catch (ErrorException | UtilsException e)
    {
      throw m_connection.convert(e);
    }
  }

  private boolean yes(int id) throws SQLException
  {
    // Only the exact string Y counts as true; any other value, null included, gives false.
    return "Y".equals(string(id));
  }

  private boolean bits(int id, int mask) throws SQLException
  {
    // True when any bit of mask is set, so a mask of 0x1 | 0x20 passes with either bit.
    return (number(id) & mask) != 0;
  }

  /**
   * @param names the function names of the bits of property id, lowest bit first ("" for none)
   */
  private String functions(int id, String names) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    // Bit i of the property selects name i: with names USER,DATABASE,IFNULL and a value of 5 (bits
    // 0 and 2) the result is USER,IFNULL. An empty name keeps its bit position but is never
    // listed, and the property is read again for each name.
    String[] name = names.split(",");
    for (int i = 0; i < name.length; i++)
    {
      if (bits(id, 1 << i) && !name[i].isEmpty())
      {
        // The comma goes before every name but the first, so the list has no leading or trailing
        // comma.
        sb.append(sb.length() == 0 ? "" : ",").append(name[i]);
      }
    }
    return sb.toString();
  }

  private int version(String version, int group)
  {
    // Takes the first digits.digits run anywhere in the text, so v10.2.3 gives 10 for group 1 and
    // 2 for group 2; null, or text without such a run, gives 0.
    Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(version == null ? "" : version);
    return m.find() ? Integer.parseInt(m.group(group)) : 0;
  }

  @Override
  public ResultSet getCatalogs() throws SQLException
  {
    return query(MetadataSourceID.CATALOG_ONLY, false);
  }

  @Override
  public ResultSet getSchemas() throws SQLException
  {
    return query(MetadataSourceID.SCHEMA_ONLY, false);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
  {
    // The catalog filter here is kept only under strict catalog filtering, as query decides.
    return query(MetadataSourceID.CATALOG_SCHEMA_ONLY, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern);
  }

  @Override
  public ResultSet getTableTypes() throws SQLException
  {
    return query(MetadataSourceID.TABLETYPE_ONLY, false);
  }

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
    throws SQLException
  {
    // The table types are joined into one comma-separated filter, so TABLE and VIEW become
    // TABLE,VIEW; a null array means no type filter, while an empty array still passes an empty
    // filter.
    return query(MetadataSourceID.TABLES, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME,
      tableNamePattern, TABLE_TYPE, types == null ? null : String.join(",", types));
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
    String columnNamePattern) throws SQLException
  {
    return query(MetadataSourceID.COLUMNS, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern, TABLE_NAME,
      tableNamePattern, COLUMN_NAME, columnNamePattern);
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
  {
    // Primary keys match on exact identifiers, because identifiers is true, rather than on ilike
    // patterns.
    return query(MetadataSourceID.PRIMARY_KEYS, true, PRIMARY_KEY_CATALOG_NAME, catalog, PRIMARY_KEY_SCHEMA_NAME,
      schema, PRIMARY_KEY_TABLE_NAME, table);
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // Imported keys are the foreign side of getCrossReference, so the arguments fill the
    // foreign-key filters and the parent filters stay null.
    return getCrossReference(null, null, null, catalog, schema, table);
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // Exported keys fill the parent, primary-key side instead.
    return getCrossReference(catalog, schema, table, null, null, null);
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
    String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
  {
    // With identifiers true each non-null name must match exactly; a side left null is not
    // restricted.
    return query(MetadataSourceID.FOREIGN_KEYS, true, PRIMARY_KEY_CATALOG_NAME, parentCatalog,
      PRIMARY_KEY_SCHEMA_NAME, parentSchema, PRIMARY_KEY_TABLE_NAME, parentTable, FOREIGN_KEY_CATALOG_NAME,
      foreignCatalog, FOREIGN_KEY_SCHEMA_NAME, foreignSchema, FOREIGN_KEY_TABLE_NAME, foreignTable);
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException
  {
    return query(MetadataSourceID.TYPE_INFO, false);
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
    throws SQLException
  {
    // The function name pattern is sent under the PROCEDURE_NAME tag, the same tag getProcedures
    // uses.
    return query(MetadataSourceID.FUNCTIONS_JDBC4, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern,
      PROCEDURE_NAME, functionNamePattern);
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
    String columnNamePattern) throws SQLException
  {
    return query(MetadataSourceID.FUNCTION_COLUMNS_JDBC4, false, CATALOG_NAME, catalog, SCHEMA_NAME,
      schemaPattern, PROCEDURE_NAME, functionNamePattern, COLUMN_NAME, columnNamePattern);
  }

  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
    throws SQLException
  {
    return query(MetadataSourceID.PROCEDURES, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern,
      PROCEDURE_NAME, procedureNamePattern);
  }

  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
    String columnNamePattern) throws SQLException
  {
    return query(MetadataSourceID.PROCEDURE_COLUMNS, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern,
      PROCEDURE_NAME, procedureNamePattern, COLUMN_NAME, columnNamePattern);
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
    throws SQLException
  {
    return query(MetadataSourceID.COLUMN_PRIVILEGES, false, CATALOG_NAME, catalog, SCHEMA_NAME, schema,
      TABLE_NAME, table, COLUMN_NAME, columnNamePattern);
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
    throws SQLException
  {
    return query(MetadataSourceID.TABLE_PRIVILEGES, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern,
      TABLE_NAME, tableNamePattern);
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
    throws SQLException
  {
    // Only catalog, schema and table reach the query; scope and nullable do not affect the rows.
    return query(MetadataSourceID.SPECIAL_COLUMNS, true, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME,
      table);
  }

  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
    String columnNamePattern) throws SQLException
  {
    return query(MetadataSourceID.PSEUDO_COLUMNS_JDBC41, false, CATALOG_NAME, catalog, SCHEMA_NAME, schemaPattern,
      TABLE_NAME, tableNamePattern, COLUMN_NAME, columnNamePattern);
  }

  @Override
  public String getURL() throws SQLException
  {
    // Rebuilt from the connection's host, port and database, so query parameters and properties of
    // the connect URL do not appear.
    return "jdbc:vertica://" + m_vconn.getHost() + ":" + m_vconn.getPort() + "/" + m_vconn.getDatabaseName();
  }

  public Connection getConnection() throws SQLException { return m_connection; }
  public String getUserName() throws SQLException { return string(139); }
  public String getDatabaseProductName() throws SQLException { return string(41); }
  public String getDatabaseProductVersion() throws SQLException { return string(42); }
  /**
   * Major and minor both come from the product version string: its first digits.digits run gives
   * major, then minor.
   */
  public int getDatabaseMajorVersion() throws SQLException { return version(string(42), 1); }
  public int getDatabaseMinorVersion() throws SQLException { return version(string(42), 2); }
  public String getDriverName() throws SQLException { return string(169); }
  /**
   * The driver version comes from VDriver rather than a connection property; its major and minor
   * parts use the same parsing as the database version.
   */
  public String getDriverVersion() throws SQLException { return VDriver.DRIVER_VERSION; }
  public int getDriverMajorVersion() { return version(VDriver.DRIVER_VERSION, 1); }
  public int getDriverMinorVersion() { return version(VDriver.DRIVER_VERSION, 2); }
  /**
   * The JDBC level reported is fixed at 4.2.
   */
  public int getJDBCMajorVersion() throws SQLException { return 4; }
  public int getJDBCMinorVersion() throws SQLException { return 2; }
  public String getIdentifierQuoteString() throws SQLException { return string(58); }
  public String getSearchStringEscape() throws SQLException { return string(151); }
  public String getExtraNameCharacters() throws SQLException { return string(102); }
  public String getCatalogSeparator() throws SQLException { return string(10); }
  public String getCatalogTerm() throws SQLException { return string(11); }
  public String getSchemaTerm() throws SQLException { return string(99); }
  public String getProcedureTerm() throws SQLException { return string(96); }
  /**
   * No extra keywords are reported; the list is always empty.
   */
  public String getSQLKeywords() throws SQLException { return ""; }
  public String getNumericFunctions() throws SQLException { return functions(90, "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,EXP,FLOOR,LOG,MOD,SIGN,SIN,SQRT,TAN,PI,RAND,DEGREES,LOG10,POWER,RADIANS,ROUND,TRUNCATE"); }
  /**
   * The doubled comma leaves an empty name at bit 16, so that bit never adds a function to the
   * list.
   */
  public String getStringFunctions() throws SQLException { return functions(104, "CONCAT,INSERT,LEFT,LTRIM,LENGTH,LOCATE,LCASE,REPEAT,REPLACE,RIGHT,RTRIM,SUBSTRING,UCASE,ASCII,CHAR,DIFFERENCE,,SOUNDEX,SPACE,BIT_LENGTH,CHAR_LENGTH,CHARACTER_LENGTH,OCTET_LENGTH,POSITION"); }
  public String getSystemFunctions() throws SQLException { return functions(131, "USER,DATABASE,IFNULL"); }
  public String getTimeDateFunctions() throws SQLException { return functions(135, "NOW,CURDATE,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,MONTH,QUARTER,WEEK,YEAR,CURTIME,HOUR,MINUTE,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,DAYNAME,MONTHNAME,CURRENT_DATE,CURRENT_TIME,CURRENT_TIMESTAMP,EXTRACT"); }
  public boolean allProceduresAreCallable() throws SQLException { return yes(1); }
  public boolean allTablesAreSelectable() throws SQLException { return yes(2); }
  /**
   * Read from property 40 on each call, not from SConnection.isReadOnly.
   */
  public boolean isReadOnly() throws SQLException { return yes(40); }
  /**
   * A fixed answer; no property is read.
   */
  public boolean isCatalogAtStart() throws SQLException { return true; }
  public boolean supportsColumnAliasing() throws SQLException { return yes(14); }
  public boolean nullPlusNonNullIsNull() throws SQLException { return number(15) == 0; }
  /**
   * Property 89 holds one code for null ordering: 0, 1, 2 and 4 select high, low, start and end,
   * and any other value makes all four false.
   */
  public boolean nullsAreSortedHigh() throws SQLException { return number(89) == 0; }
  public boolean nullsAreSortedLow() throws SQLException { return number(89) == 1; }
  public boolean nullsAreSortedAtStart() throws SQLException { return number(89) == 2; }
  public boolean nullsAreSortedAtEnd() throws SQLException { return number(89) == 4; }
  /**
   * Property 57 holds one code for unquoted identifier case, 1 to 4 selecting upper, lower,
   * mixed-case support and mixed-case storage; exactly one of the four is true for those codes.
   */
  public boolean storesUpperCaseIdentifiers() throws SQLException { return number(57) == 1; }
  public boolean storesLowerCaseIdentifiers() throws SQLException { return number(57) == 2; }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return number(57) == 3; }
  public boolean storesMixedCaseIdentifiers() throws SQLException { return number(57) == 4; }
  /**
   * The same four codes, read from property 98, for quoted identifiers.
   */
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return number(98) == 1; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return number(98) == 2; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return number(98) == 3; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return number(98) == 4; }
  /**
   * Either flag in the mask is enough, as in bits.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException { return bits(6, 0x1 | 0x20); }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { return bits(6, 0x2 | 0x400 | 0x800); }
  public boolean supportsConvert() throws SQLException { return number(27) != 0; }
  /**
   * The types are not looked at; any pair gets the general answer from property 27.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException { return supportsConvert(); }
  public boolean supportsTableCorrelationNames() throws SQLException { return number(28) != 0; }
  /**
   * Property 28 value 1 answers yes both here and in supportsTableCorrelationNames; other non-zero
   * values answer yes only to the latter.
   */
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { return number(28) == 1; }
  public boolean supportsExpressionsInOrderBy() throws SQLException { return yes(55); }
  /**
   * Negated, so a Y in property 93 answers no.
   */
  public boolean supportsOrderByUnrelated() throws SQLException { return !yes(93); }
  public boolean supportsGroupBy() throws SQLException { return number(56) != 0; }
  /**
   * Property 56 value 3 answers yes to all three GROUP BY questions, value 2 to supportsGroupBy
   * and supportsGroupByBeyondSelect, and any other non-zero value to supportsGroupBy only.
   */
  public boolean supportsGroupByUnrelated() throws SQLException { return number(56) == 3; }
  /**
   * Reads property 56 a second time when the first comparison fails.
   */
  public boolean supportsGroupByBeyondSelect() throws SQLException { return number(56) == 2 || number(56) == 3; }
  public boolean supportsLikeEscapeClause() throws SQLException { return yes(63); }
  public boolean supportsMultipleResultSets() throws SQLException { return yes(86); }
  public boolean supportsMultipleTransactions() throws SQLException { return yes(87); }
  public boolean supportsNonNullableColumns() throws SQLException { return number(88) != 0; }
  /**
   * Grammar levels are fixed: minimum and core yes, extended no.
   */
  public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
  public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
  public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
  /**
   * The three levels compare property 103 against 1, 4 and 8, so a value of 4 answers yes to entry
   * and intermediate but no to full.
   */
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { return number(103) >= 1; }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { return number(103) >= 4; }
  public boolean supportsANSI92FullSQL() throws SQLException { return number(103) >= 8; }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { return yes(61); }
  public boolean supportsOuterJoins() throws SQLException { return yes(94); }
  /**
   * Full outer joins need bit 0x4 of property 92, while the plain and limited outer join answers
   * both come from the Y flag of property 94.
   */
  public boolean supportsFullOuterJoins() throws SQLException { return bits(92, 0x4); }
  public boolean supportsLimitedOuterJoins() throws SQLException { return yes(94); }
  /**
   * Each schema usage is one bit of property 100, from 0x1 for data manipulation to 0x10 for
   * privilege definitions.
   */
  public boolean supportsSchemasInDataManipulation() throws SQLException { return bits(100, 0x1); }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { return bits(100, 0x2); }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { return bits(100, 0x4); }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { return bits(100, 0x8); }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return bits(100, 0x10); }
  /**
   * Catalog usage needs the Y flag of property 9 as well as the matching bit of property 12, so a
   * flag other than Y answers no for all five.
   */
  public boolean supportsCatalogsInDataManipulation() throws SQLException { return yes(9) && bits(12, 0x1); }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { return yes(9) && bits(12, 0x2); }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { return yes(9) && bits(12, 0x4); }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return yes(9) && bits(12, 0x8); }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return yes(9) && bits(12, 0x10); }
  /**
   * Positioned and FOR UPDATE operations are reported as unsupported without asking the
   * connection.
   */
  public boolean supportsPositionedDelete() throws SQLException { return false; }
  public boolean supportsPositionedUpdate() throws SQLException { return false; }
  public boolean supportsSelectForUpdate() throws SQLException { return false; }
  public boolean supportsStoredProcedures() throws SQLException { return yes(97); }
  /**
   * The subquery kinds map to bits 0x1 through 0x10 of property 105.
   */
  public boolean supportsSubqueriesInComparisons() throws SQLException { return bits(105, 0x1); }
  public boolean supportsSubqueriesInExists() throws SQLException { return bits(105, 0x2); }
  public boolean supportsSubqueriesInIns() throws SQLException { return bits(105, 0x4); }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { return bits(105, 0x8); }
  public boolean supportsCorrelatedSubqueries() throws SQLException { return bits(105, 0x10); }
  /**
   * UNION and UNION ALL are bits 0x1 and 0x2 of property 138, tested separately.
   */
  public boolean supportsUnion() throws SQLException { return bits(138, 0x1); }
  public boolean supportsUnionAll() throws SQLException { return bits(138, 0x2); }
  /**
   * For properties 37 (commit) and 38 (rollback), value 2 keeps cursors open and any non-zero
   * value keeps statements, so 2 answers yes to both and 1 only to statements.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return number(37) == 2; }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return number(38) == 2; }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return number(37) != 0; }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return number(38) != 0; }
  /**
   * The length and count limits return the property value as read.
   */
  public int getMaxBinaryLiteralLength() throws SQLException { return number(65); }
  public int getMaxCatalogNameLength() throws SQLException { return number(66); }
  public int getMaxCharLiteralLength() throws SQLException { return number(67); }
  public int getMaxColumnNameLength() throws SQLException { return number(68); }
  public int getMaxColumnsInGroupBy() throws SQLException { return number(69); }
  public int getMaxColumnsInIndex() throws SQLException { return number(70); }
  public int getMaxColumnsInOrderBy() throws SQLException { return number(71); }
  public int getMaxColumnsInSelect() throws SQLException { return number(72); }
  public int getMaxColumnsInTable() throws SQLException { return number(73); }
  public int getMaxStatements() throws SQLException { return number(74); }
  public int getMaxCursorNameLength() throws SQLException { return number(75); }
  public int getMaxIndexLength() throws SQLException { return number(77); }
  public int getMaxProcedureNameLength() throws SQLException { return number(78); }
  public int getMaxRowSize() throws SQLException { return number(79); }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return yes(80); }
  public int getMaxSchemaNameLength() throws SQLException { return number(81); }
  public int getMaxStatementLength() throws SQLException { return number(82); }
  public int getMaxTableNameLength() throws SQLException { return number(83); }
  public int getMaxTablesInSelect() throws SQLException { return number(84); }
  public int getMaxUserNameLength() throws SQLException { return number(85); }
  /**
   * Fixed at 0 rather than read from a property.
   */
  public int getMaxConnections() throws SQLException { return 0; }
  /**
   * Property 136 holds one code: any non-zero value answers yes here, and 1 to 4 each select
   * exactly one of the four following questions.
   */
  public boolean supportsTransactions() throws SQLException { return number(136) != 0; }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return number(136) == 1; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return number(136) == 2; }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return number(136) == 3; }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return number(136) == 4; }
  /**
   * The property value is returned unchanged as the isolation level.
   */
  public int getDefaultTransactionIsolation() throws SQLException { return number(45); }
  /**
   * The JDBC levels 1, 2, 4 and 8 are single bits, so the level serves as its own mask:
   * TRANSACTION_READ_COMMITTED (2) tests bit 0x2 of property 137, and TRANSACTION_NONE (0) is
   * answered no directly.
   */
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level != 0 && bits(137, level); }
  /**
   * Fixed yes, in line with the savepoint methods SConnection provides.
   */
  public boolean supportsSavepoints() throws SQLException { return true; }
  public boolean supportsBatchUpdates() throws SQLException { return true; }
  public boolean supportsNamedParameters() throws SQLException { return false; }
  public boolean supportsMultipleOpenResults() throws SQLException { return false; }
  public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
  public boolean supportsStatementPooling() throws SQLException { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
  public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
  public boolean locatorsUpdateCopy() throws SQLException { return false; }
  public boolean usesLocalFiles() throws SQLException { return false; }
  public boolean usesLocalFilePerTable() throws SQLException { return false; }
  /**
   * Only forward-only, read-only result sets are reported as supported.
   */
  public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
  /**
   * Only CLOSE_CURSORS_AT_COMMIT, the one value getResultSetHoldability gives, is supported,
   * matching SConnection.getHoldability.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == getResultSetHoldability(); }
  public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  /**
   * Reports sqlStateSQL, the SQL-standard SQLSTATE type.
   */
  public int getSQLStateType() throws SQLException { return sqlStateSQL; }
  public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
  /**
   * The visibility and detection answers are false for every result set type.
   */
  public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
  public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
  public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
  public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
  public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
  public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
  public boolean updatesAreDetected(int type) throws SQLException { return false; }
  public boolean deletesAreDetected(int type) throws SQLException { return false; }
  public boolean insertsAreDetected(int type) throws SQLException { return false; }
  /**
   * Metadata kinds not offered here throw the not-supported error from SResultSet.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw SResultSet.notSupported(); }
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw SResultSet.notSupported(); }
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw SResultSet.notSupported(); }
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw SResultSet.notSupported(); }
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw SResultSet.notSupported(); }
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw SResultSet.notSupported(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw SResultSet.notSupported(); }
  /**
   * The wrapper methods throw the same not-supported error.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { throw SResultSet.notSupported(); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw SResultSet.notSupported(); }
}
