package com.nortebex.jdbc.kv;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.LogLevel;
import com.nortebex.support.LogUtilities;

/**
 * The routable-query log, written to the parent connection's log.
 */
class KVLogger {
	private final DSILogger m_log;

	KVLogger(DSILogger log) {
		m_log = log;
	}

	// true when debug messages are written
	boolean isEnabled() {
		return m_log.isEnabled(LogLevel.DEBUG);
	}

	void logDebug(String message) {
		LogUtilities.logDebug(message, m_log);
	}

	void logInfo(String message) {
		LogUtilities.logInfo(message, m_log);
	}

	void logError(String message, Throwable t) {
		LogUtilities.logError(message, m_log);
		LogUtilities.logError(t, m_log);
	}
}
