package com.nortebex.dsi.exceptions;

/**
 * A value conversion failure in the DSI utilities (not an ErrorException).
 */
public class UtilsException extends Exception {
   private static final long serialVersionUID = 1L;

   public UtilsException(String message) {
      super(message);
   }
}
