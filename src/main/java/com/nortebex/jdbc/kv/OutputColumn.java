package com.nortebex.jdbc.kv;

/**
 * An output of a lookup: a table column name or a SQL expression.
 */
class OutputColumn {
	final String colOrExpr;
	final boolean isExpr;

	OutputColumn(String colOrExpr, boolean isExpr) {
		this.colOrExpr = colOrExpr;
		this.isExpr = isExpr;
	}
}
