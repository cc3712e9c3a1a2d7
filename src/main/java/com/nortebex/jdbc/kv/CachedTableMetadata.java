package com.nortebex.jdbc.kv;

import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TypeUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cached version of RawTableMetadata
 * <p/>
 * Get raw metadata from cache, if it doesn't exist or is out of date, refresh it
 */
class CachedTableMetadata implements TableMetadata {
    String key;
    SQLWarningChainer warnings;
    TableMetadataCache tmc;
    String schema, table;

    public CachedTableMetadata(TableMetadataCache mdc, String schema,
                               String table, SQLWarningChainer warnings) throws SQLException {
        // A null schema becomes "". loadMetadata then omits the schema qualifier and uses "public"
        // in the catalog filter.
        this.schema = schema != null ? schema.trim() : "";
        this.key = mdc.makeKey(this.schema, table);
        this.tmc = mdc;
        this.table = table;
        this.warnings = warnings;
        // Load metadata (or reuse what is in the cache)
        get(key, this.schema, table);
    }

    /**
     * Get the table metadata from the cache or create it and add it to the cache if not already there
     */
    private RawTableMetadata get(String key, String schema, String table) throws SQLException {
        // A fresh entry is built on every call. It is used only if putIfAbsent stores it, that is,
        // when no entry existed for the key.
        RawTableMetadata raw = new RawTableMetadata(tmc.pool, schema, table);
        RawTableMetadata cached = null;
        // Get or create the current entry in the cache
        cached = (RawTableMetadata) tmc.cache.putIfAbsent(key, raw);
        try {
            // If we actually created an entry
            if (cached == null) {
                // The thread that stored the entry loads it. Other threads get the same object and
                // block on its initLock in initialize until that load ends.
                raw.initialize(warnings);
                // A freshly loaded entry skips the age check.
                return raw;
            } else {
                // If we got a cache hit for metadata, make sure it has been loaded
                cached.initialize(warnings);
            }

            // How long to keep metadata, in milliseconds
            long timeout = tmc.pool.vConn.getMetadataCacheLifetime() * 1000L;
            // If metadata is out of date, throw it out and re grab it
            if (System.currentTimeMillis() - cached.createTime.get() > timeout) {
                // The two-argument remove deletes only if the key still maps to this object, so a
                // newer entry from another thread is kept. The recursive call then stores and
                // loads a new one.
                tmc.cache.remove(key, cached);
                return get(key, schema, table);
            }
            return cached;
        } catch (SQLException e) {
            // A failed entry is dropped so the next call starts a new load instead of reusing
            // partial data.
            if (cached == null) {
                tmc.cache.remove(key, raw);
            } else {
                tmc.cache.remove(key, cached);
            }
            throw e;
        }
    }

    public boolean isFlexTable() throws SQLException {
        // Each accessor goes through get(), so every call checks expiry and may trigger a reload.
        return get(key, schema, table).isFlexTable();
    }

    public boolean containsColumn(String column) throws SQLException {
        return get(key, schema, table).containsColumn(column);
    }

    public boolean isValuesTypeCompatible(String column, Object value) throws SQLException {
        return get(key, schema, table).isValuesTypeCompatible(column, value);
    }

    public int getColumnType(String column) throws SQLException {
        return get(key, schema, table).getColumnType(column);
    }

    public int getColumnTypeMod(String column) throws SQLException {
        return get(key, schema, table).getColumnTypeMod(column);
    }

    public List<ProjectionMetadata.ProjectionRanking> getProjectionsFor(Set<String> useColumns, List<OutputColumn> outputCols) throws SQLException {
        return get(key, schema, table).getProjectionsFor(useColumns, outputCols);
    }

    // Table metdata is mutable and of indeterminate complete state
    // It is created when a table is used and is updated if more information
    // on the table is needed
    static class RawTableMetadata implements TableMetadata {
        final RoutableConnectionPool pool;
        final String schema;
        final String table;
        /**
         * The atomic value lets initialize test for completion without taking the lock.
         */
        AtomicLong createTime; // complete if != 0, measured in milliseconds since the epoch
        ReentrantLock initLock; // locked when the metadata is being updated
        volatile SQLException loadEx; // The exception thrown when loading metadata (if any)

