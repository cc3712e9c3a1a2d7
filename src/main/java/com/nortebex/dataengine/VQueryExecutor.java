package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.impl.DSIErrorResult;
import com.nortebex.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ExecutionContext;
import com.nortebex.dsi.dataengine.utilities.ExecutionContextStatus;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResults;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;
import com.nortebex.dsi.exceptions.BadDefaultParamException;
import com.nortebex.dsi.exceptions.ExecutingException;
import com.nortebex.dsi.exceptions.OperationCanceledException;
import com.nortebex.dsi.exceptions.ParsingException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.io.BindRequestMessage;
import com.nortebex.io.CopyDataRequestMessage;
import com.nortebex.io.CopyDoneRequestMessage;
import com.nortebex.io.CopyErrorRequestMessage;
import com.nortebex.io.EndOfBatchRequestMessage;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.ExecuteRequestMessage;
import com.nortebex.io.LoadFileResponseMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.io.SimpleQueryRequestMessage;
import com.nortebex.io.SyncRequestMessage;
import com.nortebex.io.VerifiedFilesRequestMessage;
import com.nortebex.io.VerifyFilesResponseMessage;
import com.nortebex.io.WriteFileResponseMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.parser.StatementType;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.util.ClientErrorException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Runs one statement over the connection's protocol stream using the simple protocol, the extended
 * protocol or the local copy protocol. All of it is serialized by the connection lock.
 */
public class VQueryExecutor implements IQueryExecutor {
	protected DSILogger m_log;
	private String m_query;
	private String m_insertSql;
	protected ProtocolStream m_protocolStream;
	private VStatement m_statement;
	protected String m_statementName;
	protected Queue<VResultSet> m_futureResults;
	protected VConnection m_connection;
	protected final ArrayList<ParameterMetadata> m_parameterMetadata;
	private final boolean m_isNonPreparedExecuteBatch;
	protected ArrayList<ColumnDescription> m_preparedRowDescription;
	protected List<String> m_commandTags;
	private boolean m_useExtendedProtocol;
	private ExecutionContexts m_currentContexts;
	private ExecutionContext m_currentExecutionContext;
	private IWarningListener m_currentWarningListener;
	protected boolean m_finishStreamExecute;
	protected boolean m_isStreamingBatchInsert;
	protected int m_addBatchCount;
	protected boolean m_startingCopyOperation;
	private final boolean m_isBatchCopy;
	private final boolean m_generatesOnlyResultSets;
	private boolean m_isStdInCopy;
	protected boolean m_useLocalCopyProtocol;
	protected long[] m_rejects;
    protected long m_biAttemptedRowCount;
	private long m_copyRowCount;
	private VResultSet m_copyRowCountRS;
	// Canonical paths of the local files verified for the current copy
	private final HashSet<String> m_verifiedFilePaths = new HashSet<String>();
	/**
	 * Volatile because the drain thread in sendCopyData and the calling thread both read and write
	 * these.
	 */
	private volatile boolean m_expediteWriteFileRunningFlag;
	private volatile ErrorException m_expediteWriteFileException;
	protected final Map<Integer, Map<Integer, List<DataWrapper>>> m_pushedDataCache;
	protected ExecutionResults m_executionResults;

	// Results registered at construction, returned instead of the current results
	// when the previous execute failed
	private final ExecutionResults m_preExecuteResults;

	// This flag is used to identify whether or not the previous execute failed
	protected boolean m_previousExecuteFailed;

	//This flag is used to distinguish if batch is prepared or not
	protected boolean m_isPreparedExecuteBatch = false;
	
    /**
     * Constructs a QueryExecutor.
     */
    public VQueryExecutor(VStatement statement, String query, String insertSql,
    		String statementName, ArrayList<ParameterMetadata> parameterMetadata,
    		ArrayList<ColumnDescription> preparedRowDescription, List<String> commandTags, 
    		boolean isNonPreparedExecuteBatch, boolean useExtendedProtocol) {
        m_connection = statement.getConnection();
        m_log = m_connection.getConnectionLog();
        LogUtilities.logFunctionEntrance(m_log, statement, statementName,
        		parameterMetadata, preparedRowDescription, 
        		commandTags, isNonPreparedExecuteBatch, useExtendedProtocol);
        m_statement = statement;
        m_query = query;
        m_insertSql = insertSql;
        m_statementName = statementName;
        m_parameterMetadata = parameterMetadata;
        m_protocolStream = m_connection.getProtocolStream();
        m_preparedRowDescription = preparedRowDescription;
        m_useExtendedProtocol = useExtendedProtocol;
        m_commandTags = commandTags;
        m_isNonPreparedExecuteBatch = isNonPreparedExecuteBatch;
        // Batch copy needs a prepared row description, the simple protocol and exactly one
        // "INSERT" tag.
        m_isBatchCopy = m_preparedRowDescription != null &&
        		!m_useExtendedProtocol && m_commandTags.size() == 1 &&
				m_commandTags.get(0).equals("INSERT");
        // Local copy protocol is used for a batch copy or for a statement whose only tag is
        // "COPY_LOCAL".
        m_useLocalCopyProtocol = m_isBatchCopy || (m_commandTags.size() == 1 &&
        		m_commandTags.get(0).equals("COPY_LOCAL"));
        m_pushedDataCache = new HashMap<Integer, Map<Integer, List<DataWrapper>>>();
        m_executionResults = new ExecutionResults();
        m_futureResults = new ConcurrentLinkedQueue<VResultSet>();
        boolean generatesOnlyResultSets = true;
        for (String commandTag : m_commandTags) {
	        registerResult(new VResultSet(this, m_futureResults, commandTag,
	        		m_preparedRowDescription), false);
	        generatesOnlyResultSets &= StatementType.returnsResultSet(commandTag);
	    }
        m_generatesOnlyResultSets = generatesOnlyResultSets;
        // The constructor's results are kept here. execute() replaces m_executionResults, so after
        // a failed execute getResults can still return these.
        m_preExecuteResults = m_executionResults;
        m_currentContexts = null;
        m_currentWarningListener = null;
        m_expediteWriteFileRunningFlag = false;
	}

