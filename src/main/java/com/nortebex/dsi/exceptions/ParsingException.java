/*
 * Signals a statement that could not be parsed; it forwards a diagnostic state, component id,
 * message key and parameters to ErrorException and adds no state.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement could not be parsed.
 */
public class ParsingException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public ParsingException(DiagState state, int componentId, String messageKey, String... params) {
      super(state, componentId, messageKey, params);
   }
}
