package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;

/**
 * The contexts of a stream COPY; receives the numbers of the rows the server rejected.
 */
public class VCopyStreamExecutionContexts extends ExecutionContexts {
	private long[] m_rejects;

	public void setRejects(long[] rejects) {
		m_rejects = rejects;
	}
}