    /**
     * Uses the simple protocol with no parameters and no prepared row description, so this
     * executor is never a batch copy.
     */
    public VQueryExecutor(VStatement statement, String query, List<String> commandTags,
    		boolean isNonPreparedExecuteBatch) {
		this(statement, query, query, "", new ArrayList<ParameterMetadata>(), null, 
				commandTags, isNonPreparedExecuteBatch, false);
	}
	
	/**
	 * Cancels an execute call from outside the driver that is currently running
	 * inside the driver.
	 * 
	 * @throws ErrorException if an error occurs.
	 */
	public void cancelExecute() throws ErrorException {
		m_connection.cancelCurrentStatement(m_statement);
	}
	
	public void clearCancel() {
	    // Do nothing.
	}
	
	 /**
	  * Closes an executor and the current resources used.
	  */
	public void close(){
	   // Do nothing
	}

	/**
	 * Returns the type metadata for each of the parameters.
	 * 
	 * @return ArrayList of type ITypeMetadata that contains
	 *      metadata information for each parameter.
	 */
	public ArrayList<ParameterMetadata> getMetadataForParameters(){
		LogUtilities.logFunctionEntrance(m_log);
		return m_parameterMetadata;
	}
	
	/**
	 * Returns the number of parameters in the query.
	 * 
	 * @return int containing the number of parameters.
	 */
	public int getNumParams(){
		LogUtilities.logFunctionEntrance(m_log);
	    return m_parameterMetadata.size();
	}

	
	/**
	 * Gets the results of an execution.
	 * See IQueryExecutor.getResults( ).
	 * 
	 * @return ExecutionResults containing the IQueryResult
	 *      objects resulting from the query execution.
	 */
	public ExecutionResults getResults() {   
		m_connection.lock();
		try {
			// After a failed batch-copy or extended-protocol execute, the results registered at
			// construction are returned instead of the partial ones.
			if ((m_isBatchCopy || m_useExtendedProtocol) && m_previousExecuteFailed)
				return m_preExecuteResults;
			return m_executionResults;
		} finally {
			m_connection.unlock();
		}
	}

	public void pushMappedParamTypes(final Map<Integer, TypeMetadata> types) {
        // Do nothing
    }

	public void pushParamData(final int contextIndex, final ParameterInputValue inputVal)
			throws BadDefaultParamException, GeneralException {
		LogUtilities.logFunctionEntrance(m_log, contextIndex, inputVal);
        int ctx = contextIndex;
        // A streaming batch insert stores every pushed row under context 1, which is cache key 0.
        if (m_isStreamingBatchInsert) {
            ctx = 1;
        }
		// Hold a reference to parameter data until execution.
        final int arrayIndex = inputVal.getMetadata().getParameterNumber() - 1;
		Map<Integer, List<DataWrapper>> contextParamData = this.m_pushedDataCache.get(ctx - 1);
        if (contextParamData == null) {
            contextParamData = new HashMap<Integer, List<DataWrapper>>();
            this.m_pushedDataCache.put(ctx - 1, contextParamData);
        }

		List<DataWrapper> paramData = contextParamData.isEmpty() ? null :
        										contextParamData.get(arrayIndex);
		if (null == paramData) {
            paramData = new ArrayList<DataWrapper>();
            contextParamData.put(arrayIndex, paramData);
        }

		try {
			paramData.add(inputVal.getData());
        } catch (UtilsException e) {
			// UtilsException is not in this method's throws clause, so it is rethrown unchecked.
			throw new RuntimeException(e);
        }
	}

	public void finalizePushedParamData() throws GeneralException {
		LogUtilities.logFunctionEntrance(m_log);
        // Do nothing
	}

	public void clearPushedParamData() throws GeneralException {
		LogUtilities.logFunctionEntrance(m_log);
		this.m_pushedDataCache.clear();
	}

