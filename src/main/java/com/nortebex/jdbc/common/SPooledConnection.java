/*
 * Wraps one physical SConnection for a pool. getConnection builds a handle over it through the
 * factory and keeps only the latest one in m_handle. close invalidates that handle and closes the
 * physical connection. fireConnectionClosed tells every registered listener that a handle was
 * closed. getConnection and close are synchronized on this object.
 */
package com.nortebex.jdbc.common;

import com.nortebex.jdbc.JDBCObjectFactory;
import com.nortebex.jdbc.jdbc4.S4ConnectionHandle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled physical connection; getConnection hands out a handle over it,
 * and closing the handle tells the listeners the connection is free again.
 */
public class SPooledConnection implements PooledConnection
{
  private SConnection m_connection;

  /**
   * The handle last handed out; null before the first getConnection and after close.
   */
  private S4ConnectionHandle m_handle;

  /**
   * A copy-on-write list, so fireConnectionClosed can iterate while other threads add or remove
   * listeners without a ConcurrentModificationException.
   */
  private final List<ConnectionEventListener> m_listeners =
    new CopyOnWriteArrayList<ConnectionEventListener>();

  public SPooledConnection(SConnection connection)
  {
    m_connection = connection;
  }

  @Override
  public synchronized Connection getConnection() throws SQLException
  {
    if (m_connection == null || m_connection.isClosed())
    {
      throw new SQLException("The pooled connection is closed", "08003");
    }
    // The earlier handle is invalidated before it is replaced, leaving m_handle as the only handle
    // this object still tracks.
    if (m_handle != null)
    {
      m_handle.invalidate();
    }
    m_handle = JDBCObjectFactory.createConnectionHandle(m_connection, this);
    return m_handle;
  }

  @Override
  public synchronized void close() throws SQLException
  {
    if (m_connection != null)
    {
      if (m_handle != null)
      {
        m_handle.invalidate();
        m_handle = null;
      }
      // m_connection is cleared before c.close(), so even if closing throws, a later close does
      // nothing and getConnection reports state 08003.
      SConnection c = m_connection;
      m_connection = null;
      c.close();
    }
  }

  /**
   * Called by a handle when the application closes it.
   */
  public void fireConnectionClosed()
  {
    ConnectionEvent event = new ConnectionEvent(this);
    for (ConnectionEventListener l : m_listeners)
    {
      l.connectionClosed(event);
    }
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    m_listeners.add(listener);
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    m_listeners.remove(listener);
  }

  @Override
  public void addStatementEventListener(StatementEventListener listener)
  {
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener)
  {
  }
}
