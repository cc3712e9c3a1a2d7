package com.nortebex.dsi.dataengine.impl;

import com.nortebex.support.exceptions.ErrorException;

/**
 * The error one execution context (for example one row of a batch) ended with.
 */
public class DSIErrorResult {
   private final ErrorException m_exception;

   public DSIErrorResult(ErrorException exception) {
      m_exception = exception;
   }

   public DSIErrorResult(String message, int nativeErrorCode, String sqlState) {
      this(new ErrorException(sqlState, nativeErrorCode, message));
   }

   public ErrorException getException() {
      return m_exception;
   }
}
