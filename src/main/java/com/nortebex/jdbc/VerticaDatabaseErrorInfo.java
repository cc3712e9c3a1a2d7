package com.nortebex.jdbc;

/**
 * An error reported by the Vertica server, as returned by
 * {@link VerticaConnection#getLastDatabaseError()}.
 */
public interface VerticaDatabaseErrorInfo
{
  /**
   * @return the Vertica error code
   */
  int getErrorCode();

  /**
   * @return the SQLSTATE
   */
  String getSQLState();

  /**
   * @return the severity: ERROR, FATAL, ROLLBACK, ...
   */
  String getErrorLevel();

  /**
   * @return the primary message
   */
  String getMessage();
}
