/*
 * Maps internal exceptions to JDBC SQLException subclasses through one shared instance.
 * toSQLException dispatches on the runtime class, and order matters: ClientInfoException is tested
 * before the general ErrorException branch, which would otherwise catch it. ErrorExceptions then
 * go through create, which picks the subclass by SQLSTATE prefix. notSupported builds the HYC00
 * exception from a localized message.
 */
package com.nortebex.exceptions;

import com.nortebex.core.VDriver;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ClientInfoException;
import com.nortebex.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.ClientInfoStatus;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the driver's internal exceptions into SQLExceptions carrying the
 * SQLSTATE, the Vertica error code and the message.
 */
public final class ExceptionConverter
{
  private static final ExceptionConverter s_instance = new ExceptionConverter();

  private ExceptionConverter()
  {
  }

  public static ExceptionConverter getInstance()
  {
    return s_instance;
  }

  /**
   * @param e the exception to convert (ErrorException, IOException, ...)
   * @param listener the warning listener of the connection or statement
   * @return the SQLException subclass of the SQLSTATE class
   */
  public SQLException toSQLException(Exception e, IWarningListener listener)
  {
    // An SQLException is returned unchanged, so converting an already converted exception never
    // wraps it a second time.
    if (e instanceof SQLException)
    {
      return (SQLException) e;
    }
    if (e instanceof IOException)
    {
      // Any I/O failure is treated as a lost connection: SQLSTATE 08006 with the IOException kept
      // as the cause.
      return new SQLNonTransientConnectionException(e.getMessage(), "08006", e);
    }
    if (e instanceof ClientInfoException)
    {
      // SQLClientInfoException needs a status for each failed property; every failed key is given
      // REASON_UNKNOWN.
      Map<String, ClientInfoStatus> failed = new HashMap<String, ClientInfoStatus>();
      for (String key : ((ClientInfoException) e).getFailedProperties().keySet())
      {
        failed.put(key, ClientInfoStatus.REASON_UNKNOWN);
      }
      ErrorException ee = (ErrorException) e;
      return new SQLClientInfoException(ee.getMessage(), ee.getSqlState(), ee.getNativeErrorCode(), failed, e);
    }
    if (e instanceof ErrorException)
    {
      ErrorException ee = (ErrorException) e;
      // A missing SQLSTATE falls back to HY000, so create always gets a non-null state to test
      // prefixes on.
      String state = ee.getSqlState() == null ? "HY000" : ee.getSqlState();
      return create(ee.getMessage(), state, ee.getNativeErrorCode(), e);
    }
    // Any other exception becomes a plain SQLException with HY000 and vendor code 0.
    return new SQLException(e.getMessage(), "HY000", e);
  }

  /**
   * @return the exception for an optional JDBC feature the driver does not
   * offer
   */
  public SQLFeatureNotSupportedException notSupported()
  {
    return new SQLFeatureNotSupportedException(VDriver.s_msgSrc.loadMessage(null, 101,
      VMessageKey.ERROR_FEATURE_NOT_SUPPORTED.toString()), "HYC00");
  }

  /**
   * Tests are made in order and the first match wins. For example, 42601 gives
   * SQLSyntaxErrorException, 57014 and HYT00 give SQLTimeoutException, 40001 gives
   * SQLTransactionRollbackException, and an unmatched state such as 22012 gives a plain
   * SQLException.
   */
  private static SQLException create(String msg, String state, int code, Throwable cause)
  {
    if (state.startsWith("08"))
    {
      return new SQLNonTransientConnectionException(msg, state, code, cause);
    }
    if (state.startsWith("28"))
    {
      return new SQLInvalidAuthorizationSpecException(msg, state, code, cause);
    }
    // Class 0A and the exact state HYC00 both map to SQLFeatureNotSupportedException, the same
    // class that notSupported returns.
    if (state.startsWith("0A") || state.equals("HYC00"))
    {
      return new SQLFeatureNotSupportedException(msg, state, code, cause);
    }
    if (state.startsWith("42"))
    {
      return new SQLSyntaxErrorException(msg, state, code, cause);
    }
    if (state.startsWith("23"))
    {
      return new SQLIntegrityConstraintViolationException(msg, state, code, cause);
    }
    if (state.equals("57014") || state.startsWith("HYT"))
    {
      return new SQLTimeoutException(msg, state, code, cause);
    }
    if (state.startsWith("40"))
    {
      return new SQLTransactionRollbackException(msg, state, code, cause);
    }
    return new SQLException(msg, state, code, cause);
  }
}
