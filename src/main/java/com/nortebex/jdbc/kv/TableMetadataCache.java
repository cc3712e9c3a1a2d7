/*
 * Holds the metadata cache and the connection pool for one routable connection, and hands out
 * table metadata views built on them.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.parser.Tokenizer;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table metadata loaded by a routable connection, keyed by schema and table.
 */
class TableMetadataCache {
	final RoutableConnectionPool pool;
	/**
	 * A concurrent map, so lookups from several threads can share it without outside locking.
	 */
	final ConcurrentHashMap<String, TableMetadata> cache = new ConcurrentHashMap<>();

	TableMetadataCache(RoutableConnectionPool pool) {
		this.pool = pool;
	}

	TableMetadata getMetadata(String schema, String table, SQLWarningChainer warnings) throws SQLException {
		// Each call builds a new CachedTableMetadata over this cache, so the caller's warnings
		// chain goes with that one view.
		return new CachedTableMetadata(this, schema, table, warnings);
	}

	String makeKey(String schema, String table) {
		// Joins the quoted schema and the quoted table with a dot to make the cache key.
		return Tokenizer.quoteIdentifier(schema) + "." + Tokenizer.quoteIdentifier(table);
	}
}
