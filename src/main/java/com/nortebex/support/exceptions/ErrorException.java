package com.nortebex.support.exceptions;

import com.nortebex.core.VDriver;

/**
 * A driver error: a diagnostic state, a component id and a message key with its parameters, whose text is
 * resolved through the driver's message source (a key missing from the catalogue is shown as given). Errors
 * reported by the server carry the server's SQLSTATE and native error code instead.
 */
public class ErrorException extends Exception {
   private static final long serialVersionUID = 1L;

   private final DiagState m_diagState;
   private final String m_sqlState;
   private final int m_nativeErrorCode;
   private final int m_componentId;
   private final String m_messageKey;
   private final String[] m_params;
   private String m_message;

   public ErrorException(DiagState state, int componentId, String messageKey, String... params) {
      this(state, componentId, messageKey, params, null);
   }

   public ErrorException(DiagState state, int componentId, String messageKey, Throwable cause) {
      this(state, componentId, messageKey, new String[0], cause);
   }

   public ErrorException(DiagState state, int componentId, String messageKey, String[] params, Throwable cause) {
      super(messageKey, cause);
      m_diagState = state;
      m_sqlState = state.getSqlState();
      m_nativeErrorCode = 0;
      m_componentId = componentId;
      m_messageKey = messageKey;
      m_params = params;
   }

   /**
    * An error with a given SQLSTATE, native error code and final message text (server errors).
    */
   public ErrorException(String sqlState, int nativeErrorCode, String message) {
      super(message);
      DiagState state = DiagState.DIAG_GENERAL_ERROR;
      for (DiagState s : DiagState.values()) {
         if (s.getSqlState().equals(sqlState)) {
            state = s;
         }
      }
      m_diagState = state;
      m_sqlState = sqlState;
      m_nativeErrorCode = nativeErrorCode;
      m_componentId = 0;
      m_messageKey = null;
      m_params = null;
      m_message = message;
   }

   public DiagState getDiagState() {
      return m_diagState;
   }

   public String getSqlState() {
      return m_sqlState;
   }

   public int getNativeErrorCode() {
      return m_nativeErrorCode;
   }

   @Override
   public String getMessage() {
      if (m_message == null && m_messageKey != null) {
         m_message = VDriver.s_msgSrc.loadMessage(null, m_componentId, m_messageKey, (Object[])m_params);
      }
      return m_message;
   }
}
