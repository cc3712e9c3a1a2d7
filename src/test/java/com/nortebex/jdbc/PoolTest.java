package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

/** Pooled connections from the data source hand out Vertica connection handles. */
class PoolTest
{
  @Test
  void pooledConnectionHandsOutHandles() throws Exception
  {
    DataSource ds = new DataSource();
    ds.setURL(StandIn.url());
    ds.setUser("dbadmin");
    ds.setPassword("vertica");
    PooledConnection pc = ds.getPooledConnection();
    List<ConnectionEvent> closed = new ArrayList<>();
    // Records close events. Error events are ignored.
    pc.addConnectionEventListener(new ConnectionEventListener()
    {
      @Override
      public void connectionClosed(ConnectionEvent event)
      {
        closed.add(event);
      }

      @Override
      public void connectionErrorOccurred(ConnectionEvent event)
      {
      }
    });
    try
    {
      Connection h = pc.getConnection();
      assertEquals("com.nortebex.jdbc.VerticaJdbc4ConnectionHandle", h.getClass().getName());
      ((VerticaConnection) h).setProperty("directbatchinsert", "true");
      Statement st = h.createStatement();
      st.execute("drop table if exists pooltest; create table pooltest (i int)");
      st.executeUpdate("insert into pooltest values (1)");
      // Closing the handle fires exactly one close event and makes that handle unusable.
      h.close();
      assertEquals(1, closed.size());
      assertThrows(SQLException.class, h::createStatement);

      Connection h2 = pc.getConnection();
      // Properties set through the first handle persist on the shared physical connection.
      assertEquals(true, ((VerticaConnection) h2).getProperty("directbatchinsert"));
      assertEquals("1", StandIn.value(h2, "select count(*) from pooltest"));
      // Taking a new handle closes the still-open h2. That forced close raises no event, so the
      // count reaches only 2 after h3 closes.
      Connection h3 = pc.getConnection();
      assertTrue(h2.isClosed());
      h3.close();
      assertEquals(2, closed.size());
    }
    finally
    {
      pc.close();
    }
    // After the pooled connection is closed, no more handles are given out.
    assertThrows(SQLException.class, pc::getConnection);
  }
}
