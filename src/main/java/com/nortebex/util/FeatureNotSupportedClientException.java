package com.nortebex.util;

/**
 * A feature the driver or the server does not support.
 */
public class FeatureNotSupportedClientException extends ClientException {
   private static final long serialVersionUID = 1L;

   public FeatureNotSupportedClientException(String sqlState, String message, int nativeErrorCode) {
      super(sqlState, nativeErrorCode, message);
   }
}
