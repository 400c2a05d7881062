/*
 * Runs the tile and join steps of Main on small OSM inputs in a fresh temporary folder and reads
 * back the files they write. It checks way attributes, relation memberships, POI nodes, tile
 * assignment with shared and orphaned ways, and the QuickNet parser handler. convert writes the
 * input, runs Main and sets workDir, so it must run before readWays or any other file check.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.OsmXml.node;
import static de.cm.osm2po.OsmXml.relation;
import static de.cm.osm2po.OsmXml.restriction;
import static de.cm.osm2po.OsmXml.way;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.MainProcess;
import de.cm.osm2po.OsmXml;
import de.cm.osm2po.converter.parser.QuickNet;
import de.cm.osm2po.converter.tiler.AmenityNodeTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tile and join steps (cmd=t, cmd=tj) run through Main.
 */
public class TilerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Node 2 is a junction joining Main Street (10, 11) with residentials 12 and 13. Way 14 is a
	 * closed roundabout over 3, 6, 8, 7 and back to 3. Restriction 20 forbids the turn from 13
	 * onto 10 at node 2, and bus route 21 has the route master 22.
	 */
	private static final String[] SMALL = {node(1, 52.5000, 13.4000), node(2, 52.5000, 13.4010),
			node(3, 52.5000, 13.4020), node(4, 52.5010, 13.4010), node(5, 52.4990, 13.4010),
			node(6, 52.5005, 13.4025, "amenity=cafe,name=Rondo"), node(7, 52.4995, 13.4025), node(8, 52.5000, 13.4030),
			way(10, "highway=primary,name=Main Street,maxspeed=50", 1, 2), way(11, "highway=primary,name=Main Street", 2, 3),
			way(12, "highway=residential,oneway=yes", 4, 2), way(13, "highway=residential", 2, 5),
			way(14, "highway=tertiary,junction=roundabout", 3, 6, 8, 7, 3),
			restriction(20, "no_right_turn", 13, 2, 10),
			relation(21, "type=route,route=bus,name=Bus 100", "way 10 ,way 11 "),
			relation(22, "type=route_master,route_master=bus,name=Line 100", "relation 21 ")};

	/**
	 * Nodes around the tile border at longitude 13.40 (tileSize 0.01, buffer 0.0025): way 10 lies
	 * in one tile, 11 crosses the border within the buffer, 12 reaches beyond every buffer, 13 lies
	 * in the tile west of the border.
	 */
	private static final String[] TILES = {node(1, 52.505, 13.403), node(2, 52.505, 13.406), node(3, 52.505, 13.399),
			node(4, 52.505, 13.401), node(5, 52.504, 13.395), node(6, 52.504, 13.405), node(7, 52.506, 13.392),
			node(8, 52.506, 13.396), way(10, "highway=residential", 1, 2), way(11, "highway=residential", 3, 4),
			way(12, "highway=residential", 5, 6), way(13, "highway=residential", 7, 8)};

	/**
	 * Set by convert and read by readWays and the other file checks.
	 */
	private File workDir;

	/**
	 * @return the output of Main run with cmd, args and the input osm in a work folder of its own
	 */
	private String convert(String[] osm, String cmd, String... args) throws Exception {
		File osmFile = OsmXml.write(new File(tmp.getRoot(), "in.osm"), osm);
		workDir = new File(tmp.getRoot(), "osm");
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		// cmd goes first, and the work dir and input file go last, around the caller's arguments.
		all.add(0, "cmd=" + cmd);
		all.add("workDir=" + workDir.getPath());
		all.add(osmFile.getPath());
		return MainProcess.runOk(tmp.getRoot(), all.toArray(new String[0]));
	}

	private Map<Long, Way> readWays(String fileName) throws Exception {
		Map<Long, Way> ways = new TreeMap<Long, Way>();
		for (Way way : MainProcess.readRecords(new File(workDir, fileName), Way.class)) {
			ways.put(way.getId(), way);
		}
		return ways;
	}

	@Test
	public void tileAndJoinResolvesEveryWay() throws Exception {
		// Bus routes are listed as a supported route type, and the amenity resolver of the tests
		// is plugged in as node tag resolver.
		String log = convert(SMALL, "tj", "rtr.support.route.types=bus",
				"nodeTagResolver.class=" + AmenityNodeTagResolver.class.getName());
		for (String f : new String[] {"tw_raw.2po", "tr_raw.2po", TileManager.NODES_FILENAME,
				TileManager.STATE_FILENAME, Tiler.POI_NODES_FILENAME, "jw_shared.2po", "jw_orphans.2po"}) {
			assertTrue(f, new File(workDir, f).isFile());
		}
		assertTrue(log, log.contains("5 of 5 ways resolved"));

		// With no tileSize argument, all ways are read from the file of tile 0.
		Map<Long, Way> ways = readWays(TileManager.TILED_WAYS_FILENAME(0));
		assertEquals("[10, 11, 12, 13, 14]", ways.keySet().toString());
		// Way 12 has oneway=yes and way 14 takes oneway 1 from junction=roundabout. Way 14 keeps
		// all five nodes, with node 3 at both ends.
		assertEquals(1, ways.get(12L).getOneWay());
		assertEquals(1, ways.get(14L).getOneWay());
		assertEquals(5, ways.get(14L).getNodes().length);
		// maxspeed=50 on way 10 gives 50 km/h.
		assertEquals(50, ways.get(10L).getKmh());
		// route member renamed by the join filter after the route's master, restriction members
		// carry their roles
		assertEquals("Line 100 (Main Street)", ways.get(11L).getName().toString());
		assertTrue(ways.get(11L).isRouteMember());
		Membership[] way10 = ways.get(10L).getMemberships();
		// Way 10 is the "to" member of restriction 20 and a member of route 21, in that order.
		assertEquals(2, way10.length);
		assertEquals(20, way10[0].getId());
		assertEquals(OsmRelation.ROLE_TO, way10[0].getRole());
		assertEquals(21, way10[1].getId());
		Membership from = ways.get(13L).getMemberships()[0];
		assertEquals(20, from.getId());
		assertEquals((byte) 0x83, from.getClazz());
		assertEquals(OsmRelation.ROLE_FROM, from.getRole());
		// Node 2, the first node of 13, carries the via role, while the second node 5 has null
		// memberships rather than an empty array.
		Node via = ways.get(13L).getNodes()[0];
		assertEquals(2, via.getId());
		assertEquals(OsmRelation.ROLE_VIA, via.getMemberships()[0].getRole());
		assertNull(ways.get(13L).getNodes()[1].getMemberships());

		List<OsmNode> pois = MainProcess.readRecords(new File(workDir, Tiler.POI_NODES_FILENAME), OsmNode.class);
		assertEquals(1, pois.size());
		assertEquals(6, pois.get(0).getId());
		// Clazz 2 is what AmenityNodeTagResolver gives for amenity=cafe.
		assertEquals(2, pois.get(0).getClazz());
	}

	@Test
	public void tileSizeSharesCrossingWaysAndRescuesOrphans() throws Exception {
		// a huge reservedXmx leaves no memory, so every batch holds one tile
		convert(TILES, "tj", "tileSize=0.01", "reservedXmx=1000000");
		// A Config of its own, pointed at the same work dir, so the tile state that Main wrote can
		// be read back.
		Config config = new Config("workDir=" + workDir.getPath(), "log.0.level=warn");
		TileManager tm = new TileManager(config).readFromFile();
		assertFalse(tm.isSingleTileMode());
		assertEquals(3, tm.getTiles().size());
		// homeEast is the tile of node 1 (13.403), home of way 10. homeWest is the tile of node 8
		// (13.396), home of way 13. Tiles in the same row have ids one apart.
		int homeEast = Tile.getTileId(52.505, 13.403, tm.getTileSizeY(), tm.getTileSizeX());
		int homeWest = Tile.getTileId(52.506, 13.396, tm.getTileSizeY(), tm.getTileSizeX());
		assertEquals(homeEast, homeWest + 1);
		// row 14250 of 36000 columns, column 19339: tiles of 0.01 degrees from -90/-180
		assertEquals(513019339, homeWest);

		assertEquals("[10]", readWays(TileManager.TILED_WAYS_FILENAME(homeEast)).keySet().toString());
		assertEquals("[13]", readWays(TileManager.TILED_WAYS_FILENAME(homeWest)).keySet().toString());
		// Way 11 (13.399 to 13.401) crosses the border within the buffer, so it goes to the shared
		// file. Way 12 (13.395 to 13.405) reaches beyond every buffer and is left out at first.
		assertEquals("[11]", readWays("jw_shared.2po").keySet().toString());
		// Two nodes, those of way 11.
		assertEquals(2, tm.getNumberOfSharedWaysNodes());

		// The join step runs alone on the same work dir, with rescueOrphanedWays switched on.
		MainProcess.runOk(tmp.getRoot(), "cmd=j", "workDir=" + workDir.getPath(), "rescueOrphanedWays=true");
		Map<Long, Way> shared = readWays("jw_shared.2po");
		// The rescue adds way 12 with its nodes 5 and 6 to the shared ways, which raises the
		// shared node count from 2 to 4.
		assertEquals("[11, 12]", shared.keySet().toString());
		assertArrayEquals(new long[] {5, 6}, new long[] {shared.get(12L).getNodes()[0].getId(),
				shared.get(12L).getNodes()[1].getId()});
		assertEquals(4, new TileManager(config).readFromFile().getNumberOfSharedWaysNodes());
		config.close();
	}

	/**
	 * Turns tag indexes into the strings the net stores for them, as a list string.
	 */
	private static String tags(QuickNet net, int[] tagIdxs) {
		List<String> tags = new ArrayList<String>();
		for (int t : tagIdxs) {
			tags.add(net.getTag(t));
		}
		return tags.toString();
	}

	@Test
	public void quickNetHandlerWritesBean() throws Exception {
		// With the QuickNet handler, the tile step writes quicknet.bean, and the last assert shows
		// that no tw_raw.2po appears.
		convert(SMALL, "t", "parser.handler.class=" + QuickNet.class.getName());
		VarBean bean = new VarBean().readFromFile(new File(workDir, "quicknet.bean"));
		QuickNet net = (QuickNet) bean.get();
		// All 8 nodes and the 5 ways of SMALL.
		assertEquals(8, net.nodes().size());
		assertEquals(5, net.ways().size());
		// Way 10 is expected first in iteration order.
		QuickNet.QuickWay way = net.ways().iterator().next();
		assertEquals(10, way.getId());
		assertEquals("Main Street", way.name);
		// The way's name tag goes into name and is missing from its tag list, while node 6 keeps
		// name among its tags.
		assertEquals("[highway=primary, maxspeed=50]", tags(net, way.tags));
		assertEquals("[amenity=cafe, name=Rondo]", tags(net, net.node(6).tags));
		assertFalse(new File(workDir, "tw_raw.2po").exists());
	}
}
