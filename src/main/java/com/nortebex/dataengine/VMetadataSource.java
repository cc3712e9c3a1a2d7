package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.CursorType;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataColumn;
import com.nortebex.dsi.dataengine.utilities.MetadataColumnFactory;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.io.RowData;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.BaseDataOID;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.Features;
import com.nortebex.util.TypeUtils;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class represents a single client-visible ODBC metadata SQLExecDirect.
 * The queries are of the form:
 * <p/>
 * "select * from (\<viewQuery\>) as vmd" where viewQuery is:
 * <p/>
 * select * from v_catalog.odbc_columns where c1 = p1 and c2 = p2 ..."
 * <p><b>WARNING:</b> The code in this module does not include any defaulting rules
 * to decide what "blanking" rules to use if the client passes a null field.
 * It assumes the client level code has used some sort of expandNulls call to do
 * the right thing at the ODBC level. For now it is expected that all null arguments
 * are overridden between the ODBC and the dataengine/vsi layer to the appropriate
 * default behavior.
 */
public class VMetadataSource implements IMetadataSource
{
    /////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////
    /**
     * Creates a metadata source and runs its metadata query.
     */
    public VMetadataSource(VConnection conn, MetadataSourceID id,
                           Map<MetadataSourceColumnTag, String> srcIdentifierRestrictions,
                           String escapeChar, String escapeClauseTemplate, boolean filterAsIdentifier) throws ErrorException
    {
        // Passing null makes the other constructor run the metadata query.
        this(conn, id, srcIdentifierRestrictions, escapeChar, escapeClauseTemplate, filterAsIdentifier, null);
    }

