package com.nortebex.dsi.core.interfaces;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.utilities.ConnSettingRequestMap;
import com.nortebex.dsi.core.utilities.ConnSettingResponseMap;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A connection of the data layer, as the JDBC layer sees it.
 */
public interface IConnection {
   DSILogger getConnectionLog();

   void connect(ConnSettingRequestMap settings) throws ErrorException;

   /** The settings still missing (required) or available (optional) for connect. */
   ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap settings) throws ErrorException;

   void disconnect();

   void close();

   boolean isClosed();

   /** True when the connection still answers the server round trip. */
   boolean isAlive();

   IStatement createStatement() throws ErrorException;

   void beginTransaction() throws ErrorException;

   void commit() throws ErrorException;

   void rollback() throws ErrorException;

   void rollback(String savepoint) throws ErrorException;

   void createSavepoint(String name) throws ErrorException;

   void releaseSavepoint(String name) throws ErrorException;

   /** A connection property by its numeric id (19 autocommit, 16 read-only, 26 isolation, ...). */
   Variant getProperty(int id) throws ErrorException;

   void setProperty(int id, Variant value) throws ErrorException;

   void setClientInfoProperty(String name, String value) throws ClientInfoException;

   IWarningListener getWarningListener();

   /** Installs the listener for the connection's warnings; warnings posted before are passed on to it. */
   void setWarningListener(IWarningListener listener);

   void setTransactionStateListener(ITransactionStateListener listener);
}
