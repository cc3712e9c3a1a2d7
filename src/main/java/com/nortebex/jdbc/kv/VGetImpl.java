package com.nortebex.jdbc.kv;

import com.nortebex.parser.Tokenizer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A lookup on one table: its predicates, outputs, sort and limit become
 * "SELECT outputs FROM ? kv_get [ORDER BY ..] [LIMIT n]", which RoutableQuery routes and completes.
 */
class VGetImpl implements VGet {
	private final RoutableQuery query;
	private final SQLWarningChainer warnings = new SQLWarningChainer();
	/**
	 * Keys are lower-cased column names, so a second predicate on "ID" replaces one on "id".
	 */
	private final Map<String, Object> predicates = new LinkedHashMap<>();
	/**
	 * A repeated expression is kept once, in first-added order.
	 */
	private final Set<String> predicateExprs = new LinkedHashSet<>();
	private final List<OutputColumn> outputs = new ArrayList<>();
	private final List<SortColumn> sortCols = new ArrayList<>();
	private int limit;

	VGetImpl(RoutableConnectionInternal parent, String schema, String table) throws SQLException {
		query = new RoutableQuery(parent, schema, table, warnings);
	}

	// the lower-case name of a table column (any name on a flex table when flexOk)
	static String tableColumn(RoutableQuery q, String column, boolean flexOk) throws SQLException {
		// Locale.ROOT keeps lower-casing independent of the default locale.
		String col = column.toLowerCase(Locale.ROOT);
		// Outputs and sort columns may name any key of a flex table; predicates never may.
		if (!q.metadata.containsColumn(col) && !(flexOk && q.metadata.isFlexTable()))
			throw KVErrors.InvalidColumnName.makeException(column, q.table);
		return col;
	}

	// the lower-case name of a table column that takes the value in a predicate
	static String predicateColumn(RoutableQuery q, String column, Object value) throws SQLException {
		String col = tableColumn(q, column, false);
		q.checkTypeSupported(col, value);
		return col;
	}

	@Override
	public void addPredicate(String column, Object value) throws SQLException {
		predicates.put(predicateColumn(query, column, value), value);
	}

	@Override
	public void addPredicateExpression(String expr) throws SQLException {
		predicateExprs.add(expr);
	}

	@Override
	public void clearPredicates() {
		predicates.clear();
		predicateExprs.clear();
	}

	@Override
	public void addSortColumn(String column, SortOrder order) throws SQLException {
		sortCols.add(new SortColumn(tableColumn(query, column, true), order));
	}

	@Override
	public void clearSortColumns() {
		sortCols.clear();
	}

	@Override
	public void addOutputColumn(String column) throws SQLException {
		outputs.add(new OutputColumn(tableColumn(query, column, true), false));
	}

	@Override
	public void addOutputExpression(String expression) throws SQLException {
		outputs.add(new OutputColumn(expression, true));
	}

	@Override
	public void clearOutputs() {
		outputs.clear();
	}

	// rowLimit <= 0: no limit
	@Override
	public void setLimit(int rowLimit) {
		limit = rowLimit;
	}

	@Override
	public ResultSet execute() throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ");
		// No outputs selects all columns.
		if (outputs.isEmpty())
			sql.append('*');
		for (int i = 0; i < outputs.size(); i++) {
			OutputColumn oc = outputs.get(i);
			// Column names are quoted; expressions go in exactly as given.
			sql.append(i == 0 ? "" : ",").append(oc.isExpr ? oc.colOrExpr : Tokenizer.quoteIdentifier(oc.colOrExpr));
		}
		// Outputs a and b, one sort column and limit 10 give SELECT a,b FROM ? kv_get ORDER BY a
		// <order> LIMIT 10, with the names quoted; RoutableQuery fills the placeholder.
		sql.append(" FROM ? kv_get");
		for (int i = 0; i < sortCols.size(); i++) {
			SortColumn sc = sortCols.get(i);
			sql.append(i == 0 ? " ORDER BY " : ",").append(Tokenizer.quoteIdentifier(sc.col)).append(' ')
				.append(sc.order.name());
		}
		if (limit > 0)
			sql.append(" LIMIT ").append(limit);
		return query.execute(predicates, predicateExprs, outputs, sortCols, sql.toString());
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
