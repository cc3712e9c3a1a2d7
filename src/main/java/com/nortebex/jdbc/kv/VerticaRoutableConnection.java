package com.nortebex.jdbc.kv;

import com.nortebex.jdbc.VerticaConnection;

import java.sql.SQLException;

/**
 * Connection that creates routed lookups and executors and controls consistent reads.
 */
@Deprecated
public interface VerticaRoutableConnection extends VerticaConnection {
	VGet prepareGet(String schema, String table) throws SQLException;
	
	void clearMetadataCache() throws SQLException;
	
	boolean supportsConsistentRead() throws SQLException;
	void beginConsistentRead() throws SQLException;
	void endConsistentRead() throws SQLException;	
	
	VerticaRoutableExecutor createRoutableExecutor(String schema, String table) throws SQLException;
}
