/*
 * Converts a small crossing net step by step, each step in a separate Main process, once for the
 * whole class. It then opens the resulting graph file and checks the segment step's record files,
 * the edge layout, one-way handling and the no-turn bits made from restrictions. All tests share
 * the graph opened in the class setup, which is closed after them. The two tests that run Main
 * again use folders of their own. The helper edge finds an edge by name and direction, and
 * forbiddenAfter decodes the no-turn bits at the four-way junction.
 */
package de.cm.osm2po.converter;

import static de.cm.osm2po.OsmXml.node;
import static de.cm.osm2po.OsmXml.restriction;
import static de.cm.osm2po.OsmXml.way;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.MainProcess;
import de.cm.osm2po.OsmXml;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The segment, graph and post-process steps (cmd=s, g, p) run through Main, each in a JVM of its
 * own. The net is a crossing J of West, East, North and South, cut by a tile border between J and
 * West (tileSize 0.01), so West lies in the shared ways file and the others in a tile's file. Loop
 * (oneway=-1, drawn 8-7-6) and Ramp (oneway=yes, drawn 2-3-6) are one-ways; only_straight_on from
 * West to East and no_left_turn from South to West hold at J.
 */
public class GraphBuilderTest {

	/**
	 * This is a class rule, so the converted files and the open graph last for every test. One
	 * folder holds the config, the input and the osm work dir.
	 */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	/**
	 * The way name is appended to this prefix, so "name=" must stay last.
	 */
	private static final String RES = "highway=residential,name=";

	/**
	 * Nodes 4, 5 and 6 lie on latitude 52.500, with 2 and 3 to the north and 7 and 8 to the south.
	 * Node 5 is the junction J, and 3 and 7 are inner nodes of Ramp and Loop.
	 */
	private static final String[] NET = {node(2, 52.501, 13.4005), node(3, 52.501, 13.4015),
			node(4, 52.500, 13.3995), node(5, 52.500, 13.4005), node(6, 52.500, 13.4015), node(7, 52.499, 13.4015),
			node(8, 52.499, 13.4005), way(201, RES + "West", 4, 5), way(202, RES + "East", 5, 6),
			way(203, RES + "North", 5, 2), way(204, RES + "South", 8, 5), way(205, RES + "Loop,oneway=-1", 8, 7, 6),
			way(206, RES + "Ramp,oneway=yes", 2, 3, 6), restriction(301, "only_straight_on", 201, 5, 202),
			restriction(302, "no_left_turn", 204, 5, 201)};

	private static String emptyConfig;
	private static File workDir;
	private static Graph graph;

	@BeforeClass
	public static void convertStepByStep() throws Exception {
		// An empty config file passed to every Main run, so only the arguments given here shape
		// the runs.
		emptyConfig = "config=" + TMP.newFile("test.config").getPath();
		File osm = OsmXml.write(TMP.newFile("net.osm"), NET);
		workDir = new File(TMP.getRoot(), "osm");
		String wd = "workDir=" + workDir.getPath();
		// The order matters: s reads the files that tj writes, and g reads the files that s writes
		// (see graphStepWithoutSegmentsFails).
		MainProcess.runOk(TMP.getRoot(), emptyConfig, "cmd=tj", "tileSize=0.01", wd, osm.getPath());
		MainProcess.runOk(TMP.getRoot(), emptyConfig, "cmd=s", wd);
		MainProcess.runOk(TMP.getRoot(), emptyConfig, "cmd=g", wd);
		// Runs in the test JVM before the graph file is read here, because the conversions above
		// ran in other processes.
		Config.registerTypes();
		// Opened once and shared by the tests that only read from it, and closed in close().
		graph = new Graph(new File(workDir, "osm_2po.gph"), Log.empty(), 1 | 2 | 4, false, null);
	}

	@AfterClass
	public static void close() {
		graph.close();
	}

	/**
	 * Reads every record of a file in the work dir as the given Var type.
	 */
	private static <T extends Var<?>> List<T> read(String fileName, Class<T> clazz) throws Exception {
		return MainProcess.readRecords(new File(workDir, fileName), clazz);
	}

