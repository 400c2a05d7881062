/*
 * Before each test, creates a nodes table and an edges table with unique names in a PostgreSQL
 * database, and drops them afterwards. Each test runs cmd=tj through Main with SimpleDbNetParser
 * as the db parser and SQL selects for the tables. It then reads the ways of tile 0 back as
 * "id:source-target name" strings. The three nodes (52.50/13.40, 52.50/13.41, 52.51/13.41) are
 * linked either by the two edge rows or, in cartesian mode, by every pair.
 */
package de.cm.osm2po.converter.parser;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.MainProcess;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Way;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * cmd=tj through Main on a database net (local PostgreSQL database osm2po, user and password postgres).
 */
public class SimpleDbNetParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A nanoTime suffix keeps table names apart between tests and runs that share the database.
	 */
	private final String suffix = "_t" + System.nanoTime();
	private final String nodes = "nodes" + suffix;
	private final String edges = "edges" + suffix;

	private Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/osm2po", "postgres", "postgres");
	}

	/**
	 * Little-endian EWKB point with SRID 4326, as hex text.
	 */
	private static String ewkb(double lat, double lon) {
		// 25 bytes: a byte-order flag of 1, a 4-byte type, a 4-byte SRID, then lon and lat as
		// doubles, x before y.
		ByteBuffer b = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 1).putInt(0x20000001).putInt(4326).putDouble(lon).putDouble(lat);
		// Written as hex text, since the geom column is plain text.
		return Utils.bytesToHex(b.array());
	}

	@Before
	public void createTables() throws Exception {
		try (Connection con = connect(); Statement stm = con.createStatement()) {
			stm.execute("CREATE TABLE " + nodes + " (id bigint, geom text)");
			stm.execute("CREATE TABLE " + edges + " (id bigint, source bigint, target bigint, name text)");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + nodes + " VALUES (?, ?)")) {
				double[][] pts = {{1, 52.50, 13.40}, {2, 52.50, 13.41}, {3, 52.51, 13.41}};
				for (double[] p : pts) {
					ps.setLong(1, (long) p[0]);
					ps.setString(2, ewkb(p[1], p[2]));
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + edges + " VALUES (?, ?, ?, ?)")) {
				Object[][] rows = {{100L, 1L, 2L, "First Road"}, {101L, 2L, 3L, "Second Road"}};
				for (Object[] row : rows) {
					ps.setLong(1, (Long) row[0]);
					ps.setLong(2, (Long) row[1]);
					ps.setLong(3, (Long) row[2]);
					ps.setString(4, (String) row[3]);
					ps.executeUpdate();
				}
			}
		}
	}

	@After
	public void dropTables() throws Exception {
		try (Connection con = connect(); Statement stm = con.createStatement()) {
			// IF EXISTS also copes with a createTables that failed before making both tables.
			stm.execute("DROP TABLE IF EXISTS " + nodes);
			stm.execute("DROP TABLE IF EXISTS " + edges);
		}
	}

	private List<String> tileAndJoin(String... args) throws Exception {
		// An empty file stands as the input path. Nodes and edges come through the parser.sql
		// arguments.
		File db = tmp.newFile("net.db");
		File workDir = new File(tmp.getRoot(), "osm");
		List<String> all = new ArrayList<String>(List.of(args));
		all.add("cmd=tj");
		all.add("osmParser.db=" + SimpleDbNetParser.class.getName());
		all.add("parser.sql.nodes=SELECT id, geom FROM " + nodes);
		all.add("workDir=" + workDir);
		all.add(db.getPath());
		MainProcess.runOk(tmp.getRoot(), all.toArray(new String[0]));
		List<String> ways = new ArrayList<String>();
		for (Way way : MainProcess.readRecords(new File(workDir, TileManager.TILED_WAYS_FILENAME(0)), Way.class)) {
			// Only the first two nodes are read, so every way must have at least two. The name is
			// appended only when present.
			ways.add(way.getId() + ":" + way.getNodes()[0].getId() + "-" + way.getNodes()[1].getId()
					+ (null == way.getName() ? "" : " " + way.getName()));
		}
		return ways;
	}

	@Test
	public void edgesBecomeJoinedWays() throws Exception {
		List<String> ways = tileAndJoin("parser.sql.edges=SELECT id, source, target, name FROM " + edges);
		// Edge rows keep their ids, their source and target nodes, and their names.
		assertEquals("[100:1-2 First Road, 101:2-3 Second Road]", ways.toString());
	}

	@Test
	public void cartesianJoinsEveryPairOfNodes() throws Exception {
		// With no edges SQL, cartesian mode links every pair of the three nodes, numbered 1 to 3
		// in the order of the pairs 1-2, 1-3, 2-3.
		List<String> ways = tileAndJoin("parser.cartesian=true");
		assertEquals("[1:1-2, 2:1-3, 3:2-3]", ways.toString());
	}
}
