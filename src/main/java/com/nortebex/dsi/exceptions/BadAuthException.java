/*
 * Signals a refused login. One constructor builds the error from a diagnostic state, component id,
 * message key and parameters. The other takes a ready SQLSTATE, native error code and message
 * text.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * The login was refused (bad user name or password).
 */
public class BadAuthException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public BadAuthException(DiagState state, int componentId, String messageKey, String... params) {
      super(state, componentId, messageKey, params);
   }

   public BadAuthException(String sqlState, int nativeErrorCode, String message) {
      super(sqlState, nativeErrorCode, message);
   }
}
