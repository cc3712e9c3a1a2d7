/*
 * Runs a user's SELECT through a RoutableQuery for one table. It turns the limiter names into
 * predicate columns and keeps the query's warnings, which callers can read afterwards.
 */
package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a user's SELECT on the node that holds the rows the limiters (segmentation column values) name.
 */
class VerticaRoutableExecutorImpl implements VerticaRoutableExecutor {
	private final RoutableQuery query;
	/**
	 * The same chain is given to the RoutableQuery, so getWarnings also shows warnings that query
	 * adds while running.
	 */
	private final SQLWarningChainer warnings = new SQLWarningChainer();

	VerticaRoutableExecutorImpl(RoutableConnectionInternal parent, String schema, String table)
		throws SQLException
	{
		query = new RoutableQuery(parent, schema, table, warnings);
	}

	@Override
	public ResultSet execute(String stmt, Map<String, Object> limiters) throws SQLException {
		Map<String, Object> cols = new HashMap<>();
		// Each key is mapped through predicateColumn. If two keys map to the same column, the one
		// iterated later overwrites the other, and HashMap gives no fixed order for that.
		for (Map.Entry<String, Object> e : limiters.entrySet())
			cols.put(VGetImpl.predicateColumn(query, e.getKey(), e.getValue()), e.getValue());
		return query.executeSQLQuery(stmt, cols);
	}

	@Override
	public ResultSet execute(String stmt, String limiterCol, Object limiterVal) throws SQLException {
		Map<String, Object> limiters = new HashMap<>();
		// Wraps the single limiter in a one-entry map so both overloads use the same path.
		limiters.put(limiterCol, limiterVal);
		return execute(stmt, limiters);
	}

	@Override
	public void close() throws SQLException {
		query.close();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return warnings.get();
	}
}
