package com.nortebex.jdbc.kv;

import java.sql.Connection;

/**
 * A connection of the pool to one node, with the number of times it was handed out.
 */
class RoutableConnection {
	final String node;
	final Connection conn;
	int uses;

	RoutableConnection(String node, Connection conn) {
		this.node = node;
		this.conn = conn;
	}
}
