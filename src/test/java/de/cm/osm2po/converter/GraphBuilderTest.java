package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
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

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	private static final String NET = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
			+ "<node id='2' lat='52.501' lon='13.4005'/><node id='3' lat='52.501' lon='13.4015'/>\n"
			+ "<node id='4' lat='52.500' lon='13.3995'/><node id='5' lat='52.500' lon='13.4005'/>\n"
			+ "<node id='6' lat='52.500' lon='13.4015'/><node id='7' lat='52.499' lon='13.4015'/>\n"
			+ "<node id='8' lat='52.499' lon='13.4005'/>\n"
			+ way(201, "West", "", 4, 5) + way(202, "East", "", 5, 6) + way(203, "North", "", 5, 2)
			+ way(204, "South", "", 8, 5) + way(205, "Loop", "-1", 8, 7, 6) + way(206, "Ramp", "yes", 2, 3, 6)
			+ restriction(301, "only_straight_on", 201, 5, 202) + restriction(302, "no_left_turn", 204, 5, 201)
			+ "</osm>\n";

	private static File workDir;
	private static Graph graph;

	private static String way(int id, String name, String oneway, int... refs) {
		StringBuilder sb = new StringBuilder("<way id='" + id + "'>");
		for (int ref : refs) {
			sb.append("<nd ref='").append(ref).append("'/>");
		}
		sb.append("<tag k='highway' v='residential'/><tag k='name' v='").append(name).append("'/>");
		if (!oneway.isEmpty()) {
			sb.append("<tag k='oneway' v='").append(oneway).append("'/>");
		}
		return sb.append("</way>\n").toString();
	}

	private static String restriction(int id, String type, int from, int via, int to) {
		return "<relation id='" + id + "'><member type='way' ref='" + from + "' role='from'/>"
				+ "<member type='node' ref='" + via + "' role='via'/><member type='way' ref='" + to
				+ "' role='to'/><tag k='type' v='restriction'/><tag k='restriction' v='" + type + "'/></relation>\n";
	}

	/**
	 * Runs Main in a JVM of its own with an empty config file in dir.
	 *
	 * @return its exit code and output
	 */
	private static Object[] main(File dir, String... args) throws Exception {
		File config = new File(dir, "test.config");
		if (!config.exists()) {
			Files.write(config.toPath(), new byte[0]);
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "de.cm.osm2po.Main", "config=" + config.getPath()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		File out = new File(dir, "main.out");
		pb.redirectOutput(out);
		int exit = pb.start().waitFor();
		return new Object[] {exit, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)};
	}

	private static void mainOk(File dir, String... args) throws Exception {
		Object[] result = main(dir, args);
		assertEquals((String) result[1], 0, result[0]);
	}

	@BeforeClass
	public static void convertStepByStep() throws Exception {
		File osm = TMP.newFile("net.osm");
		Files.write(osm.toPath(), NET.getBytes(StandardCharsets.UTF_8));
		workDir = new File(TMP.getRoot(), "osm");
		String wd = "workDir=" + workDir.getPath();
		mainOk(TMP.getRoot(), "cmd=tj", "tileSize=0.01", wd, osm.getPath());
		mainOk(TMP.getRoot(), "cmd=s", wd);
		mainOk(TMP.getRoot(), "cmd=g", wd);
		Config.registerTypes();
		graph = new Graph(new File(workDir, "osm_2po.gph"), Log.empty(), 1 | 2 | 4, false, null);
	}

	@AfterClass
	public static void close() {
		graph.close();
	}

	private static <T extends Var<?>> List<T> read(String fileName, Class<T> clazz) throws Exception {
		List<T> list = new ArrayList<T>();
		InStream in = new InStreamDisk(new File(workDir, fileName));
		in.readByte();
		while (!in.isEof()) {
			T t = clazz.getDeclaredConstructor().newInstance();
			t.readFromStream(in);
			list.add(t);
		}
		in.close();
		return list;
	}

	@Test
	public void segmentStepSplitsAtJunctionsAndEnds() throws Exception {
		assertTrue(new File(workDir, Joiner.WAY_FILENAME_SHARED).length() > 1);

		// nodes 2, 4, 5, 6, 8 are ends or junctions, one vertex each across both way files
		List<Vertex> vertices = read(Segmenter.VERTICES_FILENAME, Vertex.class);
		TreeSet<Long> coords = new TreeSet<Long>();
		for (int i = 0; i < vertices.size(); i++) {
			assertEquals(i + 1, vertices.get(i).getId());
			coords.add(LatLon.toCoord(vertices.get(i).getLat(), vertices.get(i).getLon()));
		}
		assertEquals(new TreeSet<Long>(Arrays.asList(LatLon.toCoord(52.501, 13.4005), LatLon.toCoord(52.500, 13.3995),
				LatLon.toCoord(52.500, 13.4005), LatLon.toCoord(52.500, 13.4015), LatLon.toCoord(52.499, 13.4005))), coords);

		Map<Long, SegmentedWay> ways = new HashMap<Long, SegmentedWay>();
		TreeSet<Integer> segIds = new TreeSet<Integer>();
		for (SegmentedWay way : read(Segmenter.SEGMENTED_WAYS_FILENAME, SegmentedWay.class)) {
			ways.put(way.getId(), way);
			assertEquals(1, way.getSegments().length);
			segIds.add(way.getSegments()[0].getId());
		}
		assertEquals(6, ways.size());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), new ArrayList<Integer>(segIds));

		// oneway=-1 is stored in its direction of travel, oneway=yes as drawn
		SegmentedWay loop = ways.get(205L);
		assertEquals(1, loop.getOneWay());
		assertEquals(6, loop.getNodes()[0].getId());
		assertEquals(8, loop.getNodes()[2].getId());
		assertEquals(2, ways.get(206L).getNodes()[0].getId());

		List<Restriction> restrictions = read(Segmenter.RESTRICTIONS_FILENAME, Restriction.class);
		assertEquals(2, restrictions.size());
		Restriction only = restrictions.get(0);
		assertTrue(only.isOnly());
		assertEquals(Arrays.asList(201L, 5L, 202L), Arrays.asList(only.getFromId(), only.getViaId(), only.getToId()));
		assertFalse(restrictions.get(1).isOnly());
	}

	@Test
	public void graphStepWritesEdgePairsSortedBySource() {
		assertEquals(6, graph.getLats().length);
		int[] sources = graph.getEdgeSourceIds();
		assertEquals(14, sources.length);
		assertEquals(0, sources[0]);
		assertEquals(0, sources[13]);
		for (int i = 2; i < 13; i++) {
			assertTrue(sources[i - 1] <= sources[i]);
		}
		for (int i = 1; i < 13; i++) {
			int reverse = graph.findReverseEdge(i);
			assertEquals(sources[i], graph.getEdgeTargetIds()[reverse]);
			assertEquals(Graph.toSegmentId(graph.getEdgeIds()[i]), Graph.toSegmentId(graph.getEdgeIds()[reverse]));
			assertEquals(13, graph.getEdgeFlags()[i]); // residential
		}
	}

	private int edge(String name, boolean reverse) {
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
			assertEquals(3, geometry.getSize());
		}
		assertFalse(Graph.isWrongWay(graph.getEdgeIds()[edge("West", true)]));
	}

	/**
	 * @return the names of the outgoing edges that the no-turn bits of the edge arriving along
	 * fromName forbid
	 */
	private List<String> forbiddenAfter(String fromName) {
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
			if ((graph.getEdgeNoTurnBits()[from] & (1 << i)) != 0) {
				names.add(graph.lookupEdgeName(out[i]).toString());
			}
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void restrictionsSetNoTurnBits() {
		assertEquals(Arrays.asList("North", "South", "West"), forbiddenAfter("West")); // only_straight_on
		assertEquals(Arrays.asList("West"), forbiddenAfter("South")); // no_left_turn
		assertEquals(Arrays.asList(), forbiddenAfter("North"));
	}

	@Test
	public void edgeIdsCarrySegmentDirectionAndOneWay() {
		for (int seg : new int[] {1, (1 << 30) - 1}) {
			for (boolean oneWay : new boolean[] {false, true}) {
				int fwd = GraphBuilder.toEdgeId(seg, false, oneWay);
				int rev = GraphBuilder.toEdgeId(seg, true, oneWay);
				assertNotEquals(fwd, rev);
				assertEquals(seg, Graph.toSegmentId(fwd));
				assertEquals(seg, Graph.toSegmentId(rev));
				assertFalse(Graph.isReverse(fwd));
				assertTrue(Graph.isReverse(rev));
				assertFalse(Graph.isWrongWay(fwd));
				assertEquals(oneWay, Graph.isWrongWay(rev));
				assertEquals(oneWay, (rev & 0x80000001) == Integer.MIN_VALUE);
			}
		}
	}

	@Test
	public void graphStepWithoutSegmentsFails() throws Exception {
		File dir = TMP.newFolder("empty");
		Object[] result = main(dir, "cmd=g", "workDir=" + new File(dir, "osm").getPath());
		assertNotEquals(0, result[0]);
		assertTrue((String) result[1], ((String) result[1]).contains("run the segment step first"));
	}

	/**
	 * MinorStreetDetector as interceptor and post-processor over tjsgp, then as join filter. Two
	 * primary roads are linked only by residential 3; residential 4 is a dead end and 5 runs
	 * beside a primary.
	 */
	@Test
	public void minorStreetDetectorKeepsOnlyLinkingMinorStreets() throws Exception {
		File dir = TMP.newFolder("msd");
		File osm = new File(dir, "msd.osm");
		Files.write(osm.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
				+ "<node id='1' lat='52.500' lon='13.400'/><node id='2' lat='52.500' lon='13.402'/>"
				+ "<node id='3' lat='52.500' lon='13.404'/><node id='11' lat='52.504' lon='13.400'/>"
				+ "<node id='12' lat='52.504' lon='13.402'/><node id='13' lat='52.504' lon='13.404'/>"
				+ "<node id='20' lat='52.502' lon='13.402'/><node id='30' lat='52.501' lon='13.405'/>"
				+ "<node id='31' lat='52.502' lon='13.406'/><node id='40' lat='52.499' lon='13.402'/>\n"
				+ "<way id='1'><nd ref='1'/><nd ref='2'/><nd ref='3'/><tag k='highway' v='primary'/></way>\n"
				+ "<way id='2'><nd ref='11'/><nd ref='12'/><nd ref='13'/><tag k='highway' v='primary'/></way>\n"
				+ "<way id='3'><nd ref='2'/><nd ref='20'/><nd ref='12'/><tag k='highway' v='residential'/></way>\n"
				+ "<way id='4'><nd ref='3'/><nd ref='30'/><nd ref='31'/><tag k='highway' v='residential'/></way>\n"
				+ "<way id='5'><nd ref='1'/><nd ref='40'/><nd ref='3'/><tag k='highway' v='residential'/></way>\n"
				+ "</osm>\n").getBytes(StandardCharsets.UTF_8));
		String msd = "de.cm.osm2po.misc.MinorStreetDetector";
		mainOk(dir, "graph.build.interceptor.class=" + msd, "postp.0.class=" + msd, "minorstreet.clazzes=13",
				osm.getPath());
		File bean = new File(dir, "osm/minorstreets.bean");
		assertEquals("3\n", new String(Files.readAllBytes(new File(dir, "osm/minorstreets.bean.txt").toPath()),
				StandardCharsets.UTF_8));

		mainOk(dir, "cmd=tjsg", "prefix=x", "loadbean.minorstreets=" + bean.getPath(), "joinFilter.class=" + msd,
				"minorstreet.clazzes=13", osm.getPath());
		Graph g = new Graph(new File(dir, "x/x_2po.gph"), Log.empty(), 1 | 2, false, null);
		int nResidential = 0;
		for (int flags : g.getEdgeFlags()) {
			nResidential += 13 == flags ? 1 : 0;
		}
		assertEquals(12, g.getEdgeIds().length); // 2 + 2 primaries and residential 3, as edge pairs
		assertEquals(2, nResidential);
		g.close();
	}
}
