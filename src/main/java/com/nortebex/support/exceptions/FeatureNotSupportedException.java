package com.nortebex.support.exceptions;

/**
 * An optional feature the driver does not support (SQLSTATE HYC00).
 */
public class FeatureNotSupportedException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public FeatureNotSupportedException(int componentId, String messageKey, String... params) {
      super(DiagState.DIAG_FEATURE_NOT_SUPPORTED, componentId, messageKey, params);
   }
}
