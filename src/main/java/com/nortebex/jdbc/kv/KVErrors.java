/*
 * Lists the routable-query failures, each with a fixed SQLSTATE and a message template, and turns
 * one into an exception or warning object when code raises it.
 */
package com.nortebex.jdbc.kv;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLWarning;

/**
 * The routable-query errors and warnings: SQLSTATE and message (String.format, one %s per argument). The
 * SQLSTATE class picks the exception: 08 SQLNonTransientConnectionException, 42 SQLSyntaxErrorException,
 * 0A SQLFeatureNotSupportedException, others SQLException; warnings are 01000.
 */
enum KVErrors {
	ClusterFailedNoConnections("08001", "Could not connect to any node of the cluster"),
	ConnectionFailedGetRetried("01000", "The connection to node %s failed; the query is retried on another node"),
	ConnectionFailedMetadataRetried("01000",
		"The connection to node %s failed while loading table metadata; retried on another node"),
	ConsistentReadNotStarted("25000", "endConsistentRead was called without beginConsistentRead"),
	GetRetriedAsMultinode("01000", "The query needs more than one node; it was run as a multi-node query"),
	InvalidColumnName("42703", "Column %s does not exist in table %s"),
	InvalidTableName("42602", "Invalid table name: %s"),
	NoCompatibleProjections("42000", "No projection of table %s can serve routable queries"),
	NotEnoughPredicates("42000",
		"The predicates do not give a value to every segmentation column of any projection of the table"),
	RoutableConnectionClosed("08003", "The routable connection is closed"),
	TypeNotSupported("0A000", "Values of class %s cannot be used with columns of type %s");

	private final String m_sqlState;
	private final String m_message;

	KVErrors(String sqlState, String message) {
		m_sqlState = sqlState;
		m_message = message;
	}

	/**
	 * The args fill the template's %s slots in order; an extra argument is ignored, but a missing
	 * one makes String.format throw MissingFormatArgumentException instead of building the
	 * SQLException. For example, InvalidColumnName.makeException("id", "t") gives a
	 * SQLSyntaxErrorException with "Column id does not exist in table t" and SQLSTATE 42703.
	 */
	SQLException makeException(Object... args) {
		String msg = String.format(m_message, args);
		// This needs a SQLSTATE of at least two characters, and all eleven constants use five. A
		// class not listed, such as ConsistentReadNotStarted's 25000, goes to the default branch
		// and becomes a plain SQLException.
		switch (m_sqlState.substring(0, 2)) {
			case "08":
				return new SQLNonTransientConnectionException(msg, m_sqlState);
			case "42":
				return new SQLSyntaxErrorException(msg, m_sqlState);
			case "0A":
				return new SQLFeatureNotSupportedException(msg, m_sqlState);
			default:
				return new SQLException(msg, m_sqlState);
		}
	}

	SQLWarning makeWarning(Object... args) {
		return new SQLWarning(String.format(m_message, args), m_sqlState);
	}

	/**
	 * Same as the other makeWarning, but it keeps the failure that caused the warning, such as a
	 * failed node connection, as its cause.
	 */
	SQLWarning makeWarning(Throwable cause, Object... args) {
		return new SQLWarning(String.format(m_message, args), m_sqlState, cause);
	}
}