	public void execute(ExecutionContexts currentContexts, IWarningListener listener)
			throws BadDefaultParamException, ParsingException, 
			ExecutingException, OperationCanceledException, ErrorException {
        LogUtilities.logFunctionEntrance(m_log, currentContexts, listener);
        validateQuery();
        m_connection.lock();
        try {
	        m_protocolStream.setWarningListener(listener);
	        m_connection.setCurrentStatement(m_statement);
	        m_connection.ensureNotInLRS(m_query, m_statement.getResultBufferSize());
	        // Applies only while this executor is not already the connection's current copy. Once
	        // a local copy is running, the mode chosen here is kept for the following executes.
	        if (m_isBatchCopy && m_connection.getCurrentCopyExecutor() != this) {
	        	if ((m_isStreamingBatchInsert && m_addBatchCount == 0) ||
	        			(!m_isStreamingBatchInsert && currentContexts.getCount() == 1)) {
		        	//if it's streaming batch, execute the first server prepared insert (m_addBatchCount == 0)
		        	//else it's first execution and a single execution (currentContexts.getCount() == 1)
		        	//execute as prepared
		        	m_useExtendedProtocol = true;
		        	m_useLocalCopyProtocol = false;
	        	} else {
		        	m_useExtendedProtocol = false;
		        	m_useLocalCopyProtocol = true;
	        	}
	        }
	        // These resets happen before anything is sent, so a failure below leaves fresh results
	        // and a cleared failure flag to start from.
	        m_previousExecuteFailed = false;
	        m_currentContexts = currentContexts;
	        m_currentWarningListener = listener;
			m_futureResults = new ConcurrentLinkedQueue<VResultSet>(); 
	        m_executionResults = new ExecutionResults();
	        // A local copy either continues or starts a new one. Any other protocol first ends a
	        // copy left open on the connection.
	        if (m_useLocalCopyProtocol) {
	        	m_startingCopyOperation = isStartingCopy();
	        } else {
	        	m_connection.endCurrentCopy();
	        }
	        // With no contexts and no stream to finish, nothing is sent and the fresh, empty
	        // results stand. The copy state above has still been settled.
	        if (!m_finishStreamExecute && m_currentContexts.getCount() == 0) {
	        	return;
	        }
	        if (m_useExtendedProtocol) {
	        	if (m_useLocalCopyProtocol) {
	        		throw new ClientErrorException("Illegally using local copy protocol");
	        	}
	        	executeExtendedProtocol();
	        } else {
	            // A simple query is sent only when not copying or when starting a new copy. A
	            // continuing copy goes straight to sending data. An empty query has no further
	            // response to read.
	            if (!m_useLocalCopyProtocol || m_startingCopyOperation) {
	            	if (executeSimpleProtocol()) {
		        	    if (m_useLocalCopyProtocol) {
		        		    throw new ClientErrorException("Illegally using local copy protocol");
		        	    }
	            		return;
	            	}
	            } else if (!m_useLocalCopyProtocol || m_connection.getCurrentCopyExecutor() != this
	        			) {
	        		throw new ClientErrorException("Local copy protocol not in use when it " +
	        				"must be or incorrect copy executor in use");
	        	}
	        }
        	handleExecuteResponse();
        } finally {
        	// Pushed data is dropped whatever the outcome, so every execute must be preceded by
        	// fresh pushes.
        	this.m_pushedDataCache.clear();
	        m_protocolStream.clearWarningListener();
	        m_connection.unlock();
        }
    }

	protected boolean isStartingCopy() throws ErrorException {
		boolean startingCopyOp;
		startingCopyOp = this != m_connection.getCurrentCopyExecutor();
		if (startingCopyOp) {
			m_connection.endCurrentCopy();
		}
		return startingCopyOp;
	}

	/**
	 * The constructor passes false, so its results are registered but never queued as future
	 * results.
	 */
	protected void registerResult(VResultSet result, boolean updateFutureResults) {
		if (updateFutureResults) {
			m_futureResults.add(result);
		}
    	if (result.isRowCount())
    	    m_executionResults.addRowCountResult(result);
    	else
    		m_executionResults.addResultSet(result);
    }

    private void registerExecuteError(ErrorException override, 
    		ExecutionContext executionContext, boolean isRowCount) {
    	executionContext.setStatus(ExecutionContextStatus.ERROR);
    	m_executionResults.addErrorResult(new DSIErrorResult(override), !isRowCount);
    }
	
	protected boolean executeSimpleProtocol() throws ErrorException, OperationCanceledException {
		LogUtilities.logFunctionEntrance(m_log);
		try {
			boolean emptyQuery = false;
			String query = m_query;
			if (m_isBatchCopy && m_statement.getDirectBatchInsert()) {
				// Direct batch insert swaps a trailing mode keyword. "…AUTO" becomes "…DIRECT"
				// only under autocommit, dropping 4 characters. "…AUTO NO COMMIT" becomes "…DIRECT
				// NO COMMIT" by dropping 14 characters. Any other ending is sent unchanged.
				if (m_connection.isAutoCommitEnabled() && m_query.endsWith("AUTO")) {
					query = m_query.substring(0, m_query.length() - 4) + "DIRECT";
				} else if (m_query.endsWith("AUTO NO COMMIT")) {
					query = m_query.substring(0, m_query.length() - 14) 
							+ "DIRECT NO COMMIT";
				}
			}
			m_protocolStream.sendMessage(new SimpleQueryRequestMessage(query));
			// The first reply is only inspected here. Anything other than an error or an empty
			// query is put back for handleExecuteResponse.
			ResponseMessage response = m_protocolStream.readMessage();
			MessageType type = response.getType();
			if (type.equals(MessageType.Error)) {
				throw ((ErrorResponseMessage) response).getErrorData().buildException();
			} else if (type.equals(MessageType.EmptyQuery)) {
				ReadyForQueryResponseMessage readyForQueryRespMsg =
						(ReadyForQueryResponseMessage)m_protocolStream.readExpectedMessage(MessageType.ReadyForQuery);
				m_connection.setServerTxnState(readyForQueryRespMsg.getTxnState(), false, true);
				emptyQuery = true;
			} else {
				m_protocolStream.putBack(response);
			}
			return emptyQuery;
		} catch (ErrorException eee) {
			m_previousExecuteFailed = true;
			m_connection.handleError(false, eee);
			throw eee;
		}
	}

