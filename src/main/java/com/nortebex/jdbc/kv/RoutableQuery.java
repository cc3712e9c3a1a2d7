package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.jdbc.kv.ProjectionMetadata.ProjectionColumnMetadata;
import com.nortebex.jdbc.kv.ProjectionMetadata.ProjectionRanking;
import com.nortebex.parser.Tokenizer;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TypeUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Runs a single-table query on a node that holds the rows for the given predicate values, picking
 * the node from projection segmentation hashes.
 */
class RoutableQuery {
	VerticaRoutableConnection parentConn;
	VConnection vConn;
	KVLogger log;
	// the table properties
	String schema;
	String table;
	RoutableConnectionPool pool;
	TableMetadata metadata;
	TableMetadataCache metaCache;
	SQLWarningChainer warnings;
	AtomicLong parentEpoch;

	// projection and node used by the last query run
	ProjectionMetadata lastProjUsed;
	String lastNodeUsed;

	RoutableQuery(RoutableConnectionInternal parent, String s, String t,
		SQLWarningChainer outerWarnings) throws SQLException {
		parentConn = parent.getRoutableConnection();
		vConn = parent.getConnection();
		// Names are lowercased with Locale.ROOT so metadata lookups do not depend on the default
		// locale; a null schema becomes "", and an empty table name is rejected.
		schema = null == s ? "" : s.toLowerCase(Locale.ROOT);
		if (null == t || "".equals(t))
			throw KVErrors.InvalidTableName.makeException(t);
		table = t.toLowerCase(Locale.ROOT);
		pool = parent.getPool();
		log = parent.getLog();
		metaCache = parent.getMetaCache();
		parentEpoch = parent.getEpoch();
		warnings = outerWarnings;
		// Metadata is read once here, so later schema changes are not seen by this query object.
		metadata = metaCache.getMetadata(schema, table, warnings);
	}

