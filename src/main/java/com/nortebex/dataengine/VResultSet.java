package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.IRowCountResult;
import com.nortebex.dsi.dataengine.utilities.CursorType;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.io.CloseRequestMessage;
import com.nortebex.io.DataRowResponseMessage;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.FlushRequestMessage;
import com.nortebex.io.MarsRequestMessage;
import com.nortebex.io.MarsResponseMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ReadyForQueryResponseMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowData;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.parser.StatementType;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.util.BaseDataOID;
import com.nortebex.util.ClientErrorException;
import com.nortebex.util.TransactionStateException;
import com.nortebex.util.TypeUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * Result of one statement execution, read from the protocol stream in chunks. Results of one
 * execution share m_futureResults in server order, and only the head of that queue reads from the
 * stream. Reading a result to its end hands the stream to the next queued result. A row-count
 * result holds one row whose column 0 carries the count.
 */
public class VResultSet implements IResultSet, IRowCountResult
{
    /**
     * Either message ends a result's rows. Once the rows are done, fetchChunk consumes exactly one
     * of them.
     */
    public static final MessageType[] END_OF_RESULT_RESPONSES = {
            MessageType.PortalSuspended,
            MessageType.CommandComplete
    };

    private final Object m_lock; //Synchronize this lock around sections of code that should appear atomic to the client
    private final DSILogger m_log;

    private final VConnection m_connection;
    private final VStatement m_statement;
    private final ProtocolStream m_protocolStream;

    /**
     * The head is the result that currently owns the stream. setupNextResult removes it only after
     * all its rows have been read.
     */
    private final Queue<VResultSet> m_futureResults;
    private ArrayList<ColumnDescription> m_rowDescription;
    /**
     * Indexes of binary columns sent in text format (format code 0). Their values are converted to
     * bytes as each row arrives, so this list must be built before the first row is read.
     */
    private LinkedList<Integer> m_binaryColumns;
    /**
     * Holds only the current chunk. fetchChunk(true) and fetchMars(true) clear it before
     * refilling.
     */
    private ArrayList<RowData> m_rows;
    /**
     * While m_currentRowIdx is -1, this is the row the caller is positioned on: the last row of
     * the chunk that was just replaced.
     */
    private RowData m_lastRowInChunk;
    /**
     * Index of the last cached row, or -1 when m_rows is empty. Reaching it in moveToNextRow
     * triggers the next fetch.
     */
    private int m_lastRowIdx;
    private int m_currentRowIdx;
    private boolean m_isClosed;
    private boolean m_isInitialized;
    /**
     * False once moveToNextRow cannot advance any more; m_finishedReadingRows is only about
     * whether the stream has rows left.
     */
    private boolean m_hasMoreRows;
    private boolean m_finishedReadingRows;
    private final boolean m_isPrepared;
    private final boolean m_isRowCount;
    private final String m_commandTag;
    /**
     * Counts rows received from every chunk and MARS batch. It is the row count reported for
     * results that are not row-count results.
     */
    private long m_totalRowsRead;
    /**
     * Counts rows the caller has moved over, which is what maxRows is checked against.
     */
    private long m_totalRowsIterated;
    private boolean m_enforceMaxRows;

    /**
     * m_jdbcFetchSize is only stored and reported back. m_fetchSize drives chunking, and 0 or less
     * switches to byte-bounded (LRS) chunks.
     */
    private int m_jdbcFetchSize;
    private int m_fetchSize;

    private long m_resultBufferSize;

    /**
     * MARS rows remain on the server while the ID is above 0 and the remaining count is above 0. A
     * remaining count of -1 means no MARS response has been seen.
     */
    private int m_marsResultSetID = -1;
    private int m_marsFetchSize = 5000;
    private long m_marsRemainingRowCount = -1;

    //Indicates that we have already called this.tryFinishReadingResult
    private boolean m_tryFinishCalled;

    //Set when the result carries no real row description and only reports a pseudo row count
    private boolean m_isPseudoRowCount;

    //Name of parsed-and-bound statement on which to close the LRS
    private String m_portalName;

    // A warning listener for SQLWarnings
    private IWarningListener m_warningListener;

    private HashMap<String, Object> m_deserializeSessionParameters;
    /**
     * Shared instance. A pseudo row count is recognised by identity (==) with m_rowDescription, so
     * it must never be replaced by a copy.
     */
    public static final ArrayList<ColumnDescription> PSEUDO_ROWCOUNT_DESCRIPTION;

    static{
        PSEUDO_ROWCOUNT_DESCRIPTION = new ArrayList<ColumnDescription>(1);
        try {
            PSEUDO_ROWCOUNT_DESCRIPTION.add(new ColumnDescription("OUTPUT", /* Column Name */
                    "",             /* Database Name */
                    "",             /* Table Name */
                    "",             /* Table Alias */
                    6,             /* SQL Type */
                    0,              /* Type OID */
                    0,              /* Type Modifier */
                    0,            /* Type Length */
                    1,              /* Format Code */
                    TypeUtils.getTypeName( BaseDataOID.INT8, 0 ),
                    0, /* Column Length */
                    0,              /* Precision */
                    0));         /* Scale */
        }
        catch (NumericOverflowException e) {
            // Checked exceptions cannot leave a static initializer, so a failure here surfaces as
            // an error when the class is loaded.
            throw new RuntimeException(e);
        }
        catch (ClientErrorException e) {
            throw new RuntimeException(e);
        }
    }