	protected void executeExtendedProtocol() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_log);
		try {
			Iterator<ExecutionContext> iterator = m_currentContexts.contextIterator();
			ArrayList<ParameterInputValue> currentInputs;
			// Context n, counting from 0, binds pushed data under cache key n, matching the ctx -
			// 1 key used by pushParamData. A context with no pushed data binds a null map.
			int index = 0;
			while (iterator.hasNext()) {
				currentInputs = iterator.next().getInputs();
	
				m_protocolStream.sendMessage(new BindRequestMessage(currentInputs,
						m_pushedDataCache.get(index++), m_statementName, "",
						m_connection.getBinaryTransfer()));
	
				m_protocolStream.sendMessage(new ExecuteRequestMessage("", 0));
			}
			// A single Sync follows all bind/execute pairs, and the replies are read afterwards in
			// readExecuteResponse.
			m_protocolStream.sendMessage(new SyncRequestMessage());
		} catch (ErrorException eee) {
			m_previousExecuteFailed = true;
			m_connection.handleError(true, eee);
			throw eee;
		}
	}

	private void handleExecuteResponse() throws ErrorException, OperationCanceledException {
		try {
	    	if (m_useLocalCopyProtocol) {
	    		// The first context is kept for logging and for marking its status if the copy
	    		// fails.
	    		if (m_currentContexts.getCount() > 0) {
			    	// May be used for logging and also setting execution context
			    	// status if execute fails.
			    	m_currentExecutionContext = m_currentContexts.contextIterator().next();
	    		}
	    		if (m_startingCopyOperation) {
				    readCopyStartResponse();
	    		}
			    boolean loop = true;
			    // The non-streaming path, or a finishing stream, repeats while the server asks for
			    // another input file. An unfinished stream sends its rows once and leaves the
			    // reply unread until the stream finishes.
			    while (loop) {
				    sendCopyData();
					if (m_finishStreamExecute || !m_isStreamingBatchInsert) {
			            loop = readCopyDataResponse();
                    } else {
                        loop = false;
                    }
			    }
	    	} else {
		    	readExecuteResponse();
	    	}
		} catch (ErrorException eee) {
				m_previousExecuteFailed = true;
				m_connection.handleError(false, eee);
				if (m_currentExecutionContext != null) {
					// If only executing once, allow the original error to trickle up.
					if ((m_isNonPreparedExecuteBatch ||
							m_currentContexts.getCount() > 1)) {
						registerExecuteError(eee, m_currentExecutionContext, true);
					} else {
						m_currentExecutionContext.setStatus(ExecutionContextStatus.ERROR);
					}
				}
	    		throw eee;
		}
	}
	
	public int getBatchCount() {
		return m_addBatchCount;
	}

	// Called from execute when a copy operation is not used, although a copy operation may be
	// performed server side
	protected void readExecuteResponse() throws ErrorException, ClientErrorException {

		Iterator<ExecutionContext> executionContexts = m_currentContexts.contextIterator();
		// execute() replaced the queue just before this, so any queued result here means the state
		// is inconsistent.
		if (m_futureResults.size() != 0) {
			throw new ClientErrorException("There are future results, and should not be");
		}

		boolean receivedError = false;
		ErrorException override = null;
		boolean generatedError;
		while (executionContexts.hasNext()) {
			m_currentExecutionContext = executionContexts.next(); // In case of an error
			
			generatedError = false;
			for (String commandTag : m_commandTags) {
				VResultSet result = new VResultSet(this, m_futureResults, commandTag,
						m_preparedRowDescription);
				// After the first batch error, every remaining command of every remaining context
				// gets the same error without reading from the server.
				if (receivedError) {
					if (override == null)
						throw new ClientErrorException("batchException should not be null, but is");
					registerExecuteError(override, m_currentExecutionContext, result.isRowCount());
					generatedError = true;
					continue;
				}
				registerResult(result, true);
			    try {
				    // Initializing could result in a server error, i.e., for create table
					if (!m_connection.inLRS()) { // Return immediately if in LRS
						result.initialize();
					}

				} catch (ErrorException eee) {
					if (m_isPreparedExecuteBatch || m_isNonPreparedExecuteBatch) {
						// We got a server error during a batch. Report the error
						// separately for the appropriate context.
						List<?> results = m_executionResults.getResults();
                        // Since we failed at initializing we remove the latest successfully added result
						results.remove(results.size() - 1);
						registerExecuteError(eee, m_currentExecutionContext, result.isRowCount());
						receivedError = true;
						generatedError = true;
						m_connection.handleError(false, eee); //  Make sure the connection state is updated
						override = eee;
					} else {
						throw eee;
					}
				}
			}
			m_currentExecutionContext.setStatus(generatedError ?
					ExecutionContextStatus.ERROR : ExecutionContextStatus.SUCCESS);
		}
	}

	protected void readCopyStartResponse()
			throws ErrorException, ClientErrorException {
		RowDescriptionResponseMessage rowDesc =
				(RowDescriptionResponseMessage)m_protocolStream.readExpectedMessage
				(MessageType.RowDescription);
		m_copyRowCountRS = new VResultSet(this, m_futureResults, 
				m_commandTags.get(0), rowDesc.getRowDescription());
		m_futureResults.add(m_copyRowCountRS);
		m_connection.setCurrentCopy(this);
		VerifyFilesResponseMessage verifyRespMsg =
				(VerifyFilesResponseMessage)m_protocolStream.readExpectedMessage
				(MessageType.VerifyFiles);
		String[] fileNames = verifyRespMsg.getInputFileNames();
		// An empty file list from the server means the copy reads from standard input.
		m_isStdInCopy = (fileNames.length == 0);
		if (!m_isStdInCopy && m_connection.getDisableCopyLocal()) {
			throw VDriver.s_vExceptionBuilder.createGeneralException(
					VMessageKey.ERROR_COPY_LOCAL_DISABLED.toString());
		}
		// Canonical paths of the checked files are recorded so later LoadFile requests can only
		// read files verified here.
		m_verifiedFilePaths.clear();
		try {
			File[] files = checkFiles(fileNames,
					verifyRespMsg.getExceptionsFileName(),
					verifyRespMsg.getRejectionsFileName());
			for (File file : files) {
				m_verifiedFilePaths.add(file.getCanonicalPath());
			}
			VerifiedFilesRequestMessage verifiedFilesMsg =
			                new VerifiedFilesRequestMessage(files);
			m_protocolStream.sendMessage(verifiedFilesMsg);
		} catch (IOException e) {
			// A local file problem is reported to the server rather than thrown. The server's
			// reply is read just below.
			m_protocolStream.sendMessage(new CopyErrorRequestMessage(e));
		}
		ResponseMessage msg = m_protocolStream.readMessage();
		switch (msg.getType()) {
		// CopyIn is valid only for a standard-input copy. Any other non-error reply is put back
		// for the data phase.
		case CopyIn:
		    if (!m_isStdInCopy) {
		    	throw new ClientErrorException("Response should be StdInCopy and is not");
		    }
		    break;
		case Error:
		    throw ((ErrorResponseMessage) msg).getErrorData().buildException();
		default:
		    m_protocolStream.putBack(msg);
		}
	}

	@SuppressWarnings("unchecked")
	private void sendCopyData() throws ErrorException {
		List<CopyDataRequestMessage> msgs;

		if (m_isStdInCopy) {
			msgs = getStdinCopyData();
		} else {
			// Checked again on every send, since each loop iteration reads another
			// server-requested file.
			if (m_connection.getDisableCopyLocal()) {
				throw VDriver.s_vExceptionBuilder.createGeneralException(
						VMessageKey.ERROR_COPY_LOCAL_DISABLED.toString());
			}
			msgs = getLocalFileCopyData();
		}

		Thread thread = null;
		if (!m_isStreamingBatchInsert) { 
		// Drains WriteFile messages from the server while the copy data is being sent
		Runnable expediteWriteFileTask = new Runnable() {
			@Override
			public void run() {
				// Drain loop: a return of 0 means nothing was pending, so it waits 10 ms and polls
				// again. A return of -1 stops the loop. An error is stored for the caller thread
				// to rethrow, since it cannot propagate out of run().
				m_expediteWriteFileException = null;
				while(m_expediteWriteFileRunningFlag ) {
					try {
						final int response = m_protocolStream.expediteWriteFileMessage();
						if(response == 0) {
							try {
								if(m_expediteWriteFileRunningFlag) {
									Thread.sleep(10);
								}
							} catch (InterruptedException e) {
								m_expediteWriteFileRunningFlag = false;
								Thread.currentThread().interrupt();
							}
						} else if(response == -1) {
							m_expediteWriteFileRunningFlag = false;
						}
					} catch (ErrorException eee) {
						m_expediteWriteFileRunningFlag = false;
						m_expediteWriteFileException = eee;
					}
				}
			}
		};

		m_expediteWriteFileRunningFlag = true;
		thread = new Thread(expediteWriteFileTask);
		thread.start();
		}
		try{
			for(CopyDataRequestMessage msg : msgs) {
				m_protocolStream.sendMessage(msg);
			}
		} finally {
			// Clearing the flag and joining means the drain thread has stopped before this thread
			// reads any reply from the stream.
			m_expediteWriteFileRunningFlag = false;
			if(thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		// The drain thread's error is rethrown here on the caller's thread. It is cleared first so
		// a later send does not throw it again.
		if(m_expediteWriteFileException != null) {
			final ErrorException eee = m_expediteWriteFileException;
			m_expediteWriteFileException = null;
			throw eee;
		}

		// A stream that is not finishing keeps the batch open, so no end-of-batch is sent.
		if(!m_isStreamingBatchInsert || m_finishStreamExecute) {
			m_protocolStream.sendMessage(new EndOfBatchRequestMessage());
		}
	}

	/**
	 * This method reads response messages from the server in the form of zero or more
	 * WriteFile messages followed by a ServerEndOfBatch message.  If a LoadFile message
	 * follows, we return true and let the handleExecuteResponse function process it.
	 * Otherwise the copy is done and the results are registered.
	 * @return true if there are more LoadFile messages to process, false otherwise.
	 */
	protected boolean readCopyDataResponse() throws ErrorException {
		ResponseMessage response;

		// Reset for every batch. If several WriteFile messages use the rejected-rows format, the
		// last one wins.
		m_rejects = null;
		response = m_protocolStream.readExpectedMessage(EndOfBatchRequestMessage.LEGAL_RESPONSES);
		while (response.getType().equals(MessageType.WriteFile)) {
			WriteFileResponseMessage writeFileMessage = (WriteFileResponseMessage) response;
			if (writeFileMessage.usingReturnRejectedFormat()) {
				m_rejects = writeFileMessage.getReturnRejectedRows();
			} else {
				writeFileMessage.writeToDisk();
			}
			response = m_protocolStream.readExpectedMessage
					(EndOfBatchRequestMessage.LEGAL_RESPONSES);
		}

		// An empty array lets the result registration below iterate without a null check.
		if (m_rejects == null) {
			// no rejected rows
			m_rejects = new long[0];
		}

		m_protocolStream.putBack(response);
		m_protocolStream.readExpectedMessage(MessageType.ServerEndOfBatch);

		if (!m_isStdInCopy) {
			// Peeks at the next message. A LoadFile means the server wants another input file, so
			// the caller loops and sends it.
			response = m_protocolStream.readMessage();
			m_protocolStream.putBack(response);
			if (response.getType().equals(MessageType.LoadFile)) {
				return true;
			}
			m_protocolStream.readExpectedMessage(MessageType.ServerCopyDone);
		}

		// Equivalent to a file copy or autocommit. A standard-input copy without autocommit stays
		// the connection's current copy, so later executes continue it.
		if (!m_isStdInCopy || (m_isStdInCopy && m_connection.isAutoCommitEnabled())) {
			m_connection.endCurrentCopy();
		}
		if (m_isStreamingBatchInsert && m_finishStreamExecute) {
			registerStreamingBatchInsertResults();
		} else if (m_isBatchCopy) {
			registerBatchInsertResults();
		} else {
			registerLocalCopyResults();
		}
		return false;
	}

	protected List<CopyDataRequestMessage> getStdinCopyData() {
		Iterator<ExecutionContext> iterator = m_currentContexts.contextIterator();
		ArrayList<ParameterInputValue> currentInputs;
		int index = 0;
		List<CopyDataRequestMessage> msgs = new LinkedList<CopyDataRequestMessage>();
		// If the user called execute when there are no pushed contexts, still need to send the standard input.
		if (m_currentContexts.getCount() == 0 && m_isBatchCopy && m_startingCopyOperation) {
			msgs.add(new CopyDataRequestMessage(m_startingCopyOperation, m_parameterMetadata.size(), null, null));
		}
		while (iterator.hasNext()) {
			m_currentExecutionContext = iterator.next();
			if (m_currentExecutionContext instanceof VCopyStreamExecutionContext) {
				VCopyStreamExecutionContext copyContext =
						(VCopyStreamExecutionContext)m_currentExecutionContext; 
				InputStream copyInputStream = copyContext.getCopyStream(); 
				msgs.add(new CopyDataRequestMessage(copyInputStream));
			} else {
				currentInputs = m_currentExecutionContext.getInputs();
				Map<Integer, List<DataWrapper>> map = m_pushedDataCache.get(index++);

				msgs.add(new CopyDataRequestMessage(m_startingCopyOperation, m_parameterMetadata.size(),
						currentInputs, map));
			}
			// Only the first message of a copy carries the starting flag.
			if (m_startingCopyOperation) {
				m_startingCopyOperation = false;
			}
		}
		return msgs;
	}

	private List<CopyDataRequestMessage> getLocalFileCopyData() throws ErrorException {
		ResponseMessage msg;


		List<CopyDataRequestMessage> msgs = new LinkedList<CopyDataRequestMessage>();
		msg = m_protocolStream.readExpectedMessage(MessageType.LoadFile);
		LoadFileResponseMessage loadFileRespMsg = (LoadFileResponseMessage)msg;
		String copyDataFileName = loadFileRespMsg.getFileName();
		try {
			File copyDataFile = new File(copyDataFileName);
			if (!m_verifiedFilePaths.contains(copyDataFile.getCanonicalPath())) {
				throw new IOException(copyDataFileName + " is not a verified copy input file.");
			}
			FileInputStream fis = new FileInputStream(copyDataFile);
			msgs.add(new CopyDataRequestMessage(fis));
		} catch (IOException e) {
			m_protocolStream.sendMessage(new CopyErrorRequestMessage(e));
		}
		
		return msgs;
	}

	protected void registerBatchInsertResults() {
		Iterator<ExecutionContext> iterator = m_currentContexts.contextIterator();
		// Each context holds one row; i indexes the next rejected row number.
		int i = 0;
		while (iterator.hasNext()) {
			m_currentExecutionContext = iterator.next();
			// A context whose row number was rejected is reported as an error.
			if (i < m_rejects.length && m_rejects[i] == m_biAttemptedRowCount + 1) {
				m_currentExecutionContext.setStatus(ExecutionContextStatus.ERROR);
				DSIErrorResult dsiErrorResult = new DSIErrorResult(
					m_connection.getMessageSource().loadMessage(m_connection.getLocale(), 101,
						VMessageKey.ERROR_ROW_REJECTED.toString()),
					0, "01S01");
				m_executionResults.addErrorResult(dsiErrorResult, false);
				i++;
			} else {
				m_currentExecutionContext.setStatus(ExecutionContextStatus.SUCCESS);
				
				String forceLongRowCount = System.getProperty("com.nortebex.jdbc.ForceLongRowCount");			
						
				if (forceLongRowCount != null && forceLongRowCount.equals("true")) {
					// 1L << 32 | 10L is 4294967306, a count above Integer.MAX_VALUE, used when the
					// system property is "true".
					m_executionResults.addRowCountResult(new DSISimpleRowCountResult(1L << 32 | 10L));
				} else { 				
					m_executionResults.addRowCountResult(new DSISimpleRowCountResult(1));
				}
			}
			m_biAttemptedRowCount++;
		}
	}

	private void registerStreamingBatchInsertResults() {
		// One result per added batch row; i indexes the next rejected row number.
		int i = 0;
		for (int j = 0; j < m_addBatchCount; j++) {
			// A rejected row is reported as an error.
			if (i < m_rejects.length && m_rejects[i] == m_biAttemptedRowCount + 1) {
				DSIErrorResult dsiErrorResult = new DSIErrorResult(
					m_connection.getMessageSource().loadMessage(m_connection.getLocale(), 101,
						VMessageKey.ERROR_ROW_REJECTED.toString()),
					0, "01S01");
				m_executionResults.addErrorResult(dsiErrorResult, false);
				i++;
			} else {
				m_executionResults.addRowCountResult(new DSISimpleRowCountResult(1));
			}
			m_biAttemptedRowCount++;
		}
		
		// Resets the count, so the next streaming batch starts again from its first row.
		m_addBatchCount = 0;
	}
	
	private void registerLocalCopyResults() throws ErrorException {
		Iterator<ExecutionContext> iterator = m_currentContexts.contextIterator();
		while (iterator.hasNext()) {
			m_currentExecutionContext = iterator.next();
			m_currentExecutionContext.setStatus(ExecutionContextStatus.SUCCESS);
		}
		// A standard-input copy's row count is not registered here. endCopy reads it instead.
		if (!m_isStdInCopy) {
			registerResult(m_copyRowCountRS, false);
		}
		if (m_currentContexts instanceof VCopyStreamExecutionContexts) {
			((VCopyStreamExecutionContexts)m_currentContexts).setRejects(m_rejects);
		}
	}
	
	private File[] checkFiles(String[] filesToCheck, String exceptionsFile,
			String rejectsFile) throws IOException,
			ClientErrorException {
		ArrayList<File> inputFiles = new ArrayList<File>(filesToCheck.length);
		
		// An empty list is accepted only for a standard-input copy.
		if (filesToCheck.length == 0) {
			if (!m_isStdInCopy) {
				throw new ClientErrorException("Response should be StdInCopy, but is not");
			}
			return new File[0];
		}
		
		for (String localFile : filesToCheck) {
			HashSet<File> files = expandGlob(localFile);
			// A name that matched nothing is treated as a literal path, which must exist and not
			// be a directory.
			if (files.isEmpty()) {
				// If the glob didn't get translated to anything, then assume it was a regular file
				// and keep it in the list to check
				File file = new File(localFile);	
				if(file.isDirectory()) {
					throw new IOException(localFile + " is a directory.");
				} else if (!file.exists()) {
					throw new IOException(localFile + " does not exist.");
				} else {
					files.add(file);
				}
			}
			for (File f : files) {
				checkFile(f, true);
			}
			inputFiles.addAll(files);
		}
		
		if (!"".equals(rejectsFile)) {
			checkFile(new File(rejectsFile), false);
		}
		if (!"".equals(exceptionsFile)) {
			checkFile(new File(exceptionsFile), false);
		}
		
		return inputFiles.toArray(new File[inputFiles.size()]);
	}

	/**
	 * Input files must exist and be readable. Output files need not exist, but if they do they
	 * must be writable, and any named parent must be a writable directory. SecurityException
	 * becomes IOException so the caller reports it to the server.
	 */
	private void checkFile(File f, boolean readFile) throws IOException {
		try {
			String sFile = f.getAbsolutePath();
			if (f.isDirectory()) {
				throw new IOException(sFile + " is a directory.");
			} else if (readFile) {
				if (!f.exists()) {
					throw new IOException(sFile + " does not exist.");
				} else if (!f.canRead()) {
					throw new IOException(sFile + " is not readable.");
				}
			} else {
				if (f.exists() && !f.canWrite()) {
					throw new IOException(sFile + " is not writable.");
				}
				File parent = f.getParentFile();
				if (parent != null && (!parent.isDirectory() || !parent.canWrite())) {
					throw new IOException(sFile + " is not writable.");
				}
			}
		} catch (SecurityException ex) {
			throw new IOException("Insufficient permissions on " + f);
		} 
	}

	public VStatement getParentStatement() {
		return m_statement;
	}

	public long[] getCopyRejects() {
		return m_rejects;
	}

	public long getCopyRowCount() {
		return m_copyRowCount;
	}

	protected final boolean generatesOnlyResultSets() {
		return m_generatesOnlyResultSets;
	}

	public void endCopy() throws ErrorException {
		
		LogUtilities.logFunctionEntrance(m_log, this);

		m_protocolStream.sendMessage(new CopyDoneRequestMessage());
		ResponseMessage response = m_protocolStream.readMessage();
		if (response.getType().equals(MessageType.WriteFile)) {
			WriteFileResponseMessage writeFileMessage = (WriteFileResponseMessage)response;
			if (!writeFileMessage.usingReturnRejectedFormat()) {
				writeFileMessage.writeToDisk();
			}
		} else {
			m_protocolStream.putBack(response);
		}
		// After CopyDone the row count result is read and added to the running total. Clearing the
		// attempted-row count makes reject numbers restart for the next copy.
		m_connection.setCurrentCopy(null);
		m_copyRowCountRS.initialize();
		m_copyRowCount += m_copyRowCountRS.getRowCount();
		m_biAttemptedRowCount = 0;
	}

	private HashSet<File> expandGlob(String filename) throws IOException {
		File f = new File(filename);
		String separatorPattern = Pattern.quote(File.separator);
		boolean windows = System.getProperty("os.name", "").contains("Windows");
		if (windows) {
			// If we're on windows switch out the File.separator string with
			// a pattern that matches either possible separator character
			separatorPattern += "|" + Pattern.quote("/");
		}
		String[] pathNames = filename.split(separatorPattern);
		ArrayList<String> names = new ArrayList<String>(pathNames.length + 1);
		
		if (f.isAbsolute()) {
			// Always scan from root if we're on an absolute path
			// Annoyingly, Java opts to flatten away the root path, so manually add it back in
			// Except on windows, where UNC paths are not rooted with a slash, and the first entry
			// should just be the machine name.
			if ("".equals(pathNames[0]) && !windows) {
				names.add(File.separator);
			}
		} else if (!".".equals(pathNames[0]) && !"..".equals(pathNames[0])) {
			names.add(".");
		}
		
		for (int i = 0; i < pathNames.length; i++) {
			if (!"".equals(pathNames[i])) {
				names.add(pathNames[i]);
			}
		}
		
		HashSet<File> files = new HashSet<File>();
		
		try {
			// names[0] is the starting directory, and matching begins with the component at index
			// 1.
			expandGlobImpl(new File(names.get(0)), 1, names, files);
		} catch (PatternSyntaxException ex) {
			throw new IOException(ex.getMessage());
		}
		
		return files;
	}

	/**
	 * Returns whether any file matched. Intermediate components descend only into directories,
	 * using their canonical form. The last component accepts only existing regular files.
	 */
	private boolean expandGlobImpl(File f, int namePos, ArrayList<String> names, HashSet<File> results) throws IOException {
		boolean matched = false;

		String pattern = names.get(namePos);
		File[] candidates = null;

		namePos++;
		
		// We need special handling for parent/local directory indicators as
		// there may be wildcards or an explicit filter after them in the pattern and
		// listFiles will not return them. Though we could special case for "", ".",
		// and "..", we would then have less direct control over local/parent canonical
		// resolution in candidate files. It is also neater to be able to treat all
		// entries in names the same way when recursing.
		if ("..".equals(pattern)) {
			// Get the directory that contains this one if there is one
			File dir = f.getAbsoluteFile();
			if (dir.getParentFile() != null) {
				// returning the parent here of absolute handles canonical resolution
				dir = dir.getParentFile();
			} // else we're in the root directory
			
			candidates = new File[] { dir };
		} else if (".".equals(pattern)) {
			// Just grab the directory itself
			candidates = new File[] { f };
		} else {
			candidates = f.listFiles(new GlobFileFilter(pattern));
		}
		
		// listFiles returns null when f is not a readable directory, which simply yields no
		// candidates.
		if (candidates != null) {
			for (File next : candidates) {
				if (namePos < names.size()) {
					if(next.isDirectory()) {
						matched |= expandGlobImpl(next.getCanonicalFile(), namePos, names, results);
					}
				} else if (next.exists() && next.isFile()) {
					results.add(next);
					matched = true;
				}
			}
		}

		return matched;
	}

	public void setIsPreparedExecuteBatch(boolean isPreparedExecuteBatch) {
		this.m_isPreparedExecuteBatch = isPreparedExecuteBatch;
	}

	public boolean getIsPreparedExecuteBatch() {
		return this.m_isPreparedExecuteBatch;
	}

	public VStatement getStatement() {
		return m_statement;
	}
	
	private static class GlobFileFilter implements FileFilter {
		private Pattern m_regex;

		public GlobFileFilter(String glob) throws PatternSyntaxException {
			m_regex = Pattern.compile(glob2regex(glob));
		}
		
		/**
		 * Converts a glob to a regex: ? becomes ".", * becomes ".*", and {a,b} becomes (a|b). A
		 * backslash escapes the next character. For example, "d_{1,2}.csv" becomes "d_(1|2)\.csv".
		 * An unclosed "{" leaves an open group, which Pattern.compile rejects and expandGlob
		 * reports as IOException.
		 */
		private String glob2regex(String glob) {
			boolean inEscape = false;
			int nestGroup = 0;
			StringBuilder regStr = new StringBuilder(glob.length() * 2);
			for (char c : glob.toCharArray()) {
				switch(c) {
				case '?':
					if (inEscape) { regStr.append("\\?"); }
					else { regStr.append("."); }
					break;
				case '*':
					if (inEscape) { regStr.append("\\*"); }
					else { regStr.append(".*"); }
					break;
				case '\\':
					if (inEscape) { regStr.append("\\\\"); }
					break;
				case '{':
					if (inEscape) { regStr.append("\\{"); }
					else { regStr.append('('); ++nestGroup; }
					break;
				case '}':
					if (inEscape) { regStr.append("\\}"); }
					else if (nestGroup > 0) { regStr.append(')'); --nestGroup; }
					else { regStr.append("}"); }
					break;
				case ',':
					if (inEscape) { regStr.append("\\,"); }
					else if (nestGroup > 0) { regStr.append('|'); }
					else { regStr.append(','); }
					break;
				// Escape characters that have a special meaning in regular expressions
				case '.':
				case '^':
				case '$':
				case '+':
				case '@':
				case '%':
				case '(':
				case ')':
				case '|':
					regStr.append('\\'); regStr.append(c);
					break;
				// Assume anything else is a literal ascii character
				default:
					regStr.append(c);
				}
				// If not already in an escape sequence, a backslash signals one
				inEscape = inEscape ? false : c == '\\';
			}
			return regStr.toString();
		}

		@Override
		public boolean accept(File pathname) {
			// The whole file name must match. The directory part is handled by the recursion.
			return m_regex.matcher(pathname.getName()).matches();
		}
	}	
	
	/**
	 * COPY_LOCAL must be the only command in the statement. This is checked before the connection
	 * is locked.
	 */
	private void validateQuery() throws ErrorException {
		for (String commandTag : m_commandTags) {
			if (commandTag.equals("COPY_LOCAL")
					&& m_commandTags.size() > 1) {
				throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101,
						VMessageKey.ERROR_COMPOUND_COPY_LOCAL_NOT_SUPPORTED.toString());
			}
		}
	}
}
