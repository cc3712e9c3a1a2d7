package com.nortebex.jdbc.common;

import com.nortebex.support.IWarningListener;
import com.nortebex.support.Warning;

import java.sql.SQLWarning;

/**
 * Collects the warnings posted to a connection, statement or result set as a
 * chain of SQLWarnings.
 */
public class SWarningListener implements IWarningListener
{
  private SQLWarning m_warnings;

  @Override
  public synchronized void postWarning(Warning warning)
  {
    SQLWarning w = new SQLWarning(warning.getMessage(),
      warning.getWarningCode() == null ? null : warning.getWarningCode().getSqlState());
    if (m_warnings == null)
    {
      m_warnings = w;
    }
    else
    {
      m_warnings.setNextWarning(w);
    }
  }

  /**
   * @return the first warning of the chain, or null
   */
  public synchronized SQLWarning getWarnings()
  {
    return m_warnings;
  }

  /**
   * Empties the chain.
   */
  public synchronized void clear()
  {
    m_warnings = null;
  }
}
