package com.nortebex.dsi.core.interfaces;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A connection of the data layer, as the JDBC layer sees it.
 */
public interface IConnection {
   DSILogger getConnectionLog();

   IStatement createStatement() throws ErrorException;
}
