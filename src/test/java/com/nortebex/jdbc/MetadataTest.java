package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Database metadata over tables with a primary and a foreign key, and the product answers. */
class MetadataTest
{
  /**
   * Joins each row's labelled columns with "/" in label order and closes the result set. A SQL
   * NULL is appended as the text "null".
   */
  private static List<String> values(ResultSet rs, String... labels) throws SQLException
  {
    List<String> out = new ArrayList<>();
    try (rs)
    {
      while (rs.next())
      {
        StringBuilder sb = new StringBuilder();
        for (String label : labels)
        {
          sb.append(sb.length() == 0 ? "" : "/").append(rs.getString(label));
        }
        out.add(sb.toString());
      }
    }
    return out;
  }

  @Test
  void metadataOfCreatedTables() throws Exception
  {
    try (Connection c = StandIn.connect(); Statement st = c.createStatement())
    {
      // The child is dropped before the parent because of its foreign key.
      st.execute("drop table if exists metadatatest_child; drop table if exists metadatatest_parent; "
        + "drop function if exists metadatatest_add(int, int)");
      st.execute("create table metadatatest_parent (id int primary key, name varchar(20) not null)");
      st.execute("create table metadatatest_child (id int primary key, "
        + "parent_id int references metadatatest_parent (id), at timestamp)");
      st.execute("create function metadatatest_add(a int, b int) returns int language sql as 'select a + b'");
      DatabaseMetaData md = c.getMetaData();

      assertEquals("Vertica Database", md.getDatabaseProductName());
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
      assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
      assertTrue(md.supportsColumnAliasing());

      assertEquals(List.of("test"), values(md.getCatalogs(), "TABLE_CAT"));
      assertTrue(values(md.getSchemas(), "TABLE_SCHEM").contains("public"));
      assertEquals(List.of("public"), values(md.getSchemas(null, "pub%"), "TABLE_SCHEM"));
      assertTrue(values(md.getTableTypes(), "TABLE_TYPE").containsAll(List.of("TABLE", "VIEW", "SYSTEM TABLE")));
      // "\\_" escapes the underscore, which is otherwise a one-character wildcard. Unescaped, the
      // pattern would also match metadatatest2cat.
      assertEquals(List.of("metadatatest_child/TABLE", "metadatatest_parent/TABLE"),
        values(md.getTables(null, "public", "metadatatest\\_%", new String[] { "TABLE" }), "TABLE_NAME", "TABLE_TYPE"));
      // A null schema and null types mean any schema and any table type.
      assertEquals(List.of("metadatatest_parent"),
        values(md.getTables(null, null, "metadatatest\\_p%", null), "TABLE_NAME"));
      assertEquals(List.of(), values(md.getTables(null, "public", "metadatatest\\_%", new String[] { "VIEW" }),
        "TABLE_NAME"));
      // int columns report BIGINT with size 19. NULLABLE 0 is columnNoNulls, for both the primary
      // key and the not-null column.
      assertEquals(List.of("id/" + Types.BIGINT + "/19/0", "name/" + Types.VARCHAR + "/20/0"),
        values(md.getColumns(null, "public", "metadatatest_parent", "%"), "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE",
          "NULLABLE"));
      // "a_" matches two-character names only, so only "at".
      assertEquals(List.of("at/" + Types.TIMESTAMP),
        values(md.getColumns(null, null, "metadatatest_child", "a_"), "COLUMN_NAME", "DATA_TYPE"));

      assertEquals(List.of("id/1"), values(md.getPrimaryKeys(null, "public", "metadatatest_child"),
        "COLUMN_NAME", "KEY_SEQ"));
      String fk = "metadatatest_parent/id/metadatatest_child/parent_id";
      String[] fkCols = { "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME" };
      assertEquals(List.of(fk), values(md.getImportedKeys(null, "public", "metadatatest_child"), fkCols));
      assertEquals(List.of(fk), values(md.getExportedKeys(null, "public", "metadatatest_parent"), fkCols));
      // The cross reference is directional. Parent as the primary side finds the key; swapped, it
      // finds nothing.
      assertEquals(List.of(fk), values(md.getCrossReference(null, null, "metadatatest_parent", null, null,
        "metadatatest_child"), fkCols));
      assertEquals(List.of(), values(md.getCrossReference(null, null, "metadatatest_child", null, null,
        "metadatatest_parent"), fkCols));
      // The best row identifier is the primary key column.
      assertEquals(List.of("id"), values(md.getBestRowIdentifier(null, "public", "metadatatest_child",
        DatabaseMetaData.bestRowSession, true), "COLUMN_NAME"));
      // Only the parent matches "metadatatest_p%", and its single pseudo-column is epoch.
      assertEquals(List.of("metadatatest_parent/epoch"), values(md.getPseudoColumns(null, "public",
        "metadatatest_p%", "%"), "TABLE_NAME", "COLUMN_NAME"));

      assertTrue(values(md.getTypeInfo(), "TYPE_NAME").containsAll(List.of("Integer", "Varchar", "Timestamp")));
      assertEquals(List.of("metadatatest_add"), values(md.getFunctions(null, "public", "metadatatest%"),
        "FUNCTION_NAME"));
      // "_" matches the one-letter parameter names a and b.
      assertEquals(List.of("a", "b"), values(md.getFunctionColumns(null, "public", "metadatatest_add", "_"),
        "COLUMN_NAME"));
      // The SQL function is also listed as a procedure.
      assertEquals(List.of("metadatatest_add"), values(md.getProcedures(null, "public", "metadatatest%"),
        "PROCEDURE_NAME"));
      assertEquals(List.of("b"), values(md.getProcedureColumns(null, "public", "metadatatest_add", "b"),
        "COLUMN_NAME"));

      List<String> tablePrivileges = values(md.getTablePrivileges(null, "public", "metadatatest_parent"),
        "TABLE_NAME", "PRIVILEGE");
      assertTrue(tablePrivileges.contains("metadatatest_parent/SELECT"), tablePrivileges.toString());
      List<String> columnPrivileges = values(md.getColumnPrivileges(null, "public", "metadatatest_parent", "na%"),
        "COLUMN_NAME", "PRIVILEGE");
      // The "na%" pattern admits only the name column, so id never appears.
      assertTrue(columnPrivileges.contains("name/INSERT") && !columnPrivileges.contains("id/INSERT"),
        columnPrivileges.toString());
    }
  }

  @Test
  void catalogFollowsThreePartNamingAndStrictFiltering() throws Exception
  {
    try (Connection c = StandIn.connect("threepartnaming=false"))
    {
      // Without three-part naming, the catalog is SQL NULL, which values() renders as "null".
      assertEquals(List.of("null"), values(c.getMetaData().getCatalogs(), "TABLE_CAT"));
    }
    try (Connection loose = StandIn.connect(); Connection strict = StandIn.connect("strictcatalogfiltering=true"))
    {
      loose.createStatement().execute("drop table if exists metadatatest2cat; create table metadatatest2cat (i int)");
      // Without strict filtering, the catalog argument is ignored and the real catalog is still
      // reported.
      assertEquals(List.of("test/metadatatest2cat"), values(loose.getMetaData().getTables("other", null,
        "metadatatest2cat", null), "TABLE_CAT", "TABLE_NAME"));
      // With strict filtering, a non-matching catalog yields no rows.
      assertEquals(List.of(), values(strict.getMetaData().getTables("other", null, "metadatatest2cat", null),
        "TABLE_NAME"));
      assertEquals(List.of("metadatatest2cat"), values(strict.getMetaData().getTables("test", null,
        "metadatatest2cat", null), "TABLE_NAME"));
    }
  }
}
