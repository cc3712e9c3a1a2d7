package com.nortebex.util;

/**
 * A general error detected by the driver (SQLSTATE HY000), with its message text.
 */
public class ClientErrorException extends ClientException {
   private static final long serialVersionUID = 1L;

   public ClientErrorException(String message) {
      super("HY000", 0, message);
   }
}