	ResultSet execute(Map<String, Object> predicates,
		Set<String> predicateExprs, List<OutputColumn> outputs,
		List<SortColumn> sortCols, String stmt)
		throws SQLException
	{
		return execute(predicates, predicateExprs, outputs, sortCols,
			stmt, true);
	}
	ResultSet executeSQLQuery(String sql, Map<String, Object> limiters)
		throws SQLException
	{
		return execute(limiters, null, null, null, sql, false);
	}		
	/**
	 * When isGet is true, the statement is a template rewritten by rewriteQuery; otherwise it is
	 * wrapped whole in a KV-hinted subselect. Output columns affect projection choice only for
	 * gets.
	 */
	ResultSet execute(Map<String, Object> predicates,
		Set<String> predicateExprs, List<OutputColumn> outputs,
		List<SortColumn> sortCols, String stmt, boolean isGet)
		throws SQLException
	{
		// generate list of valid projection options (one of which must
		// be used for query)
		List<ProjectionRanking> projs = this.metadata.
			getProjectionsFor(predicates.keySet(),
			isGet ? outputs : new ArrayList<OutputColumn>());
		if (projs.isEmpty())
			throw KVErrors.NotEnoughPredicates.makeException();

		// assemble list of nodes to query.  All projections one can
		// get from their cluster are in the below list.
		List<String> nodes = new ArrayList<>();
		// This map stores the proj metadata that should be used
		// for the query on the node used as the key.
		Map<String, ProjectionMetadata> projNodeMap = new HashMap<>();
		// Projections are visited in ranking order, so the first projection mapped to a node is
		// the one used there. The nodes list keeps that order and has no duplicates.
		for (ProjectionRanking r : projs) {
			ProjectionMetadata pmeta = r.proj;
			VHash hash = new VHash();
			// for a projection, the hash of the segmentation columns
			// is needed.
			for (ProjectionColumnMetadata cm :
				pmeta.getSegmentationColumns())
			{
				// Values are hashed in the projection's segmentation column order so the hash
				// matches the node layout.
				hash.addByType(predicates.get(cm.nameInTable),
					this.metadata.getColumnType(cm.nameInTable),
					this.metadata.getColumnTypeMod(cm.nameInTable));
			}

			if (pmeta.isSegmented) {
				// for segmented projection, the hash of the segmentation
				// columns is used to determine which node has the data
				// required for the query.
				String nodeName = pmeta.getNodeFor(hash.getHash());
				if (!projNodeMap.containsKey(nodeName)) {
					nodes.add(nodeName);
					projNodeMap.put(nodeName, pmeta);
				}
			} else {
				// An unsegmented projection has a copy on every node, so every node is a
				// candidate.
				for (String node : pmeta.getAllNodes()) {
					if (!projNodeMap.containsKey(node)) {
						nodes.add(node);
						projNodeMap.put(node, pmeta);
					}
				}
			}
		}
        // Track which nodes have been tried, to avoid re-trying a
		// single node
        List<String> remainingNodes = nodes;
		
		while (true) {
			if (remainingNodes.isEmpty()) {
				throw KVErrors.ClusterFailedNoConnections.makeException();
			}
            // get a connection to one of the given nodes
			RoutableConnection rc = pool.getConnection(remainingNodes, !isGet);
            boolean discardConnection = false;
			// This proj used for query.
			ProjectionMetadata projMeta = projNodeMap.get(rc.node);
			try {
				if (isGet) {
					// modify statement to route the query and have the
					// statement be projection-chosen.
					String outputQuery = rewriteQuery(stmt, predicates, 
						predicateExprs, outputs, sortCols, projMeta, true);
					return runQueryOnRoutableConn(rc, outputQuery, 
						projMeta);
				} else {
					String trimmedStmt = stmt;
					// remove trailing semicolon
					if (trimmedStmt.charAt(trimmedStmt.length() - 1) == ';') {
						trimmedStmt = trimmedStmt.substring(0, trimmedStmt.length() - 1);
					}
					// wrap the statement in a /*+KV*/ query, with the
					// projection offset when one is known
					if (projMeta.offset >= 0) {
						return runQueryOnRoutableConn(rc, "SELECT /*+KV(O" + projMeta.offset + ")*/"
								+ " * FROM ( " + trimmedStmt + ") TMP", projMeta);
					} else {
						return runQueryOnRoutableConn(rc, "SELECT /*+KV*/ * FROM ( " +
								trimmedStmt + ") TMP", projMeta);
					}
				}
			} catch (SQLException e) {
				log.logError("Failed to execute get on " + projMeta.schema + "." +
					projMeta.name + " on node " + rc.node, e);
				// On a connection-level failure, the node is dropped and its connection destroyed.
				// discardConnection stops finally from returning it to the pool, and the loop
				// tries the next node.
				if (e instanceof SQLRecoverableException ||
					e instanceof SQLNonTransientConnectionException) 
				{
                    // If the connection failed, drop this node and retry
                    // on the remaining nodes
                    warnings.add(KVErrors.ConnectionFailedGetRetried.makeWarning
                            (e, rc.node));
					remainingNodes.remove(rc.node);
					log.logInfo("Retrying query as multi-node");
                    pool.destroyConnection(rc);
                    discardConnection = true;
					continue;
				} else {
                    // the query execution has failed if the error is on restriction
                    // violation, the query will be retyed in multi-node mode without
                    // connection close.
					switch (e.getErrorCode()) {
						// Error 2242 is retried on the same connection without the KV hint unless
						// multi-node plans must fail. The rollback runs even if the retry throws.
						case 2242:
							if (!getFailOnMultiNodePlans()) {
								warnings.add(KVErrors.GetRetriedAsMultinode.makeWarning());
								ResultSet ret = null;

								try {
									if (isGet) {
										// modify statement to route
										// the query and have the
										// statement be projection-chosen
										String outputQuery = rewriteQuery(stmt, 
												predicates, predicateExprs, outputs, sortCols, projMeta, false);
										ret = runQueryOnRoutableConn(rc, 
												outputQuery, projMeta);
									} else {
										ret = runQueryOnRoutableConn(rc, stmt, projMeta);
									}
								} finally {
									rc.conn.rollback();
								}
								return ret;
							}
							// Falls through to rethrow the original exception.
							break;
						case 2624:
							throw e;
					}
				}
				throw e;
			} finally {
				// The connection goes back to the pool on success and on every failure except a
				// connection failure.
				if (!discardConnection && null != rc) {
					pool.returnConnection(rc);
				}
			}
		}
	}