    public VResultSet(VQueryExecutor executor,
                      Queue<VResultSet> futureResults,
                      String commandTag,
                      ArrayList<ColumnDescription> rowDescription)
    {
        // No rows are read here. initialize() reads them once this result reaches the head of
        // m_futureResults.
        m_statement = executor.getParentStatement();
        m_resultBufferSize = m_statement.getResultBufferSize();
        m_connection = m_statement.getConnection();
        m_protocolStream = m_connection.getProtocolStream();

        m_lock = new Object();
        m_hasMoreRows = true;
        m_enforceMaxRows = true;
        m_rows = new ArrayList<RowData>();
        m_log = m_connection.getConnectionLog();

        m_futureResults = futureResults;

        // A description passed in means prepared (deferred) execution, where the description
        // arrived before this result's data.
        m_isPrepared = rowDescription != null;
        m_portalName = "";

        m_commandTag = commandTag;
        // Statements whose command tag returns no result set yield a row-count result.
        m_isRowCount = !StatementType.returnsResultSet(m_commandTag);
        // With 1, each chunk ends after a single row. With 0, chunks are bounded by bytes instead.
        m_fetchSize = executor.generatesOnlyResultSets() ? 1 : 0;
        // Overrides the earlier assignment. A row-count result is never split by the byte limit.
        m_resultBufferSize = m_isRowCount ? Long.MAX_VALUE : m_statement.getResultBufferSize();

        LogUtilities.logFunctionEntrance(m_log, executor, futureResults, commandTag, rowDescription, this);

        if (m_isPrepared)
        {
            setRowDescription(rowDescription);
        }

        m_deserializeSessionParameters = TypeUtils.getSessionParametersForDeserialize(m_connection);
    }

