package com.nortebex.jdbc.kv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Builds a routed single-table lookup from predicates, predicate expressions, sort and output
 * columns and a row limit.
 */
@Deprecated
public interface VGet {
	/*
	 * predicates
	 */
	void addPredicate(String column, Object value) throws SQLException;	
	void addPredicateExpression(String expr) throws SQLException;
	void clearPredicates();
	/*
	 * sort columns
	 */
    void addSortColumn(String column, SortOrder order) throws SQLException;
    void clearSortColumns();
	/*
	 * output columns (SELECT XXX)
	 */
	void addOutputColumn(String column) throws SQLException;
	void addOutputExpression(String expression) throws SQLException;
	void clearOutputs();
	/*
	 * misc options
	 */
	void setLimit(int rowLimit);
	/*
	 * execution environment control and metadata
	 */
	ResultSet execute() throws SQLException;
	void close() throws SQLException;
	SQLWarning getWarnings() throws SQLException;

	public enum SortOrder {
		ASC, DESC
	}
}
