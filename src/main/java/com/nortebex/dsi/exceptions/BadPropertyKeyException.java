/*
 * Signals an unknown property key; it forwards a diagnostic state, component id, message key and
 * parameters to ErrorException and adds no state of its own.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * An unknown connection or statement property key.
 */
public class BadPropertyKeyException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public BadPropertyKeyException(DiagState state, int componentId, String messageKey, String... params) {
      super(state, componentId, messageKey, params);
   }
}