    /**
     * @see com.nortebex.dsi.dataengine.interfaces.IResultSet#close()
     */
    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_log);

        try
        {
            // closeCursor passes its errors to the connection's error handling before rethrowing,
            // so they are dropped here.
            closeCursor();
        }
        catch (ErrorException e)
        {
            //noop
        }
    }

    // Only set this if we are a parsed statement
    void setPortalName(String name)
    {
        LogUtilities.logFunctionEntrance(m_log, name);

        // closeCursor sends a Close for this name; an empty name means there is no portal to
        // close.
        m_portalName = name;
    }

    private void setRowDescription(ArrayList<ColumnDescription> rowDescription)
    {
        // Stored by reference. When the pseudo description is passed, the identity check in
        // getRowCount depends on that.
        m_rowDescription = rowDescription;

        //Kept separate from ColumnDescription so copying it around doesn't have false positives
        int columnCount = m_rowDescription.size();
        m_binaryColumns = new LinkedList<Integer>();
        for (int i = 0; i < columnCount; i++)
        {
            ColumnDescription column = m_rowDescription.get(i);
            int columnType = column.getSQLType();

            // An unknown type only logs a warning; the column is still read.
            if (!BaseDataOID.KNOWN_OIDS.contains(column.getTypeOID()))
            {
                LogUtilities.logWarning("Unknown data type will be handled as a string; OID = " +
                                        column.getTypeOID() + ". JDBC driver version is " +
                                        VDriver.DRIVER_VERSION + ", Vertica server version is " +
                                        m_connection.getServerVersion() + ". Please consider upgrading your " +
                                        "JDBC driver version.", m_log);
            }

            // Only text-format binary columns are converted; columns with any other format code
            // are kept as received.
            if( column.getFormatCode() == 0 &&  (columnType == Types.BINARY
                    || columnType == Types.VARBINARY || columnType == Types.LONGVARBINARY))
            {
                m_binaryColumns.add(i);
            }
        }
    }

    /**
     * Called by the connection when it wants to read through the rest of this result
     * in Large Result Set mode.
     */
    public void tryFinishReadingResult() throws ErrorException
    {
        // Runs at most once per result: m_tryFinishCalled is set even when the read fails. Fetch
        // size 0 on this result and every queued one makes fetchChunk(false) read up to the byte
        // limit instead of stopping at a row count. It appends to the rows already cached without
        // clearing them.
        synchronized(m_lock)
        {
            if (!m_finishedReadingRows && !m_tryFinishCalled)
            {
                try
                {
                    //Set fetch sizes to 0 so we go into LRS mode and don't try to fill the buffers
                    m_fetchSize = 0;
                    for (VResultSet queuedResult : m_futureResults)
                    {
                        queuedResult.setInternalFetchSize(0);
                    }
                    fetchChunk(false);
                }
                catch (ErrorException e)
                {
                    m_connection.handleError(false /* isDeferredExecution */, e);
                    throw e;
                }
                finally
                {
                    m_tryFinishCalled = true;
                }
            }
        }
    }

    /**
     * Close this ResultSet's cursor.
     * @see com.nortebex.dsi.dataengine.interfaces.IResultSet#closeCursor()
     */
    @Override
    public void closeCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);

        // Returns at once after the first call. Holds the connection lock and m_lock so that no
        // other reader touches the stream while the remaining rows are drained.
        m_connection.lock();
        try
        {
            synchronized(m_lock)
            {
                if (m_isClosed)
                {
                    return;
                }
                ErrorException error = null;
                try
                {
                    if (!m_finishedReadingRows)
                    {
                        //Notify the connection that if it is running in COPY mode, it should no longer be
                        m_connection.endCurrentCopy();

                        //If the result was initialized, read the rest of its rows
                        if (m_isInitialized)
                        {
                            // The remaining rows must be consumed so the stream is positioned past
                            // this result for the next one. moveToNextRow fetches further chunks
                            // until m_hasMoreRows is false.
                            while (moveToNextRow()) { }
                        }
                    }
                    else
                    {
                        // The stream part is finished, but a MARS result still holds rows on the
                        // server; those are closed there rather than fetched.
                        if( m_marsResultSetID > 0 && m_marsRemainingRowCount > 0 ) {
                            closeMars();
                        }
                    }
                }
                catch (ErrorException e)
                {
                    // The error is handled by the connection and not rethrown
                    m_connection.handleError(false /* isDeferredExecution */, e);
                    // Kept so that, if the portal close also fails, this error is attached as its
                    // cause.
                    error = e;
                }
                finally
                {
                    // The result counts as closed even if draining failed.
                    m_hasMoreRows = false;
                    m_isClosed = true;
                    try
                    {
                        // The portal is closed only when no queued result is left and a portal
                        // name was set. Flush makes the server answer, and CloseComplete is
                        // awaited synchronously.
                        if (!m_connection.isClosed() && m_futureResults.isEmpty() && !"".equals(m_portalName))
                        {
                            m_protocolStream.sendMessage(new CloseRequestMessage(m_portalName, true /* parsed statement name */));
                            m_protocolStream.sendMessage(new FlushRequestMessage());
                            m_protocolStream.readExpectedMessage(MessageType.CloseComplete);
                        }
                    }
                    catch (ErrorException e)
                    {
                        m_connection.handleError(false /* isDeferredExecution */, e);
                        if(error != null)
                        {
                            e.initCause(error);
                        }
                        throw e;
                    }
                }
            }
        }
        finally
        {
            m_connection.unlock();
        }
    }

    /**
     * Set up the next enqueued result. If one exists, initialize it. Otherwise tell the connection we are in simple
     * query mode again.
     */
    private void setupNextResult() throws ErrorException, ClientErrorException
    {
        // Precondition: this result heads the queue and all its rows have been read. The next
        // result's initialize() reads its first messages from the stream right away.
        if(this != m_futureResults.peek())
        {
            throw new ClientErrorException("Future results are not for this ResultSet");
        }
        if (!m_finishedReadingRows)
        {
            throw new ClientErrorException("Not finished reading rows; should be");
        }
        m_futureResults.remove();
        VResultSet nextResult = m_futureResults.peek();
        // Initialize the next result, if one exists
        if (nextResult != null)
        {
            LogUtilities.logInfo("Initializing next result: " + nextResult, m_log);
            nextResult.initialize();
        }
        // Otherwise, we are done with the queue, so reset the state
        else
        {
            m_connection.setInLRS(false);
        }
    }

    /**
     * Called to read a chunk of rows that fills up a buffer (defined by this.m_fetchSize).  If the fetch size is zero, then it
     * reads until the result buffer size is reached and goes into large result mode.
     */
    protected void fetchChunk(boolean preserveExceptionState) throws ErrorException, ClientErrorException
    {
        // Reads one chunk into m_rows and requires that the stream still holds rows of this
        // result. The loop ends on a non-DataRow message, at count == m_fetchSize, or in LRS mode
        // once bytesRead reaches m_resultBufferSize. The limit is checked after each row is added.
        // Example: 3000-byte rows with a limit of 8192 stop after 3 rows (9000 bytes).
        // preserveExceptionState true discards the old chunk; moveToNextRow saves its last row in
        // m_lastRowInChunk first.
        boolean done = false;
        //Go into full LRS mode if there is no fetch size
        boolean lrs = m_fetchSize <= 0;
        int count = 0;
        long bytesRead = 0;

        if (m_finishedReadingRows)
        {
            throw new ClientErrorException("Finished reading rows; shouldn't be");
        }
        ResponseMessage message;
        if (preserveExceptionState)
        {
            m_rows.clear();
            m_currentRowIdx = -1;
        }
        m_connection.lock();
        boolean listenerRegistered = m_warningListener != null;
        try
        {
            if (listenerRegistered)
            {
                m_protocolStream.setWarningListener(m_warningListener);
            }
            if(!isRowCount() && lrs)
            {
                LogUtilities.logInfo("LRS mode will be enabled after " + (lrs ? m_resultBufferSize + " bytes " : m_fetchSize + " rows ") + "have been read", m_log);
            }
            do
            {
                message = m_protocolStream.readMessage();

                switch (message.getType())
                {
                    case DataRow:
                    {
                        DataRowResponseMessage rowMessage = (DataRowResponseMessage)message;
                        RowData row = rowMessage.getRow();
                        bytesRead += rowMessage.getRowLength();
                        count++;
                        for (Integer binaryColumnIndex : m_binaryColumns)
                        {
                            row.setColumnAt(binaryColumnIndex, TypeUtils.stringBytesToBinary(row.getColumnAt(binaryColumnIndex)));
                        }
                        m_rows.add(row);
                        break;
                    }
                    case Error:
                    {
                        done = true;
                        // Rows read before the error stay readable. m_hasMoreRows tells whether
                        // any exist, and then the server error is thrown.
                        m_lastRowIdx = m_rows.size() - 1;
                        m_hasMoreRows = m_rows.size() > 0;
                        ErrorResponseMessage error = (ErrorResponseMessage)message;
                        throw error.getErrorData().buildException();
                    }
                    case MarsResponse:
                    {
                        MarsResponseMessage marsMessage = (MarsResponseMessage)message;
                        int status = marsMessage.getStatus();
                        int id = marsMessage.getResultID();
                        long remain = marsMessage.getRemainRowcount();
                        LogUtilities.logDebug("MarsResponse: id=" + id + ", status=" + status + ", remain=" + remain, m_log);
                        // Bit 1 of the status marks a result set that still has rows on the server
                        if ((status & 1) > 0)
                        {
                            m_marsResultSetID = id;
                        }
                        // A negative remaining count is treated as 0, so no MARS fetch follows.
                        m_marsRemainingRowCount = remain < 0 ? 0 : remain ;
                        done = true;
                        // Stream reading ends here; any further rows come through fetchMars.
                        m_finishedReadingRows = true;
                        break;
                    }
                    default:
                    {
                        done = true;
                        // Put back so the END_OF_RESULT_RESPONSES read below consumes it.
                        m_protocolStream.putBack(message);
                        m_finishedReadingRows = true;
                        m_hasMoreRows = m_rows.size() > 0;
                        break;
                    }
                }
            }
            while (!done && (!m_finishedReadingRows && (!lrs || bytesRead < m_resultBufferSize) && (lrs || count != m_fetchSize)));

            // If we just finished reading a chunk, peek ahead to see if we really still have more rows
            if (!m_finishedReadingRows)
            {
                message = m_protocolStream.readMessage();
                // If the chunk ended exactly on the last row, the result is marked finished now.
                // Otherwise moveToNextRow would request a chunk with no rows. The peeked message
                // is put back either way.
                m_finishedReadingRows = message.getType() != MessageType.DataRow;
                m_protocolStream.putBack(message);
            }

            m_totalRowsRead += count;
            m_lastRowIdx = m_rows.size() - 1;

            m_connection.getServerTxnState();
            if (m_finishedReadingRows)
            {
                if (isRowCount())
                {
                    LogUtilities.logInfo("Successfully read row count " + getRowCount(), m_log);
                }
                else
                {
                    LogUtilities.logInfo("Successfully read " + count + " rows (" + bytesRead + " bytes total)", m_log);
                }
                // Read the extra terminating messages from the server
                m_protocolStream.readExpectedMessage(END_OF_RESULT_RESPONSES);
                // ReadyForQuery ends the whole execution. Any other message belongs to the next
                // queued result.
                message = m_protocolStream.readMessage();
                // If a ready for query exists, we should have callbacks set up to handle it in setupNextResult.
                if (!message.getType().equals(MessageType.ReadyForQuery))
                {
                    // Indicate to the connection that we are now in LRS mode.
                    m_protocolStream.putBack(message);
                    m_connection.setInLRS(true);
                    // The next result's initialize() reads the message that was just put back.
                    setupNextResult();
                }
                else
                {
                    // If it is a ready for query, reset connection and SDK state.
                    setupNextResult();
                    m_connection.setCurrentResult(null);
                    // Once ReadyForQuery has arrived, setupNextResult must have taken the
                    // connection out of LRS mode.
                    if (m_connection.inLRS())
                    {
                        throw new ClientErrorException("LRS operation should not be active");
                    }
                    // The transaction state from ReadyForQuery is applied before
                    // executeLRSWorkQueue runs.
                    checkForTransactionStateChanges(((ReadyForQueryResponseMessage)message).getTxnState());
                    m_connection.executeLRSWorkQueue();
                }
            }
            // If still reading rows, indicate to the connection that we are in LRS mode.
            else
            {
                m_connection.setInLRS(true);
            }
        }
        finally
        {
            // The warning listener is installed on the stream only for the duration of this read.
            if (listenerRegistered)
            {
                m_protocolStream.clearWarningListener();
            }
            m_connection.unlock();
        }
    }

    /**
     * Requests min(m_marsFetchSize, remaining) rows of a MARS result; for example, batch size 5000
     * with 12000 remaining requests 5000. It returns true only if rows arrived, and false without
     * sending anything when no MARS rows remain. Non-row messages read before the MarsResponse are
     * added back to the stream in arrival order, even if reading fails.
     */
    protected boolean fetchMars( boolean preserveExceptionState ) throws ErrorException
    {
        ResponseMessage message;

        if (preserveExceptionState)
        {
            m_rows.clear();
            m_currentRowIdx = -1;
        }

        if( m_marsResultSetID > 0 && m_marsRemainingRowCount > 0 ) {

            MarsRequestMessage marsMessage;
            MarsResponseMessage marsResponse ;
            // Request type 5 fetches the next rows of the MARS result
            marsMessage = new MarsRequestMessage(m_marsResultSetID, 5, m_marsFetchSize < m_marsRemainingRowCount ? m_marsFetchSize : m_marsRemainingRowCount );
            LogUtilities.logDebug( "MARS_FETCH: " + m_marsResultSetID + ", SIZE=" + Math.min( m_marsFetchSize, m_marsRemainingRowCount ), m_log );
            long numRows = 0;
            LinkedList<ResponseMessage> deferredMessages = new LinkedList<ResponseMessage>();

            m_connection.lock();
            try {
                m_protocolStream.sendMessage(marsMessage);
                m_protocolStream.flush();
                while (true) {
                    message = m_protocolStream.readMessage();
                    switch (message.getType()) {
                        case RowDescription:
                            // Shouldn't happen, but we can deal with it.
                            continue;
                        case DataRow: {
                            if( numRows % 1000 == 0 ) LogUtilities.logTrace("Fetching DataRow from MARS", m_log);
                            DataRowResponseMessage rowMessage = (DataRowResponseMessage) message;
                            RowData row = rowMessage.getRow();
                            ++numRows;
                            for (Integer binaryColumnIndex : m_binaryColumns) {
                                row.setColumnAt(binaryColumnIndex, TypeUtils.stringBytesToBinary(row.getColumnAt(binaryColumnIndex)));
                            }
                            m_rows.add(row);
                            break;
                        }
                        case MarsResponse: {
                            marsResponse = (MarsResponseMessage) message;
                            int status = marsResponse.getStatus();
                            int id = marsResponse.getResultID();
                            long remain = marsResponse.getRemainRowcount();
                            LogUtilities.logDebug("Finish Mars Fetch: id=" + id + ", status=" + status + ", remain=" + remain, m_log);
                            // The server's remaining count replaces the local one, which decides
                            // whether another batch is requested.
                            m_marsRemainingRowCount = remain < 0 ? 0 : remain;
                            break;
                        }
                        default:
                            //NOTE: add(..) reverts the LIFO, so original order is maintained
                            deferredMessages.add(message);
                    }
                    // A MarsResponse ends this batch.
                    if( message.getType() == MessageType.MarsResponse )
                    {
                        break;
                    }
                }
                m_totalRowsRead += numRows;
                m_lastRowIdx = m_rows.size() - 1;
            } finally {
                for (ResponseMessage deferredMessage : deferredMessages) {
                    // no need to sendMessage to other layers
                    m_protocolStream.add(deferredMessage);
                }
                m_connection.unlock();
            }
            return numRows > 0;
        }

        return false;
    }

    /**
     * Tells the server to drop the remaining MARS rows. closeCursor calls this with the connection
     * lock held. The remaining count becomes 0 even on failure, so neither a fetch nor another
     * close is attempted afterwards.
     */
    protected void closeMars() throws ErrorException
    {
        ResponseMessage message;

        if( m_marsResultSetID > 0 && m_marsRemainingRowCount > 0 ) {

            MarsRequestMessage marsMessage;
            MarsResponseMessage marsResponse ;
            // Request type 2 closes the MARS result
            marsMessage = new MarsRequestMessage(m_marsResultSetID, 2, 0 );
            LinkedList<ResponseMessage> deferredMessages = new LinkedList<ResponseMessage>();
            try {
                m_protocolStream.sendMessage(marsMessage);
                m_protocolStream.flush();
                while (true) {
                    message = m_protocolStream.readMessage();
                    if( message.getType() == MessageType.MarsResponse ) {
                        marsResponse = (MarsResponseMessage) message;
                        int status = marsResponse.getStatus();
                        int id = marsResponse.getResultID();
                        long remain = marsResponse.getRemainRowcount();
                        LogUtilities.logDebug("Finish Mars Close: id=" + id + ", status=" + status + ", remain=" + remain, m_log);
                    }
                    else
                    {
                        //NOTE: add(..) reverts the LIFO, so original order is maintained
                        deferredMessages.add(message);
                    }
                    if( message.getType() == MessageType.MarsResponse )
                    {
                        break;
                    }
                }
            } finally {
                m_marsRemainingRowCount = 0;
                for (ResponseMessage deferredMessage : deferredMessages) {
                    m_protocolStream.add(deferredMessage);
                }
            }
        }
    }

    /**
     * Reports transaction commands sent as plain SQL to the transaction state listener, using the
     * first word of the command tag. Example: tag "ROLLBACK sp1" leads to
     * notifyRollbackSavepoint("sp1"). The tag must hold at least one word, because nextToken
     * throws NoSuchElementException otherwise. The server transaction state is stored in the
     * finally block whatever happens.
     */
    private void checkForTransactionStateChanges(char newTxnState) throws TransactionStateException, ClientErrorException
    {
        boolean stateHasChanged = false;
        try
        {
            if (m_connection.inTransactionAPICall())
            {
                // Nothing should be changing with SDK state, as it will be handled by the API.
                stateHasChanged = true;
            }
            else
            {
                StringTokenizer st = new StringTokenizer(m_commandTag, " ");
                String tag = st.nextToken();
                // Notify the SDK that the appropriate state change has occurred.
                if ("COMMIT".equals(tag))
                {
                    LogUtilities.logWarning("COMMIT command detected outside of the JDBC Transaction API. " +
                                            "Please use Connection.commit() so that the driver may properly " +
                                            "track transaction state.", m_log);
                    stateHasChanged = true;
                    m_connection.getTransactionStateListener().notifyCommit();
                }
                else if ("ROLLBACK".equals(tag))
                {
                    LogUtilities.logWarning("ROLLBACK command detected outside of the JDBC Transaction API. " +
                                            "Please use Connection.rollback() so that the driver may properly " +
                                            "track transaction state.", m_log);
                    stateHasChanged = true;

                    if (st.hasMoreTokens())
                    {
                        m_connection.getTransactionStateListener().notifyRollbackSavepoint(st.nextToken());
                    }
                    else
                    {
                        m_connection.getTransactionStateListener().notifyRollback();
                    }
                }
                else if ("SAVEPOINT".equals(tag))
                {
                    LogUtilities.logWarning("SAVEPOINT command detected outside of the JDBC Transaction API. " +
                                            "Please use Connection.setSavepoint() so that the driver may properly " +
                                            "track transaction state.", m_log);
                    stateHasChanged = true;

                    if (!st.hasMoreTokens())
                    {
                        throw new ClientErrorException("More tokens should be available, but are not");
                    }
                    m_connection.getTransactionStateListener().notifyCreateSavepoint(st.nextToken());
                }
                else if ("RELEASE".equals(tag))
                {
                    LogUtilities.logWarning("RELEASE command detected outside of the JDBC Transaction API. " +
                                            "Please use Connection.releaseSavepoint() so that the driver may properly " +
                                            "track transaction state.", m_log);
                    stateHasChanged = true;
                    if (!st.hasMoreTokens())
                    {
                        throw new ClientErrorException("More tokens should be available, but are not");
                    }
                    m_connection.getTransactionStateListener().notifyReleaseSavepoint(st.nextToken());
                }
            }
        }
        catch (ErrorException e)
        {
            // A failure after a transaction command was recognised is reported as a transaction
            // state error.
            if (stateHasChanged)
            {
                throw new TransactionStateException(e);
            }
            else
            {
                throw new ClientErrorException("SDK state has not changed, and should have");
            }
        }
        //  Finally, set the server transaction state
        finally
        {
            m_connection.setServerTxnState(newTxnState, !stateHasChanged, false);
        }
    }

    /**
     * Initialize pseudo cursor state.  This will result in output descriptions being set, as well
     * as readiness for calls to next(), fetchChunk(), etc.
     */
    public void initialize() throws ErrorException, ClientErrorException
    {
        // Runs once per result, and only when this result heads the queue. It reads the first
        // response to settle the row description, puts back whatever the row loop needs, and then
        // reads the first chunk.
        synchronized (m_lock)
        {
            if (m_isInitialized)
            {
                return;
            }

            LogUtilities.logFunctionEntrance(m_log);
            ResponseMessage message;
            boolean preparedStatement;
            m_connection.lock();
            boolean listenerRegistered = m_warningListener != null;
            try
            {
                if (listenerRegistered)
                {
                    m_protocolStream.setWarningListener(m_warningListener);
                }
                // If this result set has rows (i.e. deferred execution), it should be the front of the queue
                if(this != m_futureResults.peek())
                {
                    throw new ClientErrorException("Future results are not for this ResultSet");
                }
                // If this result is about to be initialized, it is the current result
                m_connection.setCurrentResult(this);
                message = m_protocolStream.readMessage();
                preparedStatement = m_isPrepared;

                // CASE 1: Prepared Statement (Deferred execution)
                if (preparedStatement)
                {
                    if(m_rowDescription == null)
                    {
                        throw new ClientErrorException("Row description is null, and must not be");
                    }
                    // If the message that was read was not a BindComplete, put it back
                    if(!message.getType().equals(MessageType.BindComplete))
                    {
                        // BindComplete is optional. Any other message is already the reply and is
                        // read again below.
                        m_protocolStream.putBack(message);
                    }
                    // Read the next message, since it contains the reply to our Execute/fetch
                    message = m_protocolStream.readMessage();
                    switch (message.getType())
                    {
                        case DataRow:
                        {
                            // A DataRow has to be put back so that fetchChunk reads it.
                        }
                        // $FALL-THROUGH$
                        case Error:
                        {
                            m_protocolStream.putBack(message);
                            break;
                        }
                        case PortalSuspended:
                        {
                        }
                        // $FALL-THROUGH$
                        case CommandComplete:
                        {
                            // For deferred execution, CommandComplete can come back without a preceding RowDescription.
                            // It is a pseudo row count only if the pseudo row description is in use; put the message back.
                            m_isPseudoRowCount = m_rowDescription == VResultSet.PSEUDO_ROWCOUNT_DESCRIPTION;
                            m_protocolStream.putBack(message);
                            break;
                        }
                        case RowDescription:
                        {
                            // For a prepared result the RowDescription is consumed, and the
                            // description given to the constructor stays in use.
                            break;
                        }
                        default:
                        {
                            throw new ClientErrorException("Unrecognized response type: " + message.getType());
                        }
                    }
                }
                // CASE 2: Normal execution
                else
                {
                    if (m_rowDescription != null)
                    {
                        throw new ClientErrorException("Row description is not null, but should be");
                    }
                    switch (message.getType())
                    {
                        case Error:
                        {
                            m_protocolStream.putBack(message);
                            break;
                        }
                        case RowDescription:
                        {
                            RowDescriptionResponseMessage rowDescriptionMessage = (RowDescriptionResponseMessage)message;
                            setRowDescription(rowDescriptionMessage.getRowDescription());
                            break;
                        }
                        case CommandComplete:
                        {
                            // A CommandComplete without a RowDescription in the simple query protocol
                            // gets the PSEUDO_ROWCOUNT_DESCRIPTION; the message is put back for fetchChunk.
                            m_isPseudoRowCount = true;
                            setRowDescription(VResultSet.PSEUDO_ROWCOUNT_DESCRIPTION);
                            m_protocolStream.putBack(message);
                            break;
                        }
                        default:
                        {
                            throw new ClientErrorException("Unrecognized response type: " + message.getType());
                        }
                    }
                }

                // Set before the first fetch so that, if that fetch fails, closeCursor still
                // treats the result as started and drains it through moveToNextRow.
                m_isInitialized = true;
                //Start reading the result, either by putting RAW columns into memory, or by getting a pseudo RowCount.
                fetchChunk(true);
            }
            finally
            {
                if (listenerRegistered)
                {
                    m_protocolStream.clearWarningListener();
                }
                m_connection.unlock();
            }
        }
    }


    /**
     * Returns true if the statement generated a row count.
     */
    boolean isRowCount()
    {
        return m_isRowCount;
    }

    /**
     * @see IResultSet.getData(int, long, long, DataWrapper)
     */
    @Override
    public boolean getData(int columnIndex, long offset, long maxLength, DataWrapper outWrapper) throws ErrorException
    {
        // Index -1 reads the previous chunk's last row from m_lastRowInChunk, and an index past
        // the cache raises end-of-result. The row is picked under m_lock, but deserialization runs
        // outside it. columnIndex is 0-based into both the description and the row.
        RowData rowData = null;
        synchronized(m_lock)
        {
            if (m_currentRowIdx >= m_rows.size())
            {
                throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_END_OF_RESULT.toString());
            }
            else if (m_currentRowIdx == -1)
            {
                rowData = m_lastRowInChunk;
            }
            else
            {
                rowData = m_rows.get(m_currentRowIdx);
            }
        }

        return TypeUtils.deserialize(m_rowDescription.get( columnIndex ), offset, maxLength, outWrapper, rowData.getColumnAt(columnIndex), m_deserializeSessionParameters);
    }

    /**
     * @see com.nortebex.dsi.dataengine.interfaces.ITable#setDataNeeded(int, boolean)
     */
    @Override
    public void setDataNeeded(int columnIndex, boolean needed)
    {
        // Noop, as retrieving data takes no penalty
        return;
    }


    /**
     * @see com.nortebex.dsi.dataengine.interfaces.ITable#getDataNeeded(int)
     */
    @Override
    public boolean getDataNeeded(int columnIndex)
    {
        return true;
    }

    /**
     * @see com.nortebex.dsi.dataengine.interfaces.IResultSet#getFetchSize()
     */
    @Override
    public int getFetchSize() throws GeneralException
    {
        // While a MARS result still has rows on the server, the MARS batch size is reported
        // instead of the application's value.
        synchronized( m_lock ) {
            return m_marsResultSetID > 0 && m_marsRemainingRowCount > 0 ? m_marsFetchSize : m_jdbcFetchSize;
        }
    }

    /**
     * @see com.nortebex.dsi.dataengine.interfaces.IResultSet#setFetchSize(int)
     */
    @Override
    public void setFetchSize(int rows) throws GeneralException
    {
        synchronized( m_lock ) {
            m_jdbcFetchSize = rows;
            // Only a MARS result with rows pending takes the value. 0 keeps the current batch size
            // and a negative value becomes 1; for example, -5 gives a batch size of 1. m_fetchSize
            // is never changed here.
            if( m_marsResultSetID > 0 && m_marsRemainingRowCount > 0 && rows != 0 ) {
                m_marsFetchSize = rows < 1 ? 1 : rows;
            }
        }
    }

    /**
     * Affects later fetchChunk calls only; 0 switches to byte-bounded chunks.
     */
    public void setInternalFetchSize(int rows)
    {
        synchronized( m_lock ) {
            m_fetchSize = rows;
        }
    }

    /**
     * @return An ArrayList of columns for this ResultSet
     */
    @Override
    public ArrayList<ColumnDescription> getSelectColumns()
    {
        // Returned by reference. It may be the shared pseudo description, and it is null until a
        // non-prepared result is initialized.
        return m_rowDescription;
    }

    /**
     * @see IResultSet#hasMoreRows()
     */
    @Override
    public boolean hasMoreRows() throws GeneralException
    {
        synchronized( m_lock ) {
            return m_hasMoreRows;
        }
    }

    /**
     * @see IResultSet#supportsHasMoreRows()
     */
    @Override
    public boolean supportsHasMoreRows()
    {
        return true;
    }

    /**
     * @see IResultSet#hasRowCount()
     */
    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance(m_log);
        synchronized(m_lock)
        {
            // A fully read result also has a row count, namely m_totalRowsRead.
            return m_isRowCount || m_finishedReadingRows;
        }
    }

    /**
     * @see IResultSet#getRowCount()
     */
    @Override
    public long getRowCount() throws ErrorException
    {
        // A pseudo row count gives 0. A row-count result gives the value in column 0 of its cached
        // row and moves the cursor to row 0 as a side effect. Any other result gives the rows
        // received so far.
        LogUtilities.logFunctionEntrance(m_log);
        synchronized(m_lock)
        {
            // If we faked the rowcount, due to a CommandComplete without a RowDescription,
            // always return 0.
            if(m_isPseudoRowCount)
            {
                if(PSEUDO_ROWCOUNT_DESCRIPTION != m_rowDescription)
                {
                    throw new ClientErrorException("Unexpected Failure. Row description appears to be set by a query that does not return a row description in its response.");
                }
                return 0;
            }
            if (m_isRowCount)
            {
                m_currentRowIdx = 0;
                // The row count is read from column 0 of the current row.
                DataWrapper outWrapper = new DataWrapper();
                // This property forces the text path, so the value is parsed by Long.valueOf
                // instead of read from the row.
                String forceLongRowCount = System.getProperty("com.nortebex.jdbc.ForceLongRowCount");
                if (forceLongRowCount!= null && forceLongRowCount.equals("true"))
                {
                    outWrapper.setLongVarChar("4294967306");
                }
                else
                {
                    getData(0, 0, 0, outWrapper);
                }
                // A row count too large for an integer comes back as a LONGVARCHAR string.
                try
                {
                    // A count that does not fit an integer arrives as LONGVARCHAR text and is
                    // parsed as a long.
                    return (outWrapper.getType() == Types.LONGVARCHAR) ? Long.valueOf(outWrapper.getLongVarChar()) : outWrapper.getInteger();

                }
                catch (IncorrectTypeException e)
                {
                    LogUtilities.logError("Error reading row count. Defaulting to -1", m_log);
                    // A column of any other type gives -1 instead of an error.
                    return -1;
                }
            }

            if(m_rowDescription == null)
            {
                throw new ClientErrorException("Row description must not be null, but is");
            }
            return m_totalRowsRead;
        }
    }

    /**
     * @see com.nortebex.dsi.dataengine.interfaces.IResultSet#moveToNextRow()
     */
    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // Returns whether a row was available before the move, so the call that reaches the last
        // row still returns true. The next call returns false. An empty result returns false on
        // the first call.
        m_connection.lock();
        try
        {
            synchronized (m_lock)
            {
                // If we already know we don't have more rows
                if (!m_hasMoreRows)
                {
                    return false;
                }

                // If we've reached the last row for a chunk that was already read

                if (m_currentRowIdx == -1)
                {
                    m_lastRowInChunk = null;
                }
                // The move succeeds when rows were still available before it
                boolean hasMoreRows = m_hasMoreRows;

                // A MARS result can end its stream part with nothing cached. The first batch is
                // appended here before the cursor moves.
                if(m_marsRemainingRowCount > 0 && m_rows.isEmpty()) {
                    boolean throwException = false;
                    try {
                        fetchMars(false);
                    } catch (ErrorException e) {
                        throwException = true;
                        m_hasMoreRows = false;
                        m_connection.handleError(false, e);
                        throw e;
                    } finally {
                        // If the connection died during the fetch, this result is closed as well.
                        if(throwException==true && m_connection.isClosed())
                            close();
                    }
                }

                m_currentRowIdx++;
                // If we've reached the last cached row for this chunk, call fetchChunk to try
                // and pull the next chunk from memory / server
                if (m_currentRowIdx == m_lastRowIdx)
                {
                    // if we have not finished reading rows, then
                    if(!m_finishedReadingRows)
                    {
                        boolean throwException = false;
                        try
                        {
                            // Saved before fetchChunk(true) clears m_rows. After the refill the
                            // position is -1, and getData reads this row.
                            m_lastRowInChunk = m_rows.get(m_lastRowIdx);
                            fetchChunk(true);
                        }
                        catch (ErrorException e)
                        {
                            // If an error occured while pulling the chunk, we know for sure there aren't any rows after
                            // this chunk.
                            throwException = true;
                            m_hasMoreRows = false;
                            m_connection.handleError(false /* isDeferredExecution */, e);
                            throw e;
                        }
                        finally
                        {
                            if(throwException == true && m_connection.isClosed())
                            {
                                // The connection died during the call; close this result as well.
                                close();
                            }
                        }
                    }
                    else if( m_marsResultSetID > 0 && m_marsRemainingRowCount > 0 ) {
                        m_lastRowInChunk = m_rows.get(m_lastRowIdx);
                        boolean throwException = false;
                        try {
                            // The current move still succeeds. m_hasMoreRows only tells whether
                            // the new batch brought rows for the next one.
                            m_hasMoreRows = fetchMars(true);
                        } catch (ErrorException e) {
                            throwException = true;
                            m_hasMoreRows = false;
                            m_connection.handleError(false /* isDeferredExecution */, e);
                            throw e;
                        } finally {
                            if(throwException==true && m_connection.isClosed())
                                close();
                        }
                    }
                    else
                    {
                        // We are finished reading rows, so we shouldn't have any more rows.
                        m_hasMoreRows = false;
                    }
                }

                // Update the internal iteration tracker
                m_totalRowsIterated++;

                // Check if we have iterated all the rows allowed due to maxRows
                long maxRows = m_statement.getMaxRows();
                // Example: with maxRows 10, the tenth move returns true and closes the cursor, and
                // the eleventh returns false because closeCursor cleared m_hasMoreRows.
                if (m_enforceMaxRows && (maxRows > 0) && (m_totalRowsIterated >= maxRows))
                {
                    LogUtilities.logInfo("This result's maxRows limit (" + maxRows + ") has been reached", m_log);
                    // Captured before closeCursor, because draining refills m_rows and overwrites
                    // m_lastRowInChunk.
                    RowData lastRow = m_currentRowIdx == -1 ? m_lastRowInChunk : m_rows.get(m_currentRowIdx);
                    m_enforceMaxRows = false; // Prevent re-entrance
                    // This will possibly call fetchChunk, resetting m_lastRowInChunk
                    closeCursor();
                    // Now, clear out remaining cached rows, but keep m_lastRowInChunk pointed to lastRow
                    m_rows.clear();
                    // Position -1 keeps the row at the limit readable through m_lastRowInChunk
                    // after the cache is cleared.
                    m_currentRowIdx = -1;
                    m_lastRowInChunk = lastRow;

                }
                return hasMoreRows;
            }
        }
        finally
        {
            m_connection.unlock();
        }
    }

    @Override
    public void setCursorType(CursorType cursorType) throws GeneralException
    {
        LogUtilities.logFunctionEntrance(m_log, cursorType);
        // noop
    }

    /**
     * @return the rows
     */
    public ArrayList<RowData> getRows()
    {
        // Returns the live chunk list, which the next fetch clears or refills.
        return m_rows;
    }

    //No updatability or inserting
    @Override
    public void appendRow() throws ErrorException { throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_FEATURE_NOT_SUPPORTED.toString()); }
    @Override
    public void deleteRow() throws ErrorException { throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_FEATURE_NOT_SUPPORTED.toString()); }
    @Override
    public void onFinishRowUpdate() { }
    @Override
    public void onStartRowUpdate() { }
    @Override
    public boolean rowDeleted() { return false; }
    @Override
    public boolean rowInserted() { return false; }
    @Override
    public boolean rowUpdated() { return false; }
    @Override
    public boolean writeData(int columnIndex, DataWrapper inputWrapper, long length,
                             boolean needsToRetrieveData) throws
            ErrorException { throw VDriver.s_vExceptionBuilder.createGeneralException(VMessageKey.ERROR_FEATURE_NOT_SUPPORTED.toString()); }

    /**
     * @see com.nortebex.dsi.dataengine.interfaces.IWarningListenerManager#registerWarningListener(com.nortebex.support.IWarningListener)
     */
    @Override
    public void registerWarningListener(IWarningListener warningListener)
    {
        // The listener is applied to the stream only during initialize() and fetchChunk().
        m_warningListener = warningListener;
    }

    public long getResultBufferSize()
    {
        return m_resultBufferSize;
    }

    public VStatement getParentStatement()
    {
        return m_statement;
    }


}
