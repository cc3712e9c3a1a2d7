package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.VerticaJdbc4ConnectionImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Connection that adds routed lookups, a pool of per-node connections, a table metadata cache and
 * consistent-read epoch pinning.
 */
public class VerticaJdbc4RoutableConnectionImpl extends VerticaJdbc4ConnectionImpl
	implements VerticaRoutableConnection, RoutableConnectionInternal {
	RoutableConnectionPool pool;
	TableMetadataCache metaCache;
	KVLogger log;
	volatile boolean closed;
	AtomicLong epoch;
	public VerticaJdbc4RoutableConnectionImpl(IConnection conn, String url) throws SQLException {
		super(conn, url);
		log = new KVLogger(conn.getConnectionLog());
		pool = new RoutableConnectionPool(this, log);
		metaCache = new TableMetadataCache(pool);
		// -1 means no consistent read is active.
		epoch = new AtomicLong(-1);
	}

	@Override
	public VGet prepareGet(String schema, String table)
		throws SQLException
	{
		this.checkClosed();
		return new VGetImpl(this, schema, table);
	}
	
	// closes only once; errors from the pool and the connection are chained
	@Override
	public synchronized void close() throws SQLException {
		// The flag keeps a second close from shutting the pool down again. The connection is
		// closed even if pool shutdown fails, and both errors are chained.
		if (!closed) {
			closed = true;
			SQLExceptionChainer closeEx = new SQLExceptionChainer();
			try {
				pool.shutdown();
			} catch (SQLException e) { closeEx.add(e); }
			try {
				super.close();
			} catch (SQLException e) { closeEx.add(e); }
			closeEx.throwIfSet();
		}
	}
	
	@Override
	public void clearMetadataCache() throws SQLException {
		this.checkClosed();
		metaCache.cache.clear();
	}

	/**
	 * A nonzero HistoryRetentionTime means history is kept; a negative value defers to
	 * HistoryRetentionEpochs. The connection is returned on success and destroyed on failure.
	 */
	@Override
	public boolean supportsConsistentRead() throws SQLException {
		this.checkClosed();
		boolean ret = false;
		RoutableConnection rc = pool.getAnyConnection();
		boolean destroyConn = false;
		try {
			Statement stmt = rc.conn.createStatement();
			ResultSet rs = stmt.executeQuery("select get_config_parameter('HistoryRetentionTime')");
			rs.next();
			long histRetentionTime = rs.getLong(1);
			ret = (histRetentionTime != 0);
			if (histRetentionTime < 0) {
				rs.close();
				rs = stmt.executeQuery("select get_config_parameter('HistoryRetentionEpochs')");
				rs.next();
				long histRetentionEpochs = rs.getLong(1);
				ret = histRetentionEpochs != 0;
			}
			rs.close();
			stmt.close();
			pool.returnConnection(rc);
		} catch (SQLException e) {
			destroyConn = true;
			throw e;
		} finally {
			if (destroyConn) {
				pool.destroyConnection(rc);
			}
		}
		return ret;
	}

	@Override
	public void beginConsistentRead() throws SQLException {
		this.checkClosed();
		boolean destroyConn = false;
		long curEpoch = -1;
		RoutableConnection rc = pool.getAnyConnection();
		try {
			Statement stmt = rc.conn.createStatement();
			ResultSet rs = stmt.executeQuery("select get_current_epoch()");
			rs.next();
			curEpoch = rs.getLong(1);
			// Reads are pinned to the epoch before the current one, so a current epoch of 100
			// gives 99.
			curEpoch--;
			rs.close();
			stmt.close();
			pool.returnConnection(rc);
		} catch (SQLException e) {
			destroyConn = true;
			throw e;
		} finally {
			// The epoch is set only if the query succeeded. A current epoch of 0 gives -1, so no
			// consistent read starts.
			if (curEpoch != -1) {
				epoch.set(curEpoch);
			}
			if (destroyConn) {
				pool.destroyConnection(rc);
			}
		}
	}

	@Override
	public void endConsistentRead() throws SQLException {
		this.checkClosed();
		// Ending a consistent read that was never begun throws.
		if (epoch.get() > -1) {
			epoch.set(-1);
		} else {
			throw KVErrors.ConsistentReadNotStarted.makeException();
		}
	}

	@Override
	public VerticaRoutableExecutor createRoutableExecutor(String schema, String table)
		throws SQLException
	{
		this.checkClosed();
		return new VerticaRoutableExecutorImpl(this, schema, table);
	}

	@Override
	public RoutableConnectionPool getPool() {
		return pool;
	}
	private void checkClosed() throws SQLException {
		if (closed) {
			throw KVErrors.RoutableConnectionClosed.makeException();
		}
	}
	
	@Override
	public VConnection getConnection() { return m_vconn; }
	@Override
	public VerticaRoutableConnection getRoutableConnection() { return this; }
	@Override
	public KVLogger getLog() { return log; }
	@Override
	public TableMetadataCache getMetaCache() { return metaCache; }
	@Override
	public AtomicLong getEpoch() { return epoch; }
}
