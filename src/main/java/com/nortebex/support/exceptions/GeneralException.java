package com.nortebex.support.exceptions;

/**
 * A general driver error, made by the exception builder.
 */
public class GeneralException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public GeneralException(DiagState state, int componentId, String messageKey, String... params) {
      super(state, componentId, messageKey, params);
   }
}