	/**
	 * The projection and node are recorded in finally, so they describe the last attempt even when
	 * it failed.
	 */
	private ResultSet runQueryOnRoutableConn(RoutableConnection rc, String q, ProjectionMetadata pmeta)
			throws SQLException
	{
		if (log.isEnabled()) {
			log.logDebug("Executing " + q +" on node " + rc.node);
		}
		try {
			return runQueryOnSqlConn(rc.conn, q);
		} finally {
			this.lastProjUsed = pmeta;
			this.lastNodeUsed = rc.node;
		}
	}
	/**
	 * Rows are copied into a read-only CachedRowSet so the statement can be closed and the pooled
	 * connection reused. The whole result is held in memory.
	 */
	private ResultSet runQueryOnSqlConn(Connection conn, String stmt)
		throws SQLException
	{
		Statement streamStatement = null;
		ResultSet stream = null;
		try {
			streamStatement = conn.createStatement();
			stream = streamStatement.executeQuery(stmt);
			// Warnings are collected before the statement is closed.
			SQLWarning w = streamStatement.getWarnings();
			if (null != w)
				warnings.add(w);
			// Cache the result set so it stays readable after the
			// statement and result set below are closed
			CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
			rs.populate(stream);
			rs.setReadOnly(true);
			return rs;
		} finally {
			if (null != stream)
				stream.close();
			if (null != streamStatement)
				streamStatement.close();
		}
	}
	private String rewriteQuery(String query,
		Map<String, Object> predicates, Set<String> predicateExprs,
		List<OutputColumn> output, List<SortColumn> sortCol,
		ProjectionMetadata proj, boolean addKvHint)
		throws SQLException
	{
		StringBuilder ret = new StringBuilder(query.length() * 2);
		long epoch = parentEpoch.get();
		// -1 means no consistent read is active; otherwise the query is pinned to that epoch.
		if (epoch > -1) {
			ret.append("at epoch ");
			ret.append(epoch);
			ret.append(" ");
		}
		// put after SELECT
		ret.append(query, 0, 7);
		if (addKvHint) {
			ret.append("/*+KV*/ ");
		}
		// put after FROM tbl
		int qmark = query.indexOf("?");
		ret.append(query, 7, qmark);
		// begin subselect
		ret.append("(select ");
		{
			boolean first = true;
			// output table columns, aliased if necessary to table
			// names.
			for (ProjectionColumnMetadata c : proj.getColumns()) {
				if (!first)
					ret.append(",");
				else
					first = false;
				ret.append(Tokenizer.quoteIdentifier(c.nameInProj));
				// Columns are aliased back to table names so the outer query can use table column
				// names.
				if (!c.nameInTable.equals(c.nameInProj))
					ret.append(" as ").
						append(Tokenizer.quoteIdentifier(c.nameInTable));
				ret.append(" ");
			}
			// if there are any flex extra columns, output or order by columns,
			// add them in since they're needed for flex postfiltering
			if (metadata.isFlexTable()) {
				Set<String> addedFlexCols = new HashSet<String>();
				for (OutputColumn oc : output) {
					if (!oc.isExpr && proj.getProjColName(oc.colOrExpr) == null) {
						if (!first)
							ret.append(",");
						else
							first = false;
						ret.append(Tokenizer.quoteIdentifier(oc.colOrExpr));
						ret.append(" ");
						addedFlexCols.add(oc.colOrExpr);
					}
				}
				for (SortColumn sc : sortCol) {
					if (proj.getProjColName(sc.col) == null && !addedFlexCols.contains(sc.col)) {
						if (!first)
							ret.append(",");
						else
							first = false;
						ret.append(Tokenizer.quoteIdentifier(sc.col));
						ret.append(" ");
						addedFlexCols.add(sc.col);
					}
				}
			}
		}
		// from schema.tbl/proj
		ret.append("from ");
		// An empty schema leaves the projection name unqualified.
		if (!proj.schema.equals("")) {
			ret.append(Tokenizer.quoteIdentifier(proj.schema)).append(".");
		}
		ret.append(Tokenizer.quoteIdentifier(proj.name));
		ret.append(" where ");
		{
			Set<String> otherPredicates = new HashSet<String>();
			otherPredicates.addAll(predicates.keySet());
			// predicates rewritten with column names from projection; however
			// the seg predicates get added first to ensure the node can
			// be correctly chosen (for unsegmented columns, mapping to
			// the correct projection instead of simply first projection
			// match is needed)
			boolean first = true;
			for (ProjectionColumnMetadata c : proj.getSegmentationColumns()) {
				otherPredicates.remove(c.nameInTable);
				Object value = predicates.get(c.nameInTable);
				int typ = 
					this.metadata.getColumnType(c.nameInTable);
				addPredicate(ret, first, c.nameInProj, value, typ);
				first = false;
			}
			// These come from a HashSet, so their order in the WHERE clause is unspecified.
			for (String col : otherPredicates) {
				Object value = predicates.get(col);
				int typ = this.metadata.getColumnType(col);
				addPredicate(ret, first, proj.getProjColName(col),
					value, typ);
				first = false;
			}
			// Predicate expressions are appended verbatim.
			for (String p : predicateExprs) {
				ret.append(first ? "" : " AND ").append(p);
				first = false;
			}
		}
		ret.append(")");
		// $query, starting with the char after the '?'
		ret.append(query, qmark + 1, query.length());
		return ret.toString();
	}
	
