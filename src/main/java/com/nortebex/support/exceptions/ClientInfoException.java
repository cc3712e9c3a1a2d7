/*
 * Carries, beside the diagnostic state and message key, a map from each property name to the
 * reason it could not be set.
 */
package com.nortebex.support.exceptions;

import java.util.Map;

/**
 * Setting client info properties failed; carries the failed properties and why.
 */
public class ClientInfoException extends ErrorException {
   private static final long serialVersionUID = 1L;

   /**
    * Holds the caller's map as given, not a copy; getFailedProperties returns that same instance.
    */
   private final Map<String, FailedPropertiesReason> m_failedProperties;

   public ClientInfoException(DiagState state, int componentId, String messageKey,
                              Map<String, FailedPropertiesReason> failedProperties) {
      super(state, componentId, messageKey);
      m_failedProperties = failedProperties;
   }

   public Map<String, FailedPropertiesReason> getFailedProperties() {
      return m_failedProperties;
   }
}
