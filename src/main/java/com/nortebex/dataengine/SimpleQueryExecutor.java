package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.utilities.ExecutionContext;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResults;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Runs the driver's own SQL on a connection through the simple protocol.
 */
public class SimpleQueryExecutor {
	private final VConnection m_connection;
	private final VStatement m_statement;

	public SimpleQueryExecutor(VConnection connection) {
		m_connection = connection;
		m_statement = new VStatement(connection);
	}

	/**
	 * Runs sql (one or more statements) and returns its first result, initialised; null if it has none.
	 */
	public VResultSet execute(String sql) throws ErrorException {
		return execute(sql, true);
	}

	/**
	 * As execute(sql); when keepResults is false every result is read to its end (so errors of later
	 * statements are thrown here and the connection is left idle).
	 */
	public VResultSet execute(String sql, boolean keepResults) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), sql, keepResults);
		VQueryExecutor executor = m_statement.createQueryExecutor(sql);
		ExecutionContexts contexts = new ExecutionContexts();
		contexts.add(new ExecutionContext(new ArrayList<ParameterInputValue>()));
		executor.execute(contexts, m_connection.getWarningListener());
		VResultSet first = null;
		for (ExecutionResults.Result result : executor.getResults().getResults()) {
			if (result.getValue() instanceof VResultSet) {
				VResultSet resultSet = (VResultSet)result.getValue();
				if (first == null) {
					first = resultSet;
				}
				if (!keepResults) {
					while (resultSet.moveToNextRow()) {
					}
				}
			}
		}
		return first;
	}
}
