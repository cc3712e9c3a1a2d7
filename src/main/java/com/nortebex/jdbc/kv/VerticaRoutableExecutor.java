package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Map;

/**
 * Runs a statement on a node chosen from limiter column values.
 */
@Deprecated
public interface VerticaRoutableExecutor {
	public ResultSet execute(String stmt, Map<String, Object> limiters)
		throws SQLException;
	public ResultSet execute(String stmt, String limiterCol, Object limiterVal)
		throws SQLException;
	void close() throws SQLException;
	SQLWarning getWarnings() throws SQLException;
}
