package com.nortebex.dsi.core.interfaces;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement of the data layer: makes the query executors of one JDBC statement.
 */
public interface IStatement {
   DSILogger getLog();

   IConnection getParentConnection();

   /**
    * An executor running sql (one or more statements) through the simple protocol; isNonPreparedExecuteBatch
    * reports errors per context instead of throwing.
    */
   IQueryExecutor createQueryExecutor(String sql, boolean isNonPreparedExecuteBatch) throws ErrorException;

   /** An executor for a prepared statement: sql is parsed and described on the server now. */
   IQueryExecutor prepare(String sql) throws ErrorException;

   /** The row limit of the results (0 = none). */
   long getMaxRows();

   void setMaxRows(long maxRows);

   void close();
}
