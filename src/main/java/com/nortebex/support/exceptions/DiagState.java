package com.nortebex.support.exceptions;

/**
 * Diagnostic states of driver errors, each with its SQLSTATE.
 */
public enum DiagState {
   DIAG_CLIENT_CANT_CONNECT("08001"),
   DIAG_CONN_TIMEOUT_EXPIRED("HYT00"),
   DIAG_FUNC_SQNCE_ERR("HY010"),
   DIAG_GENERAL_ERROR("HY000"),
   DIAG_FEATURE_NOT_SUPPORTED("HYC00");

   private final String m_sqlState;

   DiagState(String sqlState) {
      m_sqlState = sqlState;
   }

   public String getSqlState() {
      return m_sqlState;
   }
}
