package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.utilities.ExecutionContext;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * An execution of a COPY ... FROM LOCAL STDIN whose data is read from a stream.
 */
public class VCopyStreamExecutionContext extends ExecutionContext {
	private final InputStream m_copyStream;

	public VCopyStreamExecutionContext(InputStream copyStream) {
		super(new ArrayList<ParameterInputValue>());
		m_copyStream = copyStream;
	}

	public InputStream getCopyStream() {
		return m_copyStream;
	}
}
