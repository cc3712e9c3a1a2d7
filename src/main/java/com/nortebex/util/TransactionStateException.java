package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Notifying a transaction state change failed; wraps the cause with its state, code and message.
 */
public class TransactionStateException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public TransactionStateException(ErrorException cause) {
      super(cause.getSqlState(), cause.getNativeErrorCode(), cause.getMessage());
      initCause(cause);
   }
}
