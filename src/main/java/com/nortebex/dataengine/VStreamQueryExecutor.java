package com.nortebex.dataengine;

import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.utilities.ExecutionContext;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResults;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The executor of a prepared INSERT when streamingbatchinsert is set: a single execution runs the prepared
 * INSERT (into a still open COPY, one row ended as a batch); each added batch row is sent into the COPY at once,
 * and executeBatch ends the batch and reads one result per row.
 */
public class VStreamQueryExecutor extends VQueryExecutor {

	public VStreamQueryExecutor(VStatement statement, String copySql, String insertSql, String statementName,
			ArrayList<ParameterMetadata> parameterMetadata, ArrayList<ColumnDescription> preparedRowDescription,
			List<String> commandTags) {
		super(statement, copySql, insertSql, statementName, parameterMetadata, preparedRowDescription,
				commandTags, false, false);
		m_isStreamingBatchInsert = true;
	}

	/**
	 * Streams one added batch row into the COPY (PreparedStatement.addBatch); executeBatch ends the batch.
	 */
	public void addBatchRow(ExecutionContext row, IWarningListener listener) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_log, row, listener);
		ExecutionContexts contexts = new ExecutionContexts();
		contexts.add(row);
		m_addBatchCount++;
		super.execute(contexts, listener);
	}

	@Override
	public void execute(ExecutionContexts contexts, IWarningListener listener) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_log, contexts, listener);
		// A single execution into this executor's still open COPY is a batch of one row, so that it is counted
		if (!getIsPreparedExecuteBatch() && (m_addBatchCount > 0 || m_connection.getCurrentCopyExecutor() != this)) {
			super.execute(contexts, listener);
			return;
		}
		try {
			Iterator<ExecutionContext> iterator = contexts.contextIterator();
			while (iterator.hasNext()) {
				addBatchRow(iterator.next(), listener);
			}
			if (m_addBatchCount == 0) {
				m_executionResults = new ExecutionResults();
				return;
			}
			m_finishStreamExecute = true;
			super.execute(new ExecutionContexts(), listener);
		} finally {
			m_finishStreamExecute = false;
			m_addBatchCount = 0;
		}
	}
}
