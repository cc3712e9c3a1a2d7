package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Base of the errors the driver itself detects (not reported by the server).
 */
public abstract class ClientException extends ErrorException {
   private static final long serialVersionUID = 1L;

   protected ClientException(String sqlState, int nativeErrorCode, String message) {
      super(sqlState, nativeErrorCode, message);
   }
}
