package com.nortebex.dsi.exceptions;

/**
 * A numeric value does not fit the requested type.
 */
public class NumericOverflowException extends UtilsException {
   private static final long serialVersionUID = 1L;

   public NumericOverflowException(String message) {
      super(message);
   }
}
