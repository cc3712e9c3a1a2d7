package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.jdbc4.S4Statement;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.Warning;
import com.nortebex.support.WarningCode;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.FeatureNotSupportedException;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Vertica behaviour shared by the statement classes.
 */
final class VerticaStatementSharedImpl
{
  private static final VerticaStatementSharedImpl s_instance =
    new VerticaStatementSharedImpl();

  private VerticaStatementSharedImpl()
  {
  }

  static VerticaStatementSharedImpl getInstance()
  {
    return s_instance;
  }

  /**
   * Asks the server to cancel the statement if it is the one running (or
   * streaming its result) on its connection.
   */
  void cancel(Statement statement, IWarningListener listener, DSILogger log)
      throws SQLException
  {
    LogUtilities.logFunctionEntrance(log, statement);
    VStatement vstatement = (VStatement) ((S4Statement) statement).getStatement();
    try
    {
      vstatement.getConnection().cancelCurrentStatement(vstatement);
    }
    catch (ErrorException e)
    {
      throw ExceptionConverter.getInstance().toSQLException(e, listener);
    }
  }

  /**
   * The rows of a streaming batch insert are sent to the server as they are
   * added, so such a batch cannot be cleared once it holds rows.
   *
   * @return the error to throw, or null if the batch may be cleared
   */
  FeatureNotSupportedException validateClearBatch(VConnection conn,
      IQueryExecutor executor)
  {
    if (conn.getStreamingBatchInsert()
        && ((VQueryExecutor) executor).getBatchCount() > 0)
    {
      return new FeatureNotSupportedException(101,
        "clearBatch is not supported with StreamingBatchInsert once rows have been added; call executeBatch");
    }
    return null;
  }

  /**
   * Warns when the server described the parameter as not accepting NULL.
   */
  void setNull(ParameterMetadata metadata, int parameterIndex,
      IWarningListener listener) throws SQLException
  {
    if (metadata.getNullable() == ParameterMetaData.parameterNoNulls)
    {
      listener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
        "Parameter " + parameterIndex + " does not accept NULL"));
    }
  }
}