    public VMetadataSource(VConnection conn, MetadataSourceID id,
                           Map<MetadataSourceColumnTag, String> srcIdentifierRestrictions,
                           String escapeChar, String escapeClauseTemplate, boolean filterAsIdentifier, VResultSet rs) throws ErrorException
    {
        m_connection = conn;
        m_log = m_connection.getConnectionLog();
        m_queryExecutor = new SimpleQueryExecutor(m_connection);
        m_restrictions = srcIdentifierRestrictions;
        m_type = id;

        m_filterAsIdentifier = filterAsIdentifier;
        // The protocol version picks the catalog view family and type columns, e.g.
        // v_catalog.jdbc_columns and jdbc_type instead of v_catalog.odbc_columns and odbc_type.
        m_ODBCOrJDBC = Features.isSupported(Features.Feature.JDBCTypes, m_connection.getEffectiveProtocolVersion()) ? "jdbc" : "odbc";

        // In our user interfaces backslash means "escape the next thing", so
        // we end up interpreting output as wanting to output a single backslash
        // we need to escape that by the same rule, so we double up.
        if(escapeChar == null || escapeChar.equals("\\"))
            escapeChar = "\\\\";

        // Build the query for the rows
        m_escapeChar = escapeChar;
        // A supplied result set is reused: its columns and rows are wrapped and no query is sent.
        // Otherwise the metadata query runs now. m_results must be set before the row description
        // is read and the tag mappings are built.
        m_results = rs == null ? runMetadataQuery() : new VMetadataResultSet(rs.getSelectColumns(), rs.getRows());
        m_rowDescription = m_results.getSelectColumns();

        // Must run after m_rowDescription is set, since tags are matched against the result set's
        // column names.
        buildTagMappings();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Return the result set for this metadata source.
     *
     * @return IResultSet representation of the data
     */
    public IResultSet getResultSet()
    {
        return m_results;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Build the column maps.
     *
     * @throws com.nortebex.support.exceptions.ErrorException
     *
     */
    private void buildTagMappings() throws ErrorException
    {
        // Column definitions for this metadata type; only those whose tag matches a result column
        // name are kept.
        ArrayList<MetadataColumn> info =
            MetadataColumnFactory.createMetadataColumns(m_connection.createStatement(), m_type);

        // Map the column tags to column indexes
        m_tagToColIndexMap = new EnumMap<MetadataSourceColumnTag, Integer>(MetadataSourceColumnTag.class);
        // Map the column tags to types (if needed)
        m_tagToTypeMap = new EnumMap<MetadataSourceColumnTag, Short>(MetadataSourceColumnTag.class);

        for(int i = 0; i < m_rowDescription.size(); ++i)
        {
            String colName = m_rowDescription.get(i).getName();
            for(MetadataColumn meta : info)
            {
                MetadataSourceColumnTag tag = meta.getColumnTag();
                // Tags are matched to result columns by name, ignoring case. A tag with no
                // matching column gets no entry in either map. If two metadata columns share a
                // name, the later one wins.
                if(colName.equalsIgnoreCase(tag.toString()))
                {
                    // assumption columns are unique for now...
                    m_tagToTypeMap.put(tag, meta.getTypeMetadata().getType());
                    // Both maps are filled together, so any tag with a column index also has a
                    // type. checkAndConvertLargeTypes relies on that.
                    m_tagToColIndexMap.put(tag, i);
                }
            }
        }
    }

    /**
     * Runs the metadata query for this source, filtered by the restrictions.
     *
     * @return Vertica driver result set representing the results
     * @throws ErrorException if any errors happen executing the query
     */
    private VResultSet runMetadataQuery() throws ErrorException
    {
        StringBuilder sb = new StringBuilder(512);

        // The filter is built first but appended only after the inner query is closed off.
        String filter = makeWhereClause();
        String catalog = m_connection.getCatalogName();

        // Every inner query must alias its output columns to the tag names, because both the where
        // clause and buildTagMappings look columns up by name.
        sb.append("select * from (");

        switch(m_type)
        {
            case CATALOG_ONLY:
                sb.append("select ");
                sb.append(catalog);
                sb.append(" as catalog_name");
                break;
            case CATALOG_SCHEMA_ONLY:
                sb.append("select ");
                sb.append(catalog);
                // The v_internal schema is left out of the schema listing.
                sb.append(" as catalog_name, name as schema_name from v_internal.vs_schemata " +
                          "where name <> 'v_internal' order by catalog_name, schema_name");
                break;
            case SCHEMA_ONLY:
                sb.append("select ");
                sb.append(catalog);
                sb.append(" as catalog_name, name as schema_name from v_internal.vs_schemata " +
                          "where name <> 'v_internal' order by name");
                break;
            case TABLETYPE_ONLY:
                // A fixed list, so no catalog view is read; restrictions still filter it through
                // the outer where clause.
                sb.append("select 'GLOBAL TEMPORARY' as table_type union "
                         +"all select 'LOCAL TEMPORARY' as table_type union "
                         +"all select 'SYSTEM TABLE' as table_type union "
                         +"all select 'TABLE' as table_type union "
                         +"all select 'VIEW' as table_type "
                         +"order by table_type");
                break;
            case COLUMNS:
                writeColumnsQuery(sb);
                break;
            case COLUMN_PRIVILEGES:
                sb.append("select ");
                sb.append(catalog);
                sb.append(" as catalog_name, vs_grants.table_schema as schema_name, vs_grants.table_name, "
                        +"vs_columns.attname as column_name, vs_grants.grantor, vs_grants.grantee, "
                        +"vs_grants.privileges_description as privilege, "
                        +"case when (vs_grants.privileges <= 65536) then 'NO' else 'YES' end as isgrantable "
                        +"from v_internal.vs_grants, v_internal.vs_tables, v_internal.vs_columns "
                        +"where vs_grants.object_id = vs_tables.oid and vs_tables.oid = vs_columns.oid "
                        +" order by catalog_name, schema_name, table_name, column_name, privilege");
                break;
            case PSEUDO_COLUMNS_JDBC41:
                writePseudoColumnsQuery(sb);
                break;
            case PRIMARY_KEYS:
                writePrimaryKeysQuery(sb);
                break;
            case FOREIGN_KEYS:
                writeForeignKeysQuery(sb);
                break;
            case TABLE_PRIVILEGES:
                sb.append("select ");
                sb.append(catalog);
                sb.append(" as catalog_name, vs_grants.table_schema as schema_name, vs_grants.table_name, "
                          +"vs_grants.grantor, vs_grants.grantee, vs_grants.privileges_description as privilege, "
                          +"CASE WHEN (vs_grants.privileges <= 65536) THEN 'NO' ELSE 'YES' END as isgrantable "
                          +"from v_internal.vs_grants join v_internal.vs_tables on object_id = oid "
                          +"order by catalog_name, schema_name, table_name, privilege, grantee");
                break;
            case TABLES:
                sb.append("select ");
                sb.append(catalog);
                sb.append(" as catalog_name, schema_name, table_name, table_type, remarks "
                          +"from v_catalog.all_tables ");
                // put the order by restricted to table type query for now
                sb.append("order by table_type, catalog_name, schema_name, table_name");
                break;
            case TYPE_INFO:
                writeTypeInfoQuery(sb);
                break;
            case FUNCTIONS_JDBC4:
                writeFunctionsQuery(sb);
                break;
            case PROCEDURES:
                writeProceduresQuery(sb);
                break;
            case FUNCTION_COLUMNS_JDBC4:
                writeFunctionColumnsQuery(sb);
                break;
            case PROCEDURE_COLUMNS:
                writeProcedureColumnsQuery(sb);
                break;
            case SPECIAL_COLUMNS:
                sb.append("select ");
                sb.append(DatabaseMetaData.bestRowSession);
                sb.append(" as scope, primary_keys.column_name, case when sql_datetime_sub = " + 10 +
                          " then 1111 else data_type end as data_type, data_type_name, column_size, "
                        + "buffer_length, decimal_digits, ");
                sb.append(DatabaseMetaData.bestRowNotPseudo);
                sb.append(" as pseudo, ");
                sb.append(catalog);
                // Only primary key columns are reported, each with session scope and marked as not
                // a pseudo column.
                sb.append(" as catalog_name, primary_keys.table_schema as schema_name, "
                        +"primary_keys.table_name as table_name from v_catalog.primary_keys "
                        +"join v_catalog." + m_ODBCOrJDBC + "_columns on primary_keys.table_schema = " + m_ODBCOrJDBC + "_columns.schema_name "
                        +"and primary_keys.table_name = " + m_ODBCOrJDBC + "_columns.table_name "
                        +"and primary_keys.column_name = " + m_ODBCOrJDBC + "_columns.column_name");
                break;
            default:
                LogUtilities.logError("Unknown metadata type: "+m_type, m_log);
                break;
        }

        // Wrapping the inner query as vmd lets the where clause use the aliased output column
        // names for every metadata type. The filter is applied to the rows the inner query has
        // already ordered.
        sb.append(") as vmd ");
        sb.append(filter);

        VResultSet rs = m_queryExecutor.execute(sb.toString());
        // Also stored here; the constructor assigns the same result set again from the return
        // value.
        m_results = rs;
        return rs;
    }

    /**
     * Make the where clause -- assumes all remaining restrictions should
     * be used.
     *
     * @return where clause as String
     */
    private String makeWhereClause()
    {
        StringBuilder sb = new StringBuilder(256);

        String like = "ilike";

        boolean restricted = false;
        // With the default escape character the Java text "\\\\" becomes the SQL fragment escape
        // E'\\', which the E-string reads as one backslash. Any other escape character passed in
        // is placed between the quotes as given.
        String escapeClause = "escape E'" + m_escapeChar + "'";

        // Clauses appear in the map's iteration order. An empty map, or one holding only excluded
        // tags, yields an empty string, so the query gets no where clause. Example: a schema
        // restriction "pub%" and a table type "table,view" give: where <schema tag> ilike 'pub%'
        // escape E'\\' and <table type tag> in ('TABLE','VIEW')
        for(Map.Entry<MetadataSourceColumnTag, String> entry : m_restrictions.entrySet())
        {
            MetadataSourceColumnTag restriction = entry.getKey();

            // Tags excluded here never become filters, even if the client passed them.
            if(excludeTag(restriction))
                continue;

            // The first included restriction opens the clause. Tags skipped above never set
            // restricted, so they cannot leave a stray "and".
            if(!restricted)
                sb.append("where ");
            else
                sb.append("and ");

            String op = getComparisonOperator(restriction);
            sb.append(restriction.toString());
            sb.append(" ");
            sb.append(op);
            sb.append(" ");

            writeFilterValue(entry, sb);

            // Only ilike comparisons take the escape clause; "=" and "in" are written without one.
            if(op.endsWith(like))
            {
                sb.append(" ");
                sb.append(escapeClause);
            }

            sb.append(" ");
            restricted = true;
        }

        return sb.toString();
    }

    /**
     * Exclude the input tags from the where clause (these would never be requested by ODBC).
     *
     * @param tag MetadataSourceColumnTag the argument to exclude as a filter
     * @return boolean indicating if we should exclude the argument from the where clause
     */
    private boolean excludeTag(MetadataSourceColumnTag tag)
    {
        switch(tag)
        {
            case IDENTIFIER_TYPE_TAG:
            case NULLABLE_TAG:
            case IS_RESULT_SET:
            case USER_DATA_TYPE:
                return true;
            default:
                return false;
        }
    }


    /**
     * Write a filter value from a metadata source restriction
     *
     * @param entry metadata source restriction entry
     * @param sb where clause constructor
     */
    private void writeFilterValue(Map.Entry<MetadataSourceColumnTag, String> entry, StringBuilder sb)
    {
        // Values are expected to be non-null, as the class comment explains; a null table type
        // would fail on split.
        String filterValue = entry.getValue();
        if(entry.getKey() == MetadataSourceColumnTag.TABLE_TYPE)
        {
            // The list is split on commas and upper-cased but not trimmed, so "TABLE, VIEW" yields
            // 'TABLE' and ' VIEW'. An empty string gives one empty element, ('').
            String[] types = filterValue.split(",");
            sb.append("(");
            for(int i = 0; i < types.length; i++)
            {
                sb.append("'");
                sb.append(escapeLiteral(types[i].toUpperCase()));
                sb.append("'");
                if(i < types.length-1)
                {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        else
        {
            sb.append("'");
            sb.append(escapeLiteral(entry.getValue()));
            sb.append("'");
        }
    }

    /**
     * Doubles single quotes so the value stays inside its SQL string literal.
     *
     * @param value filter value, may be null
     * @return escaped value, or null if the value is null
     */
    private static String escapeLiteral(String value)
    {
        // Example: O'Brien becomes O''Brien. Backslashes and pattern characters are left alone, so
        // % and _ still act as wildcards under ilike.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Retrieve the comparison operator given the MetadataSourceColumnTag.
     * Table type uses in; name columns use ilike, or = if filters are identifiers;
     * all other columns use =.
     *
     * @param tag restriction column tag
     * @return comparison operator
     */
    private String getComparisonOperator(MetadataSourceColumnTag tag)
    {

        switch(tag)
        {
            case TABLE_TYPE:
                return "in";
            case CATALOG_NAME:
            case COLUMN_NAME:
            case DATA_TYPE_NAME:
            case FOREIGN_KEY_SCHEMA_NAME:
            case FOREIGN_KEY_COLUMN_NAME:
            case FOREIGN_KEY_CATALOG_NAME:
            case FOREIGN_KEY_NAME:
            case GRANTOR:
            case GRANTEE:
            case INDEX_NAME:
            case LOCAL_TYPE_NAME:
            case ISGRANTABLE:
            case LITERAL_PREFIX:
            case LITERAL_SUFFIX:
            case CREATE_PARAM:
            case PRIMARY_KEY_CATALOG_NAME:
            case PRIMARY_KEY_COLUMN_NAME:
            case PRIMARY_KEY_SCHEMA_NAME:
            case PRIMARY_KEY_TABLE_NAME:
            case PRIMARY_KEY_NAME:
            case PROCEDURE_NAME:
            case REMARKS:
            case SCHEMA_NAME:
            case TABLE_NAME:
                // When filters are identifiers the value is matched exactly with =, so %, _ and
                // the escape character lose their pattern meaning and no escape clause is added.
                return (m_filterAsIdentifier ? "=" : "ilike");
            default:
                return "=";
        }
    }

    @Override
    public void close()
    {
        m_results.close();
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        m_results.closeCursor();
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset,
        long length, DataWrapper data) throws ErrorException
    {
        Integer colIndex = m_tagToColIndexMap.get(columnTag); // nullable
        // Excluded tags may be absent from the result set; they just report false below and leave
        // data untouched. Any other missing tag is a client error.
        if(!excludeTag(columnTag) && colIndex == null)
            throw new ClientErrorException("Column is null for tag "+columnTag);

        if(colIndex == null)
            return false;

        // The return value is passed through unchanged so callers can read long values in pieces
        // by offset and length.
        boolean isLast = m_results.getData(colIndex, offset, length, data);

        // Runs after every read, including partial ones, so the wrapper always ends up in the
        // column's declared type.
        checkAndConvertLargeTypes(columnTag, data);

        return isLast;
    }

    private void checkAndConvertLargeTypes(MetadataSourceColumnTag columnTag, DataWrapper data) throws ClientErrorException
    {
        // SQL null stays null and is never converted.
        if(data.isNull())
            return;

        // Never null when reached from getMetadata, since a tag with a column index always has a
        // type entry.
        Short type = m_tagToTypeMap.get(columnTag);
        try
        {
            // Rows come back as long varchar, integer or double and are narrowed to the type the
            // metadata column declares. Example: a SMALLINT column read as the string "5" is
            // stored as the integer 5. Number parse errors from valueOf are not caught here; only
            // IncorrectTypeException becomes a client error.
            switch(type.shortValue())
            {
            case Types.CHAR:
                data.setChar(data.getLongVarChar());
                break;
            case Types.VARCHAR:
                data.setVarChar(data.getLongVarChar());
                break;
            case Types.TINYINT:
                if(data.getType() == Types.LONGVARCHAR)
                    data.setTinyInt(Short.valueOf(data.getLongVarChar()));
                else
                    data.setTinyInt(data.getInteger().shortValue());
                break;
            case Types.SMALLINT:
                if(data.getType() == Types.LONGVARCHAR)
                    data.setSmallInt(Integer.valueOf(data.getLongVarChar()));
                else
                    data.setSmallInt(data.getInteger().intValue());
                break;
            case Types.REAL:
                if(data.getType() == Types.LONGVARCHAR)
                    data.setReal(Float.valueOf(data.getLongVarChar()));
                else
                    data.setReal(data.getDouble().floatValue());
                break;
            default:
                // nothing to do, not a large type
                break;
            }
        }
        catch(IncorrectTypeException e)
        {
            throw new ClientErrorException("Unrecognized type for conversion: "+type);
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        return m_results.hasMoreRows();
    }

    @Override
    public boolean moveToNextRow()
    {
        // An ErrorException while advancing is reported as false, the same as reaching the end of
        // the rows.
        try
        {
            return m_results.moveToNextRow();
        }
        catch(ErrorException e)
        {
            return false;
        }
    }

    /**
     * Writes out the query required for primary keys metadata.
     *
     * @param sb string builder for constructing the query
     */
    private void writePrimaryKeysQuery(StringBuilder sb)
    {
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as primary_key_catalog_name,");
        sb.append(" table_schema as primary_key_schema_name,");
        sb.append(" table_name as primary_key_table_name,");
        sb.append(" column_name as primary_key_column_name,");
        sb.append(" ordinal_position as key_seq,");
        sb.append(" constraint_name as primary_key_name");
        sb.append(" from v_catalog.primary_keys");
        sb.append(" order by primary_key_catalog_name, primary_key_schema_name, primary_key_table_name, key_seq");
    }

    /**
     * Writes out the query required for getting foreign key metadata. The result is
     * ordered by the foreign key columns if any primary key restriction is given,
     * otherwise by the primary key columns.
     *
     * @param sb string builder for constructing the query
     */
    private void writeForeignKeysQuery(StringBuilder sb)
    {
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as primary_key_catalog_name,");
        sb.append(" primary_keys.table_schema as primary_key_schema_name,");
        sb.append(" primary_keys.table_name as primary_key_table_name, ");
            sb.append("primary_keys.column_name as primary_key_column_name, ");
        sb.append(catalog);
        sb.append(" as foreign_key_catalog_name,");
        sb.append(" foreign_keys.table_schema as foreign_key_schema_name,");
        sb.append(" foreign_keys.table_name as foreign_key_table_name,");
        sb.append(" foreign_keys.column_name as foreign_key_column_name,");
        sb.append(" primary_keys.ordinal_position as key_seq,");
        // dummy values for update, delete rules (3 = no action), and deferrability (7 = none)
        sb.append(" 3 as foreign_key_update_rule,");
        sb.append(" 3 as foreign_key_delete_rule,");
        sb.append(" foreign_keys.constraint_name as foreign_key_name,");
        sb.append(" primary_keys.constraint_name as primary_key_name,");
        sb.append(" 7 as deferrability");

        sb.append(" from v_catalog.primary_keys");
        sb.append(" join v_catalog.foreign_keys");
        // Keys are paired on referenced schema, table and column name, not on constraint name.
        sb.append(" on primary_keys.table_name = foreign_keys.reference_table_name");
        sb.append(" and primary_keys.table_schema = foreign_keys.reference_table_schema");
        sb.append(" and primary_keys.column_name = foreign_keys.reference_column_name");
        Set<MetadataSourceColumnTag> restrictions = m_restrictions.keySet();
        boolean primaryKeysRestricted = false;
        primaryKeysRestricted |= restrictions.contains(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME);
        primaryKeysRestricted |= restrictions.contains(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME);
        primaryKeysRestricted |= restrictions.contains(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME);
        // Only catalog, schema and table restrictions on the primary key side count, so a primary
        // key column name restriction keeps the primary key ordering. The test is key presence,
        // whatever the value.
        if (primaryKeysRestricted)
        {
            sb.append(" order by foreign_key_catalog_name, foreign_key_schema_name, foreign_key_table_name, key_seq");
        }
        else
        {
            sb.append(" order by primary_key_catalog_name, primary_key_schema_name, primary_key_table_name, key_seq");
        }
    }


    /**
     * Writes out the query required for SQLColumns (metadata).
     *
     * @param sb string builder for constructing the query
     */
    private void writeColumnsQuery(StringBuilder sb)
    {
        //columns required:
        //catalog_name, schema_name, table_name, column_name, data_type (typeid), data_type_name
        // column_size (precision), buffer_length, decimal_digits (scale)
        //num_prec_radix, nullable (nullable tag - 0 nullable, 1 notnull, 2 unknown), remarks,
        //column_default, sql_data_type, sql_datetime_sub, char_octet_length,
        //ordinal_position, is_nullable, is_autoincrement

        //column aliases
        //schema_name
        //data_type (typeid)
        //sql_data_type (same as typeid if data type != 10 (PG_SUB_DATE), else SQL_TYPE_DATE)
        //sql_datetime_sub (0 if data type != 10 (PG_SUB_DATE), otherwise returns 1 (subcode for DATE when type is PG_SUB_DATE)
        //nullable (0, 1, 2 unknown to sql null)
        //is_nullable (nullable -> yes or no)
        //is_autoincrement  --> no equivalent in v_catalog answered by is_identity
        //column_size (alias of precision at driver level)
        //column_def (alias of column_default)
        // we do not currently support user_defined_type
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as catalog_name,");
        sb.append(" schema_name,");
        sb.append(" table_name,");
        sb.append(" column_name,");
        // The same case expression appears in the special columns, function columns and procedure
        // columns queries; keep them in step.
        sb.append(" case when sql_datetime_sub = " + 10 + " then 1111 else data_type end as data_type,");
        sb.append(" data_type_name,");
        sb.append(" column_size,");
        sb.append(" buffer_length,");
        sb.append(" decimal_digits,");
        sb.append(" num_prec_radix,");
        sb.append(" nullable,");
        sb.append(" remarks,");
        sb.append(" column_default as column_def,");
        sb.append(" sql_type_id as sql_data_type,");
        sb.append(" sql_datetime_sub,");
        sb.append(" char_octet_length,");
        sb.append(" ordinal_position,");
        sb.append(" is_nullable,");
        // note is_autoincrement is not part of the ODBC standard, but we will permit it
        sb.append(" case is_identity when 't' then 'YES' when 'f' then 'NO' else null end as is_autoincrement,");
        sb.append(" case is_identity when 't' then 'YES' when 'f' then 'NO' else null end as is_generatedcolumn,");
        //TODO: find an example with a user defined datatype for testing.
        sb.append(" 0 as user_data_type");

        sb.append(" from v_catalog." + m_ODBCOrJDBC + "_columns");
        sb.append(" order by catalog_name, schema_name, table_name, ordinal_position");
    }

    /**
     * Writes out the query required for pseudo columns metadata.
     *
     * @param sb string builder for constructing the query
     */
    private void writePseudoColumnsQuery(StringBuilder sb)
    {
        //columns required:
        //catalog_name, schema_name, table_name, column_name, data_type (typeid), column_size (precision),
        //num_prec_radix, remarks, char_octet_length, column_usage, is_nullable
        //TODO: need to fill out this function when we actually have some real pseudo columns.

        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as catalog_name,");
        sb.append(" schema_name,");
        sb.append(" table_name,");
        sb.append(" 'epoch' as column_name,");
        sb.append(" " + Types.BIGINT + " as data_type,"); // BIGINT
        sb.append(" 19 as column_size,");
        sb.append(" null as decimal_digits,");
        sb.append(" 10 as num_prec_radix,");
        sb.append(" 'NO_USAGE_RESTRICTIONS' as column_usage,");
        sb.append(" null as remarks,");
        sb.append(" null as char_octet_length,");
        sb.append(" 'YES' as is_nullable");
        sb.append(" from v_catalog.all_tables");
        sb.append(" where table_type <> 'SYSTEM TABLE' and table_type <> 'VIEW'");
        sb.append(" order by catalog_name, schema_name, table_name");
    }

    /**
     * Writes out the query required for SQLGetTypeInfo
     *
     * @param sb string builder for constructing the query
     */
    private void writeTypeInfoQuery(StringBuilder sb)
    {
        // TODO: check auto_unique notion in the datamodel
        sb.append("select type_name as data_type_name,");
        // Type 9 rows report their subtype as data_type and type 10 rows report 1111.
        // sql_data_type below keeps the unmapped value.
        sb.append(" case " + m_ODBCOrJDBC + "_type when 9 then " + m_ODBCOrJDBC + "_subtype when 10 then 1111 else " + m_ODBCOrJDBC + "_type end as data_type,");
        sb.append(" column_size,");

        // build a list of the types we represent. Any types on the backend we don't represent will be null for literal prefix and suffix
        String listOfTypeIDsWeRepresent = new String();
        // Builds a comma-separated id list for the not in tests. Example: ids 23 and 25 give "23,
        // 25, ", and the trailing ", " is cut off. An empty KNOWN_OIDS would make substring throw
        // StringIndexOutOfBoundsException.
        for (int type : BaseDataOID.KNOWN_OIDS)
        {
            listOfTypeIDsWeRepresent += type + ", ";
        }
        listOfTypeIDsWeRepresent = listOfTypeIDsWeRepresent.substring(0, listOfTypeIDsWeRepresent.length() - 2);

        // The when branches are tested in order: unknown type ids first, then numeric types, then
        // array, map and set names, and only then the quote default.
        sb.append(" case when type_id not in (");
        sb.append(listOfTypeIDsWeRepresent);
        // There are no literal prefix/suffixes for numeric types
        sb.append(") then null when " + m_ODBCOrJDBC + "_type in (-5, 2, 8) then null ");
        sb.append(    // And these are the special use cases (so far)
                      "when " + m_ODBCOrJDBC + "_type in (2003) and type_name ilike 'Array[%' then 'ARRAY['  "
                    + "when " + m_ODBCOrJDBC + "_type in (2003) and type_name in ('Array', 'Map' ) then 'ARRAY['  "
                    + "when " + m_ODBCOrJDBC + "_type in (2003) and type_name ilike 'Set[%' then 'SET['  "
                );
        // In Java source "E'\\''" reaches SQL as E'\'', a one-character string holding a single
        // quote.
        sb.append(    // else it's some kind of string
                      "else E'\\'' end as literal_prefix,"
                );

        sb.append(" case when type_id not in (");
        sb.append(listOfTypeIDsWeRepresent);
        sb.append(") then null when " + m_ODBCOrJDBC + "_type in (-5, 2, 8) then null "); // these are the numeric data types (and unknown data types)
        sb.append(    // And these are the special use cases (so far)
                      "when " + m_ODBCOrJDBC + "_type in (2003) then ']' "
                );
        sb.append(    // else it's some kind of string
                      "else E'\\'' end as literal_suffix,"
                );

        sb.append(" creation_parameters as create_param,");
        sb.append(" 1 as nullable,");
        sb.append(" case when " + m_ODBCOrJDBC + "_type in (1, 12, -3, -1, -4, -2) then 1 else 0 end as case_sensitive,");
        sb.append(" 3 as searchable,");
        sb.append(" 0 as unsigned_attribute,");
        sb.append(" case " + m_ODBCOrJDBC + "_type when 2 then 1 else 0 end as fixed_prec_scale,");
        sb.append(" 0 as auto_unique,");
        sb.append(" type_name as local_type_name,");
        sb.append(" min_scale as minimum_scale,");
        sb.append(" max_scale as maximum_scale,");
        sb.append(" " + m_ODBCOrJDBC + "_type as sql_data_type,");
        sb.append(" " + m_ODBCOrJDBC + "_subtype as sql_datetime_sub,");
        sb.append(" 10 as num_prec_radix,");
        sb.append(" null as interval_precision,");
        //TODO: check this once we have an example
        sb.append(" 0 as user_data_type");
        sb.append(" from v_catalog.types");
        sb.append(" order by data_type, data_type_name");
    }

    /**
     * Writes out the query required for functions metadata
     *
     * @param sb string builder for constructing the query
     */
    private void writeFunctionsQuery(StringBuilder sb)
    {
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as catalog_name,");
        sb.append(" schema_name,");
        sb.append(" procedure_name,");
        sb.append(" definition as remarks,");
        sb.append(" 0 as procedure_type,");
        sb.append(" procedure_name || '(' || procedure_argument_types || ')' as specific_name");
        sb.append(" from v_internal.vs_procedures");
        sb.append(" where user_defined"); // limit to user-defined functions
        sb.append(" order by catalog_name, schema_name, procedure_name, specific_name");
    }

    /**
     * Writes out the query required for procedures metadata
     *
     * @param sb string builder for constructing the query
     */
    private void writeProceduresQuery(StringBuilder sb)
    {
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as catalog_name,");
        sb.append(" schema_name,");
        sb.append(" procedure_name,");
        // TODO: fetch definition from procedure columns metadata
        sb.append(" null as num_input_params,");
        sb.append(" null as num_output_params,");
        sb.append(" null as num_result_sets,");
        sb.append(" definition as remarks, ");
        sb.append(DatabaseMetaData.procedureResultUnknown);
        sb.append(" as procedure_type,");
        sb.append(" procedure_name || '(' || procedure_argument_types || ')' as specific_name");
        sb.append(" from v_internal.vs_procedures");
        sb.append(" where user_defined"); // limit to user-defined procedures
        sb.append(" order by catalog_name, schema_name, procedure_name, specific_name");
    }


    /**
     * Writes out the query required for function columns metadata
     *
     * @param sb string builder for constructing the query
     */
    private void writeFunctionColumnsQuery(StringBuilder sb)
    {
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as catalog_name,");
        sb.append(" proc_schema as schema_name,");
        sb.append(" proc_name as procedure_name,");
        sb.append(" column_name,");
        // JDBC 4 functionColumn reserves 5 for return value
        sb.append(" case column_type when 5 then 4 else column_type end as procedure_column_type,");
        sb.append(" case when sql_datetime_sub = " + 10 + " then 1111 else data_type end as data_type,");
        sb.append(" type_name as data_type_name,");
        sb.append(" column_size," );
        sb.append(" buffer_length,");
        sb.append(" decimal_digits,");
        sb.append(" num_prec_radix,");
        sb.append(" nullable,");
        sb.append(" remarks,");
        sb.append(" column_size as char_octet_length,");
        sb.append(" ordinal_position,");
        sb.append(" is_nullable,");
        sb.append(" specific_proc_name as specific_name,");
        sb.append(" 0 as user_data_type");
        sb.append(" from v_internal.odbc_procedure_columns");
        // this order by matches generic metadata, though this query includes catalog_name
        sb.append(" order by catalog_name, schema_name, procedure_name, procedure_column_type, ordinal_position");
    }


    /**
     * Writes out the query required for procedure columns metadata
     *
     * @param sb string builder for constructing the query
     */
    private void writeProcedureColumnsQuery(StringBuilder sb)
    {
        String catalog = m_connection.getCatalogName();
        sb.append("select ");
        sb.append(catalog);
        sb.append(" as catalog_name,");
        sb.append(" proc_schema as schema_name,");
        sb.append(" proc_name as procedure_name,");
        sb.append(" column_name,");
        sb.append(" column_type as procedure_column_type,");
        sb.append(" case when sql_datetime_sub = " + 10 + " then 1111 else data_type end as data_type,");
        sb.append(" type_name as data_type_name,");
        sb.append(" column_size," );
        sb.append(" buffer_length,");
        sb.append(" decimal_digits,");
        sb.append(" num_prec_radix,");
        sb.append(" nullable,");
        sb.append(" remarks,");
        sb.append(" null as column_def,");
        sb.append(" sql_data_type,");
        sb.append(" sql_datetime_sub,");
        sb.append(" column_size as char_octet_length,");
        sb.append(" ordinal_position,");
        sb.append(" is_nullable,");
        sb.append(" 0 as user_data_type,"); //TODO: check this once we have an example
        sb.append(" specific_proc_name as specific_name");
        sb.append(" from v_internal.odbc_procedure_columns");
        // this order by matches generic metadata, though this query includes catalog_name
        sb.append(" order by catalog_name, schema_name, procedure_name, procedure_column_type, ordinal_position");
    }


    /**
     * Private implementation of IResultSet work in a DSII-specific manner.
     */
    private class VMetadataResultSet implements IResultSet
    {
        /**
         * Construct the result set
         *
         * @param rowDescription description of output columns
         * @param rows list of rows returned from the server
         */
        public VMetadataResultSet(ArrayList<ColumnDescription> rowDescription, ArrayList<RowData> rows)
        {
            m_rowDescription = rowDescription;
            m_rows = rows;
            m_numRows = m_rows.size();
            // The cursor starts before the first row. getData is only valid after moveToNextRow
            // has returned true, since index -1 would make m_rows.get throw.
            m_rowIdx = -1;
            m_rowIdxLock = new Object();
            // Session parameters for deserializing are read once here and reused for every value.
            m_deserializeSessionParameters =
                TypeUtils.getSessionParametersForDeserialize(m_connection);
        }

        /**
         * The result set is read-only; row edits, cursor type and fetch size settings are accepted
         * and ignored.
         */
        @Override
        public void appendRow()
        {
            return;
        }

        @Override
        public void close()
        {
            return;
        }

        @Override
        public void closeCursor()
        {
            return;
        }

        @Override
        public void deleteRow()
        {
            return;
        }

        @Override
        public boolean getData(int colId, long offset, long length, DataWrapper data) throws ErrorException
        {
            // The constructor takes ColumnDescription entries, so this cast always holds.
            ColumnDescription desc = (ColumnDescription) m_rowDescription.get(colId);
            RowData row;
            // Only the row lookup is locked; deserializing runs outside the lock.
            synchronized(m_rowIdxLock)
            {
                row = m_rows.get(m_rowIdx);
            }
            return TypeUtils.deserialize(desc, offset, length, data, row.getColumnAt(colId),
                    m_deserializeSessionParameters);
        }

        @Override
        public int getFetchSize()
        {
            return 0;
        }

        @Override
        public ArrayList<? extends IColumn> getSelectColumns()
        {
            return m_rowDescription;
        }

        @Override
        public long getRowCount()
        {
            return m_rows.size();
        }

        @Override
        public boolean hasRowCount() {
            // We always have row count of metadata query result set.
            return true; 
        }

        @Override
        public boolean hasMoreRows()
        {
            boolean result;
            synchronized(m_rowIdxLock)
            {
                // With no rows both the index and m_numRows - 1 are -1, so this is false from the
                // start.
                result = m_rowIdx != (m_numRows - 1);
            }
            return result;
        }

        @Override
        public boolean moveToNextRow()
        {
            synchronized(m_rowIdxLock)
            {
                // Never moves past the last row; once there, further calls return false and the
                // index stays put.
                if(m_rowIdx < m_numRows - 1)
                {
                    ++m_rowIdx;
                    return m_rowIdx != m_numRows;
                }
                return false;
            }
        }

        @Override
        public void onFinishRowUpdate()
        {
            return;
        }

        @Override
        public void onStartRowUpdate()
        {
            return;
        }

        @Override
        public boolean rowDeleted()
        {
            return false;
        }

        @Override
        public boolean rowInserted()
        {
            return false;
        }

        @Override
        public boolean rowUpdated()
        {
            return false;
        }

        @Override
        public void setCursorType(CursorType cursorType)
        {
            return;
        }

        @Override
        public void setDataNeeded(int colId, boolean needed)
        {
            return;
        }

        @Override
        public boolean getDataNeeded(int colId)
        {
            // Every column is always treated as needed, whatever setDataNeeded was told.
            return true;
        }

        @Override
        public void setFetchSize(int rows)
        {
            return;
        }

        @Override
        public boolean writeData(
            int colId, DataWrapper data, long offset, boolean continued)
        {
            return false;
        }

        @Override
        public boolean supportsHasMoreRows()
        {
            return true;
        }

        @Override
        public void registerWarningListener(IWarningListener warningListener)
        {
            //no-op
        }

        /**
         * Column description
         */
        private final ArrayList<? extends IColumn> m_rowDescription;
        /**
         * Rows in the returned entity
         */
        private final ArrayList<RowData> m_rows;
        /**
         * Current row index
         */
        private int m_rowIdx;
        /**
         * Lock for setting the row idx (may not be needed)
         */
        private Object m_rowIdxLock;
        /**
         * Number of rows in this data source
         */
        private final int m_numRows;

        private HashMap<String, Object> m_deserializeSessionParameters;
    }

    // Connection on which the query is executed
    private VConnection m_connection;

    // Executes queries using simple protocol
    private SimpleQueryExecutor m_queryExecutor;

    // Type of the query
    private MetadataSourceID m_type;

    // Connection logger
    private DSILogger m_log;

    // Query result set
    private IResultSet m_results;

    // Escape character specified in restriction
    private String m_escapeChar;

    // Filter is as a client identifier or pattern
    private boolean m_filterAsIdentifier;

    // Description of the result set
    private ArrayList<? extends IColumn> m_rowDescription;

    // Map of metadata source tag to index of the column
    private EnumMap<MetadataSourceColumnTag, Integer> m_tagToColIndexMap;

    // Map of metadata source tag to SQL type of the column
    private EnumMap<MetadataSourceColumnTag, Short> m_tagToTypeMap;

    // strings representing odbc/jdbc used in building queries
    private String m_ODBCOrJDBC;

    // Restrictions applied to filter values of result columns
    private Map<MetadataSourceColumnTag, String> m_restrictions;
}