        final Map<String, ProjectionMetadata> projections; // map of projection_name to metadata

        // set of column names for that table
        final Set<String> tableColNames;

        // ordered list of the table's columns, used when all columns are requested
        final List<OutputColumn> tableColList;

        // map of column names to their types
        final Map<String, Integer> columnTypes;

        // map of column names to their type mods
        final Map<String, Integer> columnTypeMods;

        boolean isFlexTable;
        boolean tableIsProjection = false;

        /**
         * Groups: 1 full schema.projection name, 2 segmented flag, 3 segmentation columns, 4 K, 5
         * buddy names, 6 node names. Only entries marked Safe: Yes and UptoDate: Yes match.
         */
        private static final Pattern projPattern = Pattern.compile("([\\w\\-_\\.]+) \\[Segmented: (\\w+)\\] \\[Seg Cols: ([\\w_\\-\",\\. ]*)\\] \\[K: ([\\d+])\\] \\[([\\w_\\- ,\\.]+)\\] \\[Safe: Yes\\] \\[UptoDate: Yes\\] \\[Node: ([\\w\\-_,\\.]*)]");
        /**
         * A single empty list is shared by every flex table.
         */
        private static final List<OutputColumn> flexTableOutputCols = new ArrayList<OutputColumn>(0);

        public RawTableMetadata(RoutableConnectionPool pool, String schema, String table) {
            this.pool = pool;
            this.schema = schema;
            this.table = table;
            projections = new HashMap<String, ProjectionMetadata>();
            tableColNames = new HashSet<String>();
            tableColList = new ArrayList<OutputColumn>();
            columnTypes = new HashMap<String, Integer>();
            columnTypeMods = new HashMap<String, Integer>();
            // When createTime == 0 the metadata is incomplete, otherwise if time has passed it's complete
            createTime = new AtomicLong(0);
            initLock = new ReentrantLock();
        }

        // if the table metadata is incomplete, initialize it
        void initialize(SQLWarningChainer chainer) throws SQLException {
            // If we haven't loaded/updated this lazily yet
            if (createTime.get() == 0) {
                // don't allow more than one thread to update information at a time
                initLock.lock();
                try {
                    // The second check under the lock stops threads that waited during a load from
                    // loading again.
                    if (createTime.get() == 0) {
                        loadMetadata(chainer);
                    } else if (loadEx != null) {
                        // If metadata was already loading, and there was an error, rethrow it
                        throw loadEx;
                    }
                } finally {
                    initLock.unlock();
                }
            }
        }

        public boolean containsColumn(String column) throws SQLException {
            return tableColNames.contains(column);
        }

        /**
         * Checks to see if values passed in are compatible with the data types of their corresponding columns.
         *
         * @param column The column we are inserting into
         * @param value  The value we are inserting into the column
         * @return True if value is compatible with the column datatype, else false
         * @throws SQLException
         */
        public boolean isValuesTypeCompatible(String column, Object value) throws SQLException {
            // Can't check to see if bytes have a compatible column type. The user just picks
            // a types and we give back the raw bytes associated with them. They are on their own if they
            // insert an int into a varchar
            //
            // This could also correspond to an unsupported type
            int columnType = columnTypes.get(column);
            // Callers must pass a column known to containsColumn: a missing entry unboxes to a
            // NullPointerException. The types listed here, including unsupported ones stored as
            // OTHER at load time, are reported incompatible even for null values.
            if ((columnType == Types.OTHER)
                    || columnType == Types.DECIMAL
                    || columnType == Types.BINARY
                    || columnType == Types.VARBINARY
                    || columnType == Types.LONGVARBINARY) {
                return false;
            }

            // We can always insert null values into columns. We just can't get metadata on those column type
            if (value == null) {
                return true;
            }
            switch (columnType) {
                case Types.LONGNVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    return (value instanceof String);
                case -11: // UUID column type
                    return (value instanceof UUID);
                case Types.BIT:
                case Types.BOOLEAN:
                    return value instanceof Boolean;
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    return (value instanceof Number);
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    return value instanceof byte[];
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // java.util.Date also covers the java.sql Date, Time and Timestamp subclasses.
                    return (value instanceof Date || value instanceof Calendar);
                default:
                    // Fall through here for unsupported types
                    return false;
            }
        }

