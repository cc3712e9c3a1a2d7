package com.nortebex.dsi.exceptions;

/**
 * A value was read as a type it does not hold.
 */
public class IncorrectTypeException extends UtilsException {
   private static final long serialVersionUID = 1L;

   public IncorrectTypeException(String message) {
      super(message);
   }
}
