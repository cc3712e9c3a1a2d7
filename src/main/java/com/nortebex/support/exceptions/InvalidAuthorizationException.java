package com.nortebex.support.exceptions;

/**
 * The server refused the authorization (for example an OAuth access token).
 */
public class InvalidAuthorizationException extends ErrorException {
   private static final long serialVersionUID = 1L;

   public InvalidAuthorizationException(String sqlState, int nativeErrorCode, String message) {
      super(sqlState, nativeErrorCode, message);
   }
}
