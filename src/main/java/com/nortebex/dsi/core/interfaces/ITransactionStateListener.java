package com.nortebex.dsi.core.interfaces;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Told by the connection when the transaction state changes outside the transaction API (COMMIT, ROLLBACK and
 * savepoint statements run as SQL, or a server-side commit/rollback while autocommit is off).
 */
public interface ITransactionStateListener {
   void notifyCommit() throws ErrorException;

   void notifyRollback() throws ErrorException;

   void notifyCreateSavepoint(String name) throws ErrorException;

   void notifyReleaseSavepoint(String name) throws ErrorException;

   void notifyRollbackSavepoint(String name) throws ErrorException;
}
