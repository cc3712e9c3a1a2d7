package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Transactions: autocommit, commit, rollback, savepoints, isolation, read-only, typed COMMIT/ROLLBACK. */
class TransactionTest
{
  /**
   * Ids in ascending order, separated by spaces; an empty string for an empty table.
   */
  private static String ids(Connection c, String table) throws SQLException
  {
    StringBuilder s = new StringBuilder();
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select id from " + table + " order by id"))
    {
      while (rs.next())
      {
        s.append(rs.getInt(1)).append(' ');
      }
    }
    return s.toString().trim();
  }

  /**
   * Returns the open statement; the caller closes it.
   */
  private static Statement table(Connection c, String name) throws SQLException
  {
    Statement st = c.createStatement();
    st.execute("drop table if exists " + name);
    st.execute("create table " + name + " (id int)");
    return st;
  }

  @Test
  void commitRollbackAndSavepoints() throws Exception
  {
    try (Connection c = StandIn.connect(); Connection other = StandIn.connect(); Statement st = table(c, "txn_t"))
    {
      c.setAutoCommit(false);
      st.execute("insert into txn_t values (1)");
      // The other connection must not see the uncommitted row.
      assertEquals("", ids(other, "txn_t"));
      c.commit();
      assertEquals("1", ids(other, "txn_t"));
      st.execute("insert into txn_t values (2)");
      c.rollback();
      assertEquals("1", ids(c, "txn_t"));

      st.execute("insert into txn_t values (3)");
      Savepoint a = c.setSavepoint("a");
      st.execute("insert into txn_t values (4)");
      // An unnamed savepoint.
      Savepoint b = c.setSavepoint();
      st.execute("insert into txn_t values (5)");
      Savepoint d = c.setSavepoint("d");
      // Releasing b also drops d, set after it, so rolling back to d fails with 3B001.
      c.releaseSavepoint(b);
      assertEquals("3B001", assertThrows(SQLException.class, () -> c.rollback(d)).getSQLState());
      // Rolling back to a undoes rows 4 and 5 but keeps 3, inserted before a.
      c.rollback(a);
      assertEquals("1 3", ids(c, "txn_t"));
      st.execute("insert into txn_t values (6)");
      c.commit();
      // The commit ends the transaction, and with it savepoint a.
      assertThrows(SQLException.class, () -> c.rollback(a));
      assertEquals("1 3 6", ids(other, "txn_t"));

      st.execute("insert into txn_t values (7)");
      // Turning autocommit back on commits the pending row 7.
      c.setAutoCommit(true);
      assertEquals("1 3 6 7", ids(other, "txn_t"));
    }
  }

  @Test
  void isolationAndReadOnly() throws Exception
  {
    // 8 is the JDBC value of TRANSACTION_SERIALIZABLE.
    try (Connection c = StandIn.connect("transactionisolation=8", "readonly=true"))
    {
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
      assertTrue(c.isReadOnly());
      assertEquals("serializable", StandIn.value(c, "show default_transaction_isolation"));
      assertEquals("on", StandIn.value(c, "show default_transaction_read_only"));
    }
    try (Connection c = StandIn.connect(); Statement st = table(c, "txn_ro"))
    {
      c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
      assertEquals("repeatable read", StandIn.value(c, "show default_transaction_isolation"));
      c.setReadOnly(true);
      // 25006 is the read-only transaction error.
      assertEquals("25006", assertThrows(SQLException.class, () -> st.execute("insert into txn_ro values (1)"))
        .getSQLState());
      c.setReadOnly(false);
      st.execute("insert into txn_ro values (1)");
      assertEquals("1", ids(c, "txn_ro"));
    }
  }

  @Test
  void commitAndRollbackTypedAsSql() throws Exception
  {
    try (Connection c = StandIn.connect(); Connection other = StandIn.connect(); Statement st = table(c, "txn_sql"))
    {
      c.setAutoCommit(false);
      st.execute("insert into txn_sql values (1)");
      Savepoint s = c.setSavepoint("s");
      // A COMMIT typed as SQL must also end the savepoints the driver knows.
      st.execute("COMMIT");
      assertEquals("1", ids(other, "txn_sql"));
      assertEquals("3B001", assertThrows(SQLException.class, () -> c.rollback(s)).getSQLState());

      st.execute("insert into txn_sql values (2)");
      Savepoint t = c.setSavepoint("t");
      st.execute("insert into txn_sql values (3)");
      // A typed rollback discards rows 2 and 3 and savepoint t.
      st.execute("rollback");
      assertThrows(SQLException.class, () -> c.releaseSavepoint(t));
      c.commit();
      assertEquals("1", ids(other, "txn_sql"));

      // a COMMIT that fails on a deferred key ends the transaction: its savepoints are gone
      st.execute("drop table if exists txn_fk, txn_pk");
      st.execute("create table txn_pk (id int primary key)");
      st.execute("create table txn_fk (p int references txn_pk deferrable initially deferred)");
      c.commit();
      Savepoint u = c.setSavepoint("u");
      st.execute("insert into txn_fk values (9)");
      // 23503 comes at COMMIT because the key check is deferred.
      assertEquals("23503", assertThrows(SQLException.class, () -> st.execute("COMMIT")).getSQLState());
      assertEquals("3B001", assertThrows(SQLException.class, () -> c.rollback(u)).getSQLState());
    }
  }
}