	/**
	 * Each predicate ends with a space, so the next "AND " needs no leading space.
	 */
	private static void addPredicate(StringBuilder ret,
		boolean first, String col, Object value, int typ)
	{
		if (!first) 
			ret.append("AND ");
		ret.append(Tokenizer.quoteIdentifier(col));
		// null-safe comparison for NULL values
		if (null == value) {
			// "= NULL" never matches, so the null-safe <=> is used to match NULL rows.
			ret.append("<=>").append("NULL");
		} else {
			ret.append("=");
			if (value instanceof Number) {
				ret.append(value.toString());
			} else if (value instanceof byte[]) {
				ret.append("hex_to_binary('0x");
				appendBytesAsHex((byte[])value, ret);
				ret.append("')");
			} else if (value instanceof Date) {
				appendDateTimeType(ret, (Date)value,
					Calendar.getInstance(), typ);
			} else if (value instanceof Calendar) {
				Calendar cal = (Calendar)value;
				appendDateTimeType(ret, cal.getTime(),
					cal, typ);
			} else {
				// Single quotes are doubled, so O'Brien becomes 'O''Brien'.
				ret.append("'").append(value.toString().replace("'", "''")).append("'");
			}
		}
		ret.append(" ");
	}

	void close() throws SQLException {
	}
	
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking avoids sign
     * extension, so (byte)-1 gives "ff".
     */
    private static final char[] hex =
        {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
         'a', 'b', 'c', 'd', 'e', 'f'};
    private static void appendBytesAsHex(byte[] b, StringBuilder ret) {
        for (int x = 0; x < b.length; ++x) {
            ret.append(hex[(b[x] & 0xF0) >>> 4]);
            ret.append(hex[b[x] & 0x0F]);
        }
    }
    private final static String dateFormat = "yyyy-MM-dd";
    private final static String timeFormat = "HH:mm:ss.SSS";
    private final static String timeTzFormat = "HH:mm:ss.SSS";
    private final static String tsFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private final static String tsTzFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    /**
     * DATE is formatted without a time and TIME without a date; every other type gets a full
     * timestamp with a zone offset. The calendar supplies the time zone, and a new
     * SimpleDateFormat is built per call because instances are not thread-safe.
     */
    private static void appendDateTimeType(StringBuilder ret, Date val, Calendar c,
			int typ)
	{
        String format;
        switch (typ) {
            case Types.DATE:
                format = dateFormat;
                break;
            case Types.TIME:
                format = timeFormat;
                break;
            default:
                format = tsFormat;
                break;
        }
        SimpleDateFormat parseFormat = new SimpleDateFormat(format);
		ret.append("'");
		parseFormat.setCalendar(c);
        ret.append(parseFormat.format(val));
        ret.append("'");
    }

	/**
	 * Throws TypeNotSupported when the value cannot be compared with the column. Types.OTHER is
	 * reported as "<UDType>", and a type-name lookup error is rethrown unchecked.
	 */
	public void checkTypeSupported(String colName, Object value)
		throws SQLException
	{
		if (!metadata.isValuesTypeCompatible(colName, value)) {
			int type = metadata.getColumnType(colName);
			String typeName = null;
			try {
				typeName = (type == Types.OTHER ? 
						"<UDType>" :
						TypeUtils.getTypeName(TypeUtils.getOIDFromSQLType(type), -1));
			} catch (ClientErrorException e) {
				throw new RuntimeException(e);
			}
			throw KVErrors.TypeNotSupported.makeException(
					value == null ? "<null>" :
					value.getClass().getName(), typeName);
		}
	}

	boolean getFailOnMultiNodePlans() {
		return vConn.getFailOnMultiNodePlans();
	}
}