	@Test
	public void segmentStepSplitsAtJunctionsAndEnds() throws Exception {
		// Only West crosses the tile border at J, so the shared ways file must hold more than a
		// trivial length.
		assertTrue(new File(workDir, Joiner.WAY_FILENAME_SHARED).length() > 1);

		// nodes 2, 4, 5, 6, 8 are ends or junctions, one vertex each across both way files
		List<Vertex> vertices = read(Segmenter.VERTICES_FILENAME, Vertex.class);
		TreeSet<Long> coords = new TreeSet<Long>();
		for (int i = 0; i < vertices.size(); i++) {
			// Vertex ids are dense and start at 1, in file order.
			assertEquals(i + 1, vertices.get(i).getId());
			// The coordinates are compared as encoded coords in a set, so the order of the
			// vertices does not matter.
			coords.add(LatLon.toCoord(vertices.get(i).getLat(), vertices.get(i).getLon()));
		}
		assertEquals(new TreeSet<Long>(Arrays.asList(LatLon.toCoord(52.501, 13.4005), LatLon.toCoord(52.500, 13.3995),
				LatLon.toCoord(52.500, 13.4005), LatLon.toCoord(52.500, 13.4015), LatLon.toCoord(52.499, 13.4005))), coords);

		Map<Long, SegmentedWay> ways = new HashMap<Long, SegmentedWay>();
		TreeSet<Integer> segIds = new TreeSet<Integer>();
		for (SegmentedWay way : read(Segmenter.SEGMENTED_WAYS_FILENAME, SegmentedWay.class)) {
			ways.put(way.getId(), way);
			// No way has an inner junction, so each keeps a single segment, and the segment ids 1
			// to 6 are unique across the ways.
			assertEquals(1, way.getSegments().length);
			segIds.add(way.getSegments()[0].getId());
		}
		assertEquals(6, ways.size());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), new ArrayList<Integer>(segIds));

		// oneway=-1 is stored in its direction of travel, oneway=yes as drawn
		SegmentedWay loop = ways.get(205L);
		// Loop was drawn 8-7-6 with oneway=-1, so it is stored reversed as 6-7-8 with oneway 1.
		assertEquals(1, loop.getOneWay());
		assertEquals(6, loop.getNodes()[0].getId());
		assertEquals(8, loop.getNodes()[2].getId());
		assertEquals(2, ways.get(206L).getNodes()[0].getId());

		List<Restriction> restrictions = read(Segmenter.RESTRICTIONS_FILENAME, Restriction.class);
		assertEquals(2, restrictions.size());
		// NET has 301 (only_straight_on) and then 302 (no_left_turn), and the file is expected to
		// keep that order.
		Restriction only = restrictions.get(0);
		assertTrue(only.isOnly());
		assertEquals(Arrays.asList(201L, 5L, 202L), Arrays.asList(only.getFromId(), only.getViaId(), only.getToId()));
		assertFalse(restrictions.get(1).isOnly());
	}

	@Test
	public void graphStepWritesEdgePairsSortedBySource() {
		// There are six entries for five vertices, because index 0 is not a vertex.
		assertEquals(6, graph.getLats().length);
		int[] sources = graph.getEdgeSourceIds();
		// Six segments in both directions give edges 1 to 12. Entries 0 and 13, both with source
		// 0, bracket them.
		assertEquals(14, sources.length);
		assertEquals(0, sources[0]);
		assertEquals(0, sources[13]);
		// Sources are checked to ascend only among the real edges 1 to 12.
		for (int i = 2; i < 13; i++) {
			assertTrue(sources[i - 1] <= sources[i]);
		}
		for (int i = 1; i < 13; i++) {
			// Each edge has a reverse twin that points back to its source and shares its segment
			// id.
			int reverse = graph.findReverseEdge(i);
			assertEquals(sources[i], graph.getEdgeTargetIds()[reverse]);
			assertEquals(Graph.toSegmentId(graph.getEdgeIds()[i]), Graph.toSegmentId(graph.getEdgeIds()[reverse]));
			assertEquals(13, graph.getEdgeFlags()[i]); // residential
		}
	}

	private int edge(String name, boolean reverse) {
		// Skips the bracketing first and last entries. If no edge matches, the test fails with the
		// name.
		for (int i = 1; i < graph.getEdgeIds().length - 1; i++) {
			if (name.equals(graph.lookupEdgeName(i).toString()) && Graph.isReverse(graph.getEdgeIds()[i]) == reverse) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void oneWaysRunForwardAndAreWrongWayBackwards() {
		for (String name : new String[] {"Loop", "Ramp"}) {
			int fwd = edge(name, false);
			int rev = edge(name, true);
			assertFalse(Graph.isWrongWay(graph.getEdgeIds()[fwd]));
			assertTrue(Graph.isWrongWay(graph.getEdgeIds()[rev]));
			// the forward edge and its geometry start where the way is entered: 6 for Loop, 2 for Ramp
			float lon = graph.getLons()[graph.getEdgeSourceIds()[fwd]];
			LatLons geometry = graph.lookupGeometry(fwd);
			assertEquals("Loop".equals(name) ? 52.500 : 52.501, graph.getLats()[graph.getEdgeSourceIds()[fwd]], 1e-6);
			assertEquals("Loop".equals(name) ? 13.4015 : 13.4005, lon, 1e-6);
			assertEquals(lon, LatLon.lonOf(geometry.getCoord(0)), 1e-6);
			// Three points, because both ways run over one inner node (7 for Loop, 3 for Ramp).
			assertEquals(3, geometry.getSize());
		}
		// West is two-way, so even its reverse edge is not marked wrong-way.
		assertFalse(Graph.isWrongWay(graph.getEdgeIds()[edge("West", true)]));
	}

	/**
	 * @return the names of the outgoing edges that the no-turn bits of the edge arriving along
	 * fromName forbid
	 */
	private List<String> forbiddenAfter(String fromName) {
		// The arriving edge is the direction of fromName whose target has four outgoing edges,
		// which only J has in this net. The far ends have fewer.
		int junction = 0;
		int from = 0;
		for (boolean reverse : new boolean[] {false, true}) {
			int e = edge(fromName, reverse);
			int target = graph.getEdgeTargetIds()[e];
			if (graph.findOutgoingEdges(target).length == 4) {
				junction = target;
				from = e;
			}
		}
		List<String> names = new ArrayList<String>();
		int[] out = graph.findOutgoingEdges(junction);
		for (int i = 0; i < out.length; i++) {
			// Bit i of the arriving edge's no-turn bits stands for the i-th outgoing edge of J, in
			// the order findOutgoingEdges returns them.
			if ((graph.getEdgeNoTurnBits()[from] & (1 << i)) != 0) {
				names.add(graph.lookupEdgeName(out[i]).toString());
			}
		}
		// Sorting makes the result independent of the edge order.
		Collections.sort(names);
		return names;
	}

	@Test
	public void restrictionsSetNoTurnBits() {
		// only_straight_on from West forbids every exit except East, including the U-turn back
		// onto West.
		assertEquals(Arrays.asList("North", "South", "West"), forbiddenAfter("West")); // only_straight_on
		assertEquals(Arrays.asList("West"), forbiddenAfter("South")); // no_left_turn
		// North is not part of any restriction, so no bit is set.
		assertEquals(Arrays.asList(), forbiddenAfter("North"));
	}

	@Test
	public void graphStepWithoutSegmentsFails() throws Exception {
		// A fresh folder with no segment files, so cmd=g finds nothing to read.
		File dir = TMP.newFolder("empty");
		MainProcess main = MainProcess.run(dir, emptyConfig, "cmd=g", "workDir=" + new File(dir, "osm").getPath());
		assertNotEquals(0, main.exit);
		assertTrue(main.output, main.output.contains("run the segment step first"));
	}

	/**
	 * MinorStreetDetector as interceptor and post-processor over tjsgp, then as join filter. Two
	 * primary roads are linked only by residential 3; residential 4 is a dead end and 5 runs
	 * beside a primary.
	 */
	@Test
	public void minorStreetDetectorKeepsOnlyLinkingMinorStreets() throws Exception {
		// Uses its own folder so that the shared work dir and graph of the class stay untouched.
		File dir = TMP.newFolder("msd");
		// Primary 1 runs 1-2-3 along 52.500 and primary 2 runs 11-12-13 along 52.504. Residential
		// 3 links 2 to 12, residential 4 leaves node 3 and ends at 31, and residential 5 runs
		// 1-40-3 south of primary 1.
		File osm = OsmXml.write(new File(dir, "msd.osm"), node(1, 52.500, 13.400), node(2, 52.500, 13.402),
				node(3, 52.500, 13.404), node(11, 52.504, 13.400), node(12, 52.504, 13.402), node(13, 52.504, 13.404),
				node(20, 52.502, 13.402), node(30, 52.501, 13.405), node(31, 52.502, 13.406), node(40, 52.499, 13.402),
				way(1, "highway=primary", 1, 2, 3), way(2, "highway=primary", 11, 12, 13),
				way(3, "highway=residential", 2, 20, 12), way(4, "highway=residential", 3, 30, 31),
				way(5, "highway=residential", 1, 40, 3));
		String msd = "de.cm.osm2po.misc.MinorStreetDetector";
		// No cmd is given, so the full conversion runs. The detector, as build interceptor and
		// post-processor, writes minorstreets.bean and a text list of the way ids it keeps.
		MainProcess.runOk(dir, emptyConfig, "graph.build.interceptor.class=" + msd, "postp.0.class=" + msd,
				"minorstreet.clazzes=13", osm.getPath());
		File bean = new File(dir, "osm/minorstreets.bean");
		// Only way 3 links the two primaries, because 4 is a dead end and 5 runs beside primary 1.
		assertEquals("3\n", new String(Files.readAllBytes(new File(dir, "osm/minorstreets.bean.txt").toPath()),
				StandardCharsets.UTF_8));

		// A second conversion under prefix x loads the bean and uses the detector as join filter,
		// with the same clazz 13.
		MainProcess.runOk(dir, emptyConfig, "cmd=tjsg", "prefix=x", "loadbean.minorstreets=" + bean.getPath(),
				"joinFilter.class=" + msd, "minorstreet.clazzes=13", osm.getPath());
		Graph g = new Graph(new File(dir, "x/x_2po.gph"), Log.empty(), 1 | 2, false, null);
		int nResidential = 0;
		for (int flags : g.getEdgeFlags()) {
			nResidential += 13 == flags ? 1 : 0;
		}
		// Primaries 1 and 2 are each split at their junction with way 3 (at nodes 2 and 12),
		// giving 4 segments. Way 3 adds one more: 5 segments times 2 directions, plus the 2
		// bracketing entries, make 12.
		assertEquals(12, g.getEdgeIds().length); // 2 + 2 primaries and residential 3, as edge pairs
		// Residential way 3 contributes its two directions.
		assertEquals(2, nResidential);
		g.close();
	}
}
