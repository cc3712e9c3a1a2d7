package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc4.S4PreparedStatement;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.FeatureNotSupportedException;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

final class VerticaJdbc4PreparedStatementImpl extends S4PreparedStatement
        implements VerticaPreparedStatement {

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    public void closeOnCompletion() throws SQLException {

    }

    protected VerticaJdbc4PreparedStatementImpl(String sql, IStatement parentStatement,
            S4Connection sConnection, int maxRows) throws SQLException {
        super(sql, parentStatement, sConnection, maxRows);

    }

    /**
     * The executor is flagged as running a prepared batch only while the base executeBatch runs.
     * The finally clears the flag even when the batch throws, so later single executes on the same
     * executor do not carry it.
     */
    public synchronized int[] executeBatch() throws SQLException,
    BatchUpdateException {
        ((VQueryExecutor) m_queryExecutor).setIsPreparedExecuteBatch(true);
        try {
            return super.executeBatch();
        } finally {
            ((VQueryExecutor) m_queryExecutor).setIsPreparedExecuteBatch(false);
        }
    }


    @Override
    public synchronized void clearBatch() throws SQLException {
        // With no underlying statement there is nothing to validate or clear, so the call returns
        // quietly.
        if(null == m_statement) {
            return;
        }
        VConnection vConnection = (VConnection) m_statement.getParentConnection();
        // Validation runs before super.clearBatch(). A non-null result is converted and thrown,
        // and the batch is left as it was.
        FeatureNotSupportedException e =  VerticaStatementSharedImpl.getInstance().validateClearBatch(vConnection, m_queryExecutor);
        if(null != e ) {
            throw ExceptionConverter.getInstance().toSQLException(e, vConnection.getWarningListener());
        }
        super.clearBatch();
    }


    @Override
    public void cancel() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);

        // The base cancel runs first, then the shared cancel with this statement's warning
        // listener and logger.
        super.cancel();
        VerticaStatementSharedImpl.getInstance().cancel(this, m_warningListener, m_logger);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // JDBC parameter indexes start at 1 and m_parameterMetadata starts at 0, so index 1 reads
        // element 0. The shared handler sees the metadata before the base setNull records the
        // value.
        VerticaStatementSharedImpl.getInstance().setNull( m_parameterMetadata.get(parameterIndex - 1), parameterIndex, m_warningListener);
        super.setNull(parameterIndex, sqlType);
    }
}
