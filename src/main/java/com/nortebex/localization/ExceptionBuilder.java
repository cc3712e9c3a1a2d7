/*
 * Builds the driver's general-error exceptions from a message key and its parameters, marked with
 * one fixed component id.
 */
package com.nortebex.localization;

import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.GeneralException;

/**
 * Builds the driver's exceptions from message keys.
 */
public class ExceptionBuilder {
   /**
    * This id is passed with every exception built here.
    */
   private static final int COMPONENT_ID = 101;

   public GeneralException createGeneralException(String key, String... params) {
      return new GeneralException(DiagState.DIAG_GENERAL_ERROR, COMPONENT_ID, key, params);
   }
}
