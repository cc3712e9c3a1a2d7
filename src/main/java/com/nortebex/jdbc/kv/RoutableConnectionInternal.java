package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the kv classes read from the routable connection that owns them.
 */
interface RoutableConnectionInternal {
	VConnection getConnection();
	VerticaRoutableConnection getRoutableConnection();
	KVLogger getLog();
	TableMetadataCache getMetaCache();
	RoutableConnectionPool getPool();
	AtomicLong getEpoch();
}
