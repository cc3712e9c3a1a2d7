package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Connections to the cluster's nodes, opened through DriverManager as jdbc:vertica://node_address:port/database
 * (node addresses from v_catalog.nodes; port, database, user and password those of the parent connection), with
 * autocommit off. Returned connections are kept for reuse up to maxpooledconnections in all and
 * maxpooledconnectionspernode per node, and closed after maxpooledconnectionuses uses; a node whose connect
 * failed is skipped for nodedownwaittime seconds.
 */
class RoutableConnectionPool {
	final KVLogger log;
	final VConnection vConn;
	private final RoutableConnectionInternal parent;
	/**
	 * Node name to address, kept in node_name order as read by loadAddresses.
	 */
	private final Map<String, String> addresses = new LinkedHashMap<>();
	private final Map<String, ArrayDeque<RoutableConnection>> idle = new HashMap<>();
	private final Map<String, Long> downSince = new HashMap<>();
	/**
	 * Total over all idle queues, compared with maxpooledconnections.
	 */
	private int idleCount;
	/**
	 * Once set by shutdown, returned connections are closed instead of pooled.
	 */
	private boolean closed;

	RoutableConnectionPool(RoutableConnectionInternal parent, KVLogger log) {
		this.parent = parent;
		this.log = log;
		this.vConn = parent.getConnection();
	}

	RoutableConnection getAnyConnection() throws SQLException {
		List<String> nodes;
		synchronized (this) {
			// A copy is taken under the lock so the nodes are walked without holding it.
			nodes = new ArrayList<>(addresses.keySet());
		}
		// Addresses are read on first need.
		if (nodes.isEmpty()) {
			loadAddresses();
			synchronized (this) {
				nodes = new ArrayList<>(addresses.keySet());
			}
		}
		return getConnection(nodes, true);
	}

	// a connection to the first usable node of the list; with preferIdle, a pooled connection to any of them first
	RoutableConnection getConnection(List<String> nodes, boolean preferIdle) throws SQLException {
		// The idle pass ignores down marks: a pooled connection to any listed node is used first.
		if (preferIdle) {
			for (String node : nodes) {
				RoutableConnection rc = takeIdle(node);
				if (rc != null)
					return rc;
			}
		}
		for (String node : nodes) {
			// A node that failed to connect is skipped until nodedownwaittime seconds have passed.
			if (isDown(node))
				continue;
			RoutableConnection rc = takeIdle(node);
			if (rc == null)
				rc = open(node);
			if (rc != null)
				return rc;
		}
		// Thrown when every node was down, unknown or failed to connect.
		throw KVErrors.ClusterFailedNoConnections.makeException();
	}

	void returnConnection(RoutableConnection rc) {
		synchronized (this) {
			ArrayDeque<RoutableConnection> q = idle.computeIfAbsent(rc.node, n -> new ArrayDeque<>());
			// uses counts hand-outs: open sets 1 and each reuse adds 1. With
			// maxpooledconnectionuses 3, a connection handed out three times is closed on its
			// third return.
			if (!closed && rc.uses < vConn.getMaxPooledConnectionUses()
				&& q.size() < vConn.getMaxPooledConnectionsPerNode()
				&& idleCount < vConn.getMaxPooledConnections())
			{
				q.addLast(rc);
				idleCount++;
				return;
			}
		}
		// Closed outside the lock.
		destroyConnection(rc);
	}

	void destroyConnection(RoutableConnection rc) {
		try {
			rc.conn.close();
		} catch (SQLException e) {
			// Close errors are logged, not thrown.
			log.logError("Error closing the connection to node " + rc.node, e);
		}
	}

	void shutdown() throws SQLException {
		List<RoutableConnection> all = new ArrayList<>();
		synchronized (this) {
			closed = true;
			for (ArrayDeque<RoutableConnection> q : idle.values())
				all.addAll(q);
			idle.clear();
			idleCount = 0;
		}
		// Every connection is closed, then all close errors are thrown together.
		SQLExceptionChainer errors = new SQLExceptionChainer();
		for (RoutableConnection rc : all) {
			try {
				rc.conn.close();
			} catch (SQLException e) {
				errors.add(e);
			}
		}
		errors.throwIfSet();
	}

	private synchronized RoutableConnection takeIdle(String node) {
		ArrayDeque<RoutableConnection> q = idle.get(node);
		// Connections are added last and taken first, so the longest-idle one is reused first.
		RoutableConnection rc = q == null ? null : q.pollFirst();
		if (rc != null) {
			idleCount--;
			rc.uses++;
		}
		return rc;
	}

	private synchronized boolean isDown(String node) {
		Long since = downSince.get(node);
		// Multiplying by 1000L keeps the milliseconds in long arithmetic.
		return since != null && System.currentTimeMillis() - since < vConn.getNodeDownWaitTime() * 1000L;
	}

	// a new connection to the node, or null (the node is then marked down)
	private RoutableConnection open(String node) throws SQLException {
		String host;
		synchronized (this) {
			host = addresses.get(node);
		}
		// A node without a known address triggers one reload of the addresses.
		if (host == null) {
			loadAddresses();
			synchronized (this) {
				host = addresses.get(node);
			}
		}
		if (host != null) {
			String url = "jdbc:vertica://" + host + ":" + vConn.getPort() + "/"
				+ (vConn.getDatabaseName() == null ? "" : vConn.getDatabaseName());
			Properties props = new Properties();
			Connection conn = null;
			// User and password are sent only when the parent connection has them.
			if (vConn.getUser() != null)
				props.setProperty("user", vConn.getUser());
			if (vConn.getPassword() != null)
				props.setProperty("password", vConn.getPassword());
			try {
				if (log.isEnabled())
					log.logDebug("Opening a connection to node " + node + " at " + url);
				conn = DriverManager.getConnection(url, props);
				conn.setAutoCommit(false);
				RoutableConnection rc = new RoutableConnection(node, conn);
				rc.uses = 1;
				return rc;
			} catch (SQLException e) {
				log.logError("Cannot connect to node " + node + " at " + url, e);
				// conn is non-null here only when setAutoCommit failed after connecting.
				if (conn != null)
					conn.close();
			}
		}
		synchronized (this) {
			// Reached when the node has no address or the connect failed.
			downSince.put(node, System.currentTimeMillis());
		}
		return null;
	}

	// reads the node addresses through the parent connection
	private void loadAddresses() throws SQLException {
		Map<String, String> found = new LinkedHashMap<>();
		try (Statement st = parent.getRoutableConnection().createStatement();
			ResultSet rs = st.executeQuery("select node_name, node_address from v_catalog.nodes order by node_name"))
		{
			while (rs.next())
				found.put(rs.getString(1), rs.getString(2));
		}
		synchronized (this) {
			// Entries are added or replaced; nodes no longer in the catalog keep their old
			// address.
			addresses.putAll(found);
		}
	}
}
