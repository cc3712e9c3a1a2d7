/*
 * Signals a failure during execution; it forwards a diagnostic state, component id, message key
 * and parameters to ErrorException and adds no state.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement failed while executing.
 */
public class ExecutingException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public ExecutingException(DiagState state, int componentId, String messageKey, String... params) {
      super(state, componentId, messageKey, params);
   }
}
