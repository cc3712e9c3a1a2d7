package com.nortebex.util;

import com.nortebex.jdbc.VerticaDatabaseErrorInfo;
import com.nortebex.support.exceptions.ErrorException;

/**
 * An error or notice reported by the server: severity, SQLSTATE, Vertica error code, message, detail and hint.
 */
public class ServerErrorData implements VerticaDatabaseErrorInfo {
   private final String m_severity;
   private final String m_sqlState;
   private final String m_message;
   private final String m_detail;
   private final String m_hint;
   private final int m_errorCode;

   public ServerErrorData(String severity, String sqlState, String message, String detail, String hint,
                          int errorCode) {
      m_severity = severity == null ? "ERROR" : severity;
      m_sqlState = sqlState == null ? "HY000" : sqlState;
      m_message = message == null ? "" : message;
      m_detail = detail;
      m_hint = hint;
      m_errorCode = errorCode;
   }

   /**
    * The exception to throw for this error: its SQLSTATE, Vertica error code and message.
    */
   public ErrorException buildException() {
      return new ErrorException(m_sqlState, m_errorCode, m_message);
   }

   public int getErrorCode() {
      return m_errorCode;
   }

   /** The severity: ERROR, FATAL, ROLLBACK, WARNING, NOTICE, INFO. */
   public String getErrorLevel() {
      return m_severity;
   }

   public String getSQLState() {
      return m_sqlState;
   }

   public String getMessage() {
      return m_message;
   }

   public String getDetail() {
      return m_detail;
   }

   public String getHint() {
      return m_hint;
   }

   @Override
   public String toString() {
      return m_severity + " " + m_errorCode + " (" + m_sqlState + "): " + m_message;
   }
}
