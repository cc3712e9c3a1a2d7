package com.nortebex.support.exceptions;

/**
 * A connection failure that retrying another node will not cure.
 */
public class NonTransientConnectionException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public NonTransientConnectionException(DiagState state, int componentId, String messageKey, String[] params,
                                          Throwable cause) {
      super(state, componentId, messageKey, params, cause);
   }
}
