/*
 * Builds one warning chain under the object's lock, so add and get can run on different threads.
 */
package com.nortebex.jdbc.kv;

import java.sql.SQLWarning;

/**
 * Collects warnings into one chain.
 */
class SQLWarningChainer {
	private SQLWarning first;

	synchronized void add(SQLWarning w) {
		if (first == null) {
			first = w;
		} else {
			// setNextWarning adds to the end of the existing chain, so warnings stay in the order
			// they arrived.
			first.setNextWarning(w);
		}
	}

	synchronized SQLWarning get() {
		return first;
	}
}
