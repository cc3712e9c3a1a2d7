package com.nortebex.jdbc.kv;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * A table's columns, their types and the projections that can serve a lookup.
 */
interface TableMetadata {
	boolean containsColumn(String column) throws SQLException;
	int getColumnType(String column) throws SQLException;
	int getColumnTypeMod(String column) throws SQLException;
	List<ProjectionMetadata.ProjectionRanking> getProjectionsFor(Set<String> useColumns,
		List<OutputColumn> outputCols) throws SQLException;
	boolean isFlexTable() throws SQLException;
	boolean isValuesTypeCompatible(String column, Object value) throws SQLException;
}
