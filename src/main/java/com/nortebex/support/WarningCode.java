package com.nortebex.support;

/**
 * Kinds of warning, each with its SQLSTATE.
 */
public enum WarningCode {
   INVALID_CONNECTION_STRING_ATTRIBUTE("01S00"),
   GENERAL_WARNING("01000");

   private final String m_sqlState;

   WarningCode(String sqlState) {
      m_sqlState = sqlState;
   }

   public String getSqlState() {
      return m_sqlState;
   }
}
