package com.nortebex.jdbc.kv;

/**
 * A column of a lookup's ORDER BY and its direction.
 */
class SortColumn {
	final String col;
	final VGet.SortOrder order;

	SortColumn(String col, VGet.SortOrder order) {
		this.col = col;
		this.order = order;
	}
}