        public int getColumnType(String column) throws SQLException {
            // As above, an unknown column throws NullPointerException on unboxing; the same holds
            // for the type-mod lookup.
            return columnTypes.get(column);
        }

        public int getColumnTypeMod(String column) throws SQLException {
            return columnTypeMods.get(column);
        }

        public List<ProjectionMetadata.ProjectionRanking> getProjectionsFor(Set<String> useColumns,
                                                         List<OutputColumn> outputCols) throws SQLException {
            List<ProjectionMetadata.ProjectionRanking> candidates = new ArrayList<ProjectionMetadata.ProjectionRanking>(projections.size());
            for (ProjectionMetadata pm : projections.values()) {
                // Certain operations require we return all columns, we covert that to the list of all
                // columns here
                if (outputCols.size() == 0) {
                    outputCols = tableColList;
                }

                if (isFlexTable) {
                    // Flex tables are checked against an empty output column list
                    outputCols = flexTableOutputCols;
                }

                if (pm.canServiceQuery(useColumns, outputCols)) {
                    int rank = pm.calculateRank(useColumns);
                    candidates.add(new ProjectionMetadata.ProjectionRanking(rank, pm));
                }
            }
            Collections.sort(candidates);
            return candidates;
        }

        // Get metadata for a table, writes it to projections
        // Postcondition: metadata is complete and ready to use
        void loadMetadata(SQLWarningChainer warnings) throws SQLException {
            if (pool.log.isEnabled())
                pool.log.logDebug("Getting metadata for table " + schema + "." + table);

            // Clear metadata in case it was loading before
            projections.clear();
            tableColNames.clear();
            tableColList.clear();
            columnTypes.clear();
            columnTypeMods.clear();

            RoutableConnection anyRoutableConn = pool.getAnyConnection();
            Statement tmdQ = null;
            try {
                Connection anyConn = anyRoutableConn.conn;
                tmdQ = anyConn.createStatement();
                // Escape single quotes so the names stay inside their string literals
                String escapedTable = table.replace("'", "''");
                String escapedSchema = schema.replace("'", "''");
                // Schema s and table t give quote_ident('s') || '.' || quote_ident('t'). An empty
                // schema leaves just the table part.
                String schemaWrap = "quote_ident('" + escapedTable + "')";
                if (!schema.equals("")) {
                    schemaWrap = "quote_ident('" + escapedSchema + "') || '.' || " + schemaWrap;
                }
                ResultSet projMetr = tmdQ.executeQuery(
                        "select get_kv_projection_metadata(" + schemaWrap + ")");
                // No row and blank text both mean there is no usable projection.
                if (!projMetr.next()) {
                    throw KVErrors.NoCompatibleProjections.makeException(schema + "." + table);
                }
                String projMetadataText = projMetr.getString(1);
                if (projMetadataText == null || projMetadataText.trim().equals("")) {
                    throw KVErrors.NoCompatibleProjections.makeException(schema + "." + table);
                }

                projMetr.close();
                // using projMap, which maps projection names to their segmenting columns,
                // parse projMetadata to create a map of projections to their metadata
                Map<String, String> projMap = new HashMap<String, String>();
                Matcher matcher = projPattern.matcher(projMetadataText);
                while (matcher.find()) {
                    String fullName = matcher.group(1); // full name of projection
                    // The first period splits the schema from the projection name.
                    int idx = fullName.indexOf('.'); // index of period dividing schema and cp name
                    String curSchema = fullName.substring(0, idx);
                    String curProjection = fullName.substring(idx + 1);

                    if (curProjection.equals(table)) {
                        // the table itself is listed as a projection
                        tableIsProjection = true;
                    }
                    boolean segmented = "Yes".equals(matcher.group(2));

                    ProjectionMetadata projMetadata = new ProjectionMetadata(schema, table, curProjection, segmented);
                    // K of "0" means there are no buddies. Otherwise group 5 lists them, separated
                    // by ", ".
                    if (!"0".equals(matcher.group(4))) {
                        projMetadata.buddies = matcher.group(5).split(", ");
                    }
                    // if the projection is segmented, obtain its segmentation mapping from get_projection_segments
                    if (segmented) {
                        ResultSet rs = tmdQ.executeQuery("select vs_segments.offset from vs_segments where " +
                                "vs_segments.proj = (select oid from vs_projections where name ='" + curProjection + "' and schemaname ='" + curSchema + "')");
                        // A projection with no segment row keeps its default offset.
                        if (rs.next()) {
                            projMetadata.offset = (int) rs.getLong(1);
                        }
                        rs.close();
                        projMap.put(projMetadata.name, matcher.group(3)); // add projection to projMap
                        rs = tmdQ.executeQuery("select get_projection_segments('" + fullName + "');");
                        rs.next();
                        // A blank result leaves this projection out of projections, although it
                        // already sits in projMap.
                        if ("".equals(rs.getString(1).trim())) {
                            continue;
                        }
                        // Three lines of pipe-separated values aligned by index: nodes, then
                        // segment ends, then beginnings. "n1|n2\n100|200\n0|101" gives n1 from 0
                        // to 100 and n2 from 101 to 200.
                        String[] segSpaces = rs.getString(1).split("\n");
                        rs.close();
                        String[] nodes = segSpaces[0].split("\\|");
                        String[] endings = segSpaces[1].split("\\|");
                        String[] beginnings = segSpaces[2].split("\\|");
                        for (int i = 0; i < nodes.length; ++i) {
                            long begin = Long.parseLong(beginnings[i]);
                            long end = Long.parseLong(endings[i]);
                            projMetadata.addSegment(nodes[i], begin, end);
                        }
                    } else {
                        // if the projection is unsegmented, there is just one node mapping to the largest token value
                        String[] nodes = matcher.group(6).split(",");
                        for (String node : nodes) {
                            projMetadata.addSegment(node, 0, Long.MAX_VALUE);
                        }
                    }
                    projections.put(projMetadata.name, projMetadata);
                }


                /* We have to get information about the projection columns from catalog tables. We get:
                    -Projection Name - to match up with candidate projections
                    -Logical column name - to check against the query
                    -Projection column name -  to generate an optimized query
                    -Column position in projection - to tell where the projection is sorted by to calculate rank of projections.
                    -Sort order position - to tell what this column was sorted by
                */
                StringBuilder cols = new StringBuilder();
                cols.append("select distinct lower(pr.name) as projection_name, pc.name as projection_column_name, tc.column_name, tc.ordinal_position, co.ordinal_position as projection_ordinal_position, co.sort_position, pc.typeoid as data_type_id, pc.typemod");
                cols.append(" from v_internal.vs_projection_columns as pc join v_internal.vs_projection_column_order as co");
                cols.append(" on (co.column_id = pc.oid)");
                cols.append(" join v_internal.vs_projections as pr on (pc.proj = pr.oid and pr.schemaname ilike '");
                if (!schema.equals("")) {
                    cols.append(escapedSchema);
                } else {
                    cols.append("public");
                }
                cols.append("' )");
                cols.append(" left join v_catalog.columns as tc on (tc.table_id = co.table_id and tc.ordinal_position =  co.table_position)");
                // The epoch column is excluded from the column list.
                cols.append(" where pc.name <> 'epoch' and lower(pr.name) in (");

                // Use projections to get the names of each column in each projection.
                if (projections.isEmpty()) {
                    // An empty projection map has nothing to list in the IN clause and is reported
                    // as no compatible projections.
                    throw KVErrors.NoCompatibleProjections.makeException(schema + "." + table);
                }
                // Builds 'p1','p2' with commas only between names, none trailing.
                int i = 0;
                for (String proName : projections.keySet()) {
                    cols.append("'").append(proName).append("'");
                    if (i < projections.size() - 1) {
                        cols.append(",");
                    }
                    i++;
                }
                cols.append(") order by projection_name, projection_ordinal_position");

                ResultSet columnr = tmdQ.executeQuery(cols.toString());
                boolean tableFullyCover = projections.containsKey(table);

                String colName = null;
                while (columnr.next()) {
                    String proName = columnr.getString("projection_name");
                    // Rows for projections not collected above are ignored.
                    if (!projections.containsKey(proName)) {
                        continue;
                    }

                    ProjectionMetadata meta = projections.get(proName);
                    colName = columnr.getString("column_name");
                    String projColName = columnr.getString("projection_column_name").toLowerCase(Locale.ROOT);

                    // If colName is null that means that the column has to be derived
                    if (colName == null)
                        colName = "";
                    colName = colName.toLowerCase(Locale.ROOT);

                    // Sort positions are made 1-indexed; a NULL sort position sorts last
                    int pos = columnr.getInt("sort_position");
                    // Sort position 0 becomes 1. For NULL, getInt returns 0 and wasNull then
                    // replaces it with MAX_VALUE, so unsorted columns rank last.
                    pos++;
                    if (columnr.wasNull()) {
                        pos = Integer.MAX_VALUE;
                    }

                    // MAX_VALUE means the column does not segment the projection. With
                    // segmentation columns "a, b", column b gets 2.
                    int segpos = Integer.MAX_VALUE; // segmentation position
                    String segName = projMap.get(meta.name);
                    if (segName != null) {
                        String[] segCols = segName.split(", ");
                        for (int k = 0; k < segCols.length; k++) {
                            if (segCols[k].equalsIgnoreCase(colName)) {
                                // for ProjectionMetadata API segmentation position is 1 indexed...
                                segpos = k + 1;
                                break;
                            }
                        }
                    }

                    // If tableFullyCover == true the table itself is a projection,
                    // so the projection column names are used.
                    String nameToAdd = tableFullyCover ? projColName : colName;
                    // Only the first sighting of a name is added. This keeps tableColList free of
                    // duplicates, in order of projection name and then projection ordinal. Empty
                    // names are skipped.
                    if (nameToAdd != null && nameToAdd != "" && tableColNames.add(nameToAdd)) {
                        tableColList.add(new OutputColumn(nameToAdd, false));
                    }

                    // Store information about the columns datatype and typemod
                    int typeId = columnr.getInt("data_type_id");
                    int typeMod = columnr.getInt("typemod");
                    try {
                        // Unknown type OIDs become OTHER with typemod -1, which
                        // isValuesTypeCompatible rejects.
                        int type = TypeUtils.getSQLTypeFromOID(typeId, -1);
                        columnTypes.put(nameToAdd, type);
                        columnTypeMods.put(nameToAdd, typeMod);

                    } catch (IllegalArgumentException e) {
                        // Catches unsupported types at read time rather than bind time.
                        columnTypes.put(nameToAdd, Types.OTHER);
                        columnTypeMods.put(nameToAdd, -1);
                    } catch (ClientErrorException e) {
                        // This should not happen, throw a runtime exception if it does
                        throw new RuntimeException(e);
                    }

                    meta.addColumn(nameToAdd, projColName, segpos, pos);
                }

                // Populate projection metadata
                for (ProjectionMetadata meta : projections.values()) {
                    meta.markComplete();
                    if (pool.log.isEnabled())
                        pool.log.logDebug("Metadata for projection " + schema + "." + meta.name + " updated");
                }

                // Check to see whether this table is a flex table or not
                isFlexTable = tableColNames.contains("__raw__");

                // Cleanup
                anyConn.rollback();
                // createTime is set last, so other threads see the entry as complete only after
                // all maps are filled.
                createTime.set(System.currentTimeMillis());
            } catch (SQLException e) {
                pool.log.logError("Exception when loading metadata from node " + anyRoutableConn.node, e);
                // Non-transient errors propagate. Any other SQLException destroys this connection,
                // adds a warning and reloads on another pooled connection, repeating until a load
                // succeeds or a non-transient error occurs.
                if (e instanceof SQLNonTransientException) {
                    throw e;
                } else {
                    pool.log.logInfo("Retrying metadata query on healthy connection");
                }
                warnings.add(KVErrors.ConnectionFailedMetadataRetried.makeWarning(anyRoutableConn.node));
                pool.destroyConnection(anyRoutableConn);
                // Cleared so the finally block neither closes nor returns the destroyed
                // connection. The nested call handles its own connection.
                anyRoutableConn = null;
                loadMetadata(warnings);
            } finally {
                if (anyRoutableConn != null) {
                    try {
                        // closing the statement closes its open result set too
                        if (tmdQ != null) tmdQ.close();
                    } finally {
                        pool.returnConnection(anyRoutableConn);
                    }
                }
            }
        }

        public boolean isFlexTable() throws SQLException {
            return isFlexTable;
        }
    }
}
