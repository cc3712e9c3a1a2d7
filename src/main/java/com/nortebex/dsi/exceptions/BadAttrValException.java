package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * An attribute or property value the driver does not accept.
 */
public class BadAttrValException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public BadAttrValException(DiagState state, int componentId, String messageKey, String... params) {
      super(state, componentId, messageKey, params);
   }
}
