package com.nortebex.jdbc.kv;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nortebex.jdbc.StandIn;
import standin.VerticaStandIn;

/** Routable lookups against a three-node stand-in (nodes 127.0.0.1 .. 127.0.0.3, one port). */
class RoutableQueryTest {
	static VerticaStandIn server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		server = VerticaStandIn.start("--port", "0", "--hosts", "3");
		url = "jdbc:vertica://127.0.0.1:" + server.port(0) + "/test";
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute("drop table if exists kv_rq_t, kv_rq_p, kv_rq_c");
			// kv_rq_t is segmented by its first column, kv_rq_p by its primary key (id, name)
			st.execute("create table kv_rq_t (id int, name varchar(20), v int)");
			// ids whose hashes fall on nodes 3, 1 and 2
			st.execute("insert into kv_rq_t select i, 'n' || i, i * 10 + k from unnest(array[1, 10, 280]) i, "
				+ "generate_series(0, 2) k");
			st.execute("create table kv_rq_p (id int, name varchar(20), v int, primary key (id, name))");
			// Two rows share id 7, so a lookup needs both key columns.
			st.execute("insert into kv_rq_p values (7, 'x', 1), (7, 'y', 2)");
			st.execute("create table kv_rq_c (id int, a int)");
			st.execute("insert into kv_rq_c values (1, 2)");
		}
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static VerticaRoutableConnection connect(String... props) throws SQLException {
		return (VerticaRoutableConnection) StandIn.connectTo(url + "?enableroutablequeries=true", props);
	}

	// the node the stand-in's equal ranges give the hash of these values
	static String node(Object... values) {
		VHash h = new VHash();
		for (Object v : values)
			h.addByType(v, v instanceof String ? Types.VARCHAR : Types.BIGINT, -1);
		return "v_kvdb_node000" + (1 + ((3 * h.getHash() + 2) >> 32));
	}

	@Test
	void lookupsExecutorConsistentRead() throws Exception {
		try (VerticaRoutableConnection c = connect()) {
			Set<String> nodes = new HashSet<>();
			for (int id : new int[] { 1, 10, 280 }) {
				VGet g = c.prepareGet("public", "kv_rq_t");
				g.addPredicate("id", id);
				g.addOutputColumn("v");
				g.addOutputExpression("local_node_name()");
				// Descending with limit 2 returns k = 2, then k = 1.
				g.addSortColumn("v", VGet.SortOrder.DESC);
				g.setLimit(2);
				ResultSet rs = g.execute();
				assertEquals(2, rs.getMetaData().getColumnCount());
				for (int k = 2; k >= 1; k--) {
					assertTrue(rs.next());
					assertEquals(id * 10 + k, rs.getInt(1));
					// local_node_name shows the lookup ran on the node that owns the id.
					assertEquals(node(id), rs.getString(2));
				}
				assertFalse(rs.next());
				nodes.add(node(id));
				g.close();
			}
			// The three ids must fall on three different nodes.
			assertEquals(3, nodes.size());

			VGet p = c.prepareGet(null, "kv_rq_p");
			p.addPredicate("name", "y");
			Locale locale = Locale.getDefault();
			// Under a Turkish locale, lower-casing "ID" gives a dotless ı, so column matching must
			// not use the default locale.
			Locale.setDefault(new Locale("tr", "TR"));
			try {
				p.addPredicate("ID", 7); // an upper-case I under a Turkish default locale
			} finally {
				Locale.setDefault(locale);
			}
			ResultSet rs = p.execute();
			assertTrue(rs.next());
			assertEquals("y", rs.getString("name"));
			assertEquals(2, rs.getInt("v"));
			assertFalse(rs.next());

			VerticaRoutableExecutor ex = c.createRoutableExecutor(null, "kv_rq_t");
			// The map supplies the segmentation value that picks the node.
			rs = ex.execute("select v, local_node_name() from kv_rq_t where id = 10 order by v;", Map.of("id", 10));
			for (int k = 0; k <= 2; k++) {
				assertTrue(rs.next());
				assertEquals(100 + k, rs.getInt(1));
				assertEquals(node(10), rs.getString(2));
			}
			assertFalse(rs.next());

			assertTrue(c.supportsConsistentRead());
			c.beginConsistentRead();
			VGet g = c.prepareGet(null, "kv_rq_t");
			g.addPredicate("id", 280);
			rs = g.execute();
			int rows = 0;
			while (rs.next())
				rows++;
			assertEquals(3, rows);
			c.endConsistentRead();
		}
	}

	@Test
	void refusalsAndMetadataCache() throws Exception {
		try (VerticaRoutableConnection c = connect()) {
			// Ending a consistent read that never began fails with 25000.
			SQLException e = assertThrows(SQLException.class, c::endConsistentRead);
			assertEquals("25000", e.getSQLState());

			VGet g = c.prepareGet(null, "kv_rq_p");
			g.addPredicate("id", 7);
			// A predicate on only part of the primary key is refused.
			e = assertThrows(SQLException.class, g::execute);
			assertEquals("42000", e.getSQLState());

			// the SQL names no segmentation value: the node refuses the multi-node plan
			VerticaRoutableExecutor ex = c.createRoutableExecutor(null, "kv_rq_t");
			e = assertThrows(SQLException.class,
				() -> ex.execute("select * from kv_rq_t where name = 'n1'", Map.of("id", 1)));
			assertEquals(2242, e.getErrorCode());

			// cached metadata does not see a new column until clearMetadataCache
			c.prepareGet(null, "kv_rq_c");
			try (Statement st = c.createStatement()) {
				st.execute("alter table kv_rq_c add column b int default 3");
			}
			// The cached metadata does not know column b yet.
			assertThrows(SQLException.class, () -> c.prepareGet(null, "kv_rq_c").addOutputColumn("b"));
			c.clearMetadataCache();
			g = c.prepareGet(null, "kv_rq_c");
			g.addPredicate("id", 1);
			g.addOutputColumn("b");
			ResultSet rs = g.execute();
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
		// with failonmultinodeplans off the driver runs the refused query as a multi-node one
		try (VerticaRoutableConnection c = connect("failonmultinodeplans=false")) {
			VerticaRoutableExecutor ex = c.createRoutableExecutor(null, "kv_rq_t");
			// The query still returns id 1's rows, 10, 11 and 12, and leaves a warning.
			ResultSet rs = ex.execute("select v from kv_rq_t where name = 'n1' order by v", Map.of("id", 1));
			for (int k = 0; k <= 2; k++) {
				assertTrue(rs.next());
				assertEquals(10 + k, rs.getInt(1));
			}
			assertNotNull(ex.getWarnings());
		}
	}
}
