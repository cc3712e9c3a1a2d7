package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc4.S4Statement;
import com.nortebex.support.LogUtilities;

import java.sql.SQLException;

/**
 * Close-on-completion is always reported as off, and closeOnCompletion() has no effect.
 */
final class VerticaJdbc4StatementImpl extends S4Statement implements VerticaStatement {
    public boolean isCloseOnCompletion() throws SQLException
    {
        return false;
    }

    public void closeOnCompletion() throws SQLException
    {

    }

    protected VerticaJdbc4StatementImpl(IStatement parentStatement,
                                         S4Connection sConnection, int maxRows) throws SQLException
    {
        super(parentStatement, sConnection, maxRows);
        LogUtilities.logFunctionEntrance(this.getStatement().getLog(), parentStatement,
                sConnection, Integer.valueOf(maxRows));
    }

    public void cancel() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Same order as the prepared statement: the base cancel first, then the shared cancel.
        super.cancel();
        VerticaStatementSharedImpl.getInstance().cancel(this, m_warningListener, m_logger);
    }

}
