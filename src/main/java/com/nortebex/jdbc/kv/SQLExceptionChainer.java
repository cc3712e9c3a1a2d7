package com.nortebex.jdbc.kv;

import java.sql.SQLException;

/**
 * Collects exceptions into one chain and throws the first, with the others as its next exceptions.
 */
class SQLExceptionChainer {
	private SQLException first;

	void add(SQLException e) {
		if (first == null) {
			first = e;
		} else {
			first.setNextException(e);
		}
	}

	void throwIfSet() throws SQLException {
		if (first != null) {
			throw first;
		}
	}
}
