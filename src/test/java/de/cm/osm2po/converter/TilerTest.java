package de.cm.osm2po.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.QuickNet;
import de.cm.osm2po.converter.tiler.DefaultNodeTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.VarBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tile and join steps (cmd=t, cmd=tj) run as Main runs them.
 */
public class TilerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SMALL = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
			+ "<node id='1' lat='52.5000' lon='13.4000'/>\n"
			+ "<node id='2' lat='52.5000' lon='13.4010'/>\n"
			+ "<node id='3' lat='52.5000' lon='13.4020'/>\n"
			+ "<node id='4' lat='52.5010' lon='13.4010'/>\n"
			+ "<node id='5' lat='52.4990' lon='13.4010'/>\n"
			+ "<node id='6' lat='52.5005' lon='13.4025'><tag k='amenity' v='cafe'/><tag k='name' v='Rondo'/></node>\n"
			+ "<node id='7' lat='52.4995' lon='13.4025'/>\n"
			+ "<node id='8' lat='52.5000' lon='13.4030'/>\n"
			+ "<way id='10'><nd ref='1'/><nd ref='2'/><tag k='highway' v='primary'/><tag k='name' v='Main Street'/>"
			+ "<tag k='maxspeed' v='50'/></way>\n"
			+ "<way id='11'><nd ref='2'/><nd ref='3'/><tag k='highway' v='primary'/><tag k='name' v='Main Street'/></way>\n"
			+ "<way id='12'><nd ref='4'/><nd ref='2'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way>\n"
			+ "<way id='13'><nd ref='2'/><nd ref='5'/><tag k='highway' v='residential'/></way>\n"
			+ "<way id='14'><nd ref='3'/><nd ref='6'/><nd ref='8'/><nd ref='7'/><nd ref='3'/>"
			+ "<tag k='highway' v='tertiary'/><tag k='junction' v='roundabout'/></way>\n"
			+ "<relation id='20'><member type='way' ref='13' role='from'/><member type='node' ref='2' role='via'/>"
			+ "<member type='way' ref='10' role='to'/><tag k='type' v='restriction'/><tag k='restriction' v='no_right_turn'/></relation>\n"
			+ "<relation id='21'><member type='way' ref='10' role=''/><member type='way' ref='11' role=''/>"
			+ "<tag k='type' v='route'/><tag k='route' v='bus'/><tag k='name' v='Bus 100'/></relation>\n"
			+ "</osm>\n";

	/**
	 * Nodes around the tile border at longitude 13.40 (tileSize 0.01, buffer 0.0025): way 10 lies
	 * in one tile, 11 crosses the border within the buffer, 12 reaches beyond every buffer, 13 lies
	 * in the tile west of the border.
	 */
	private static final String TILES = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
			+ "<node id='1' lat='52.505' lon='13.403'/><node id='2' lat='52.505' lon='13.406'/>\n"
			+ "<node id='3' lat='52.505' lon='13.399'/><node id='4' lat='52.505' lon='13.401'/>\n"
			+ "<node id='5' lat='52.504' lon='13.395'/><node id='6' lat='52.504' lon='13.405'/>\n"
			+ "<node id='7' lat='52.506' lon='13.392'/><node id='8' lat='52.506' lon='13.396'/>\n"
			+ "<way id='10'><nd ref='1'/><nd ref='2'/><tag k='highway' v='residential'/></way>\n"
			+ "<way id='11'><nd ref='3'/><nd ref='4'/><tag k='highway' v='residential'/></way>\n"
			+ "<way id='12'><nd ref='5'/><nd ref='6'/><tag k='highway' v='residential'/></way>\n"
			+ "<way id='13'><nd ref='7'/><nd ref='8'/><tag k='highway' v='residential'/></way>\n"
			+ "</osm>\n";

	/**
	 * Marks amenity nodes as POIs of clazz 1.
	 */
	public static class PoiResolver extends DefaultNodeTagResolver {
		private boolean poi;

		@Override
		public void onTags(long nodeRef) {
			super.onTags(nodeRef);
			poi = false;
		}

		@Override
		public void onTag(String key, String val) {
			super.onTag(key, val);
			poi |= "amenity".equals(key);
		}

		@Override
		public byte getClazz() {
			return (byte) (poi ? 1 : 0);
		}
	}

	private File workDir;

	private Config convert(String osm, String cmd, String... args) throws Exception {
		File osmFile = new File(tmp.getRoot(), "in.osm");
		Files.write(osmFile.toPath(), osm.getBytes(StandardCharsets.UTF_8));
		workDir = new File(tmp.getRoot(), "osm");
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		all.add("workDir=" + workDir.getPath());
		all.add("log.0.level=warn");
		all.add(osmFile.getPath());
		Config config = new Config(all.toArray(new String[0]));
		List<Processor> steps = new ArrayList<Processor>();
		if (cmd.contains("t")) steps.add(new Tiler());
		if (cmd.contains("j")) steps.add(new Joiner());
		for (Processor p : steps) {
			p.init(config);
			p.run();
			p.close();
		}
		return config;
	}

	private Map<Long, Way> readWays(String fileName) {
		Map<Long, Way> ways = new TreeMap<Long, Way>();
		InStream in = new InStreamDisk(new File(workDir, fileName));
		in.readByte();
		while (!in.isEof()) {
			Way way = new Way().readFromStream(in);
			ways.put(way.getId(), way);
		}
		in.close();
		return ways;
	}

	@Test
	public void tileAndJoinResolvesEveryWay() throws Exception {
		Config config = convert(SMALL, "tj", "rtr.support.route.types=bus",
				"nodeTagResolver.class=" + PoiResolver.class.getName());
		config.close();
		for (String f : new String[] {"tw_raw.2po", "tr_raw.2po", TileManager.NODES_FILENAME,
				TileManager.STATE_FILENAME, Tiler.POI_NODES_FILENAME, "jw_shared.2po", "jw_orphans.2po"}) {
			assertTrue(f, new File(workDir, f).isFile());
		}
		String log = new String(Files.readAllBytes(new File(workDir, "osm_2po.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("5 of 5 ways resolved"));

		Map<Long, Way> ways = readWays(TileManager.TILED_WAYS_FILENAME(0));
		assertEquals("[10, 11, 12, 13, 14]", ways.keySet().toString());
		assertEquals(1, ways.get(12L).getOneWay());
		assertEquals(1, ways.get(14L).getOneWay());
		assertEquals(0, ways.get(13L).getOneWay());
		assertEquals(5, ways.get(14L).getNodes().length);
		assertEquals(50, ways.get(10L).getKmh());
		// route member renamed by the join filter, restriction members carry their roles
		assertEquals("Bus 100 (Main Street)", ways.get(11L).getName().toString());
		assertTrue(ways.get(11L).isRouteMember());
		Membership from = ways.get(13L).getMemberships()[0];
		assertEquals(20, from.getId());
		assertEquals((byte) 0x83, from.getClazz());
		assertEquals(OsmRelation.ROLE_FROM, from.getRole());
		Node via = ways.get(13L).getNodes()[0];
		assertEquals(2, via.getId());
		assertEquals(OsmRelation.ROLE_VIA, via.getMemberships()[0].getRole());
		assertNull(ways.get(13L).getNodes()[1].getMemberships());

		InStream pois = new InStreamDisk(new File(workDir, Tiler.POI_NODES_FILENAME));
		pois.readByte();
		OsmNode poi = new OsmNode().readFromStream(pois);
		assertEquals(6, poi.getId());
		assertEquals(1, poi.getClazz());
		assertTrue(pois.isEof());
		pois.close();
	}

	@Test
	public void tileSizeSharesCrossingWaysAndRescuesOrphans() throws Exception {
		// a huge reservedXmx leaves no memory, so every batch holds one tile
		Config config = convert(TILES, "tj", "tileSize=0.01", "reservedXmx=1000000");
		TileManager tm = new TileManager(config).readFromFile();
		assertFalse(tm.isSingleTileMode());
		assertEquals(3, tm.getTiles().size());
		int homeEast = Tile.getTileId(52.505, 13.403, tm.getTileSizeY(), tm.getTileSizeX());
		int homeWest = Tile.getTileId(52.506, 13.396, tm.getTileSizeY(), tm.getTileSizeX());
		assertEquals(homeEast, homeWest + 1);
		assertTrue(homeWest >= 0);

		assertEquals("[10]", readWays(TileManager.TILED_WAYS_FILENAME(homeEast)).keySet().toString());
		assertEquals("[13]", readWays(TileManager.TILED_WAYS_FILENAME(homeWest)).keySet().toString());
		assertEquals("[11]", readWays("jw_shared.2po").keySet().toString());
		assertEquals(2, tm.getNumberOfSharedWaysNodes());

		Config rescue = new Config("workDir=" + workDir.getPath(), "log.0.level=warn", "rescueOrphanedWays=true");
		Processor joiner = new Joiner();
		joiner.init(rescue);
		joiner.run();
		joiner.close();
		Map<Long, Way> shared = readWays("jw_shared.2po");
		assertEquals("[11, 12]", shared.keySet().toString());
		assertArrayEquals(new long[] {5, 6}, new long[] {shared.get(12L).getNodes()[0].getId(),
				shared.get(12L).getNodes()[1].getId()});
		assertEquals(4, new TileManager(rescue).readFromFile().getNumberOfSharedWaysNodes());
	}

	@Test
	public void quickNetHandlerWritesBean() throws Exception {
		convert(SMALL, "t", "parser.handler.class=" + QuickNet.class.getName());
		VarBean bean = new VarBean().readFromFile(new File(workDir, "quicknet.bean"));
		QuickNet net = (QuickNet) bean.get();
		assertEquals(8, net.nodes().size());
		assertEquals(5, net.ways().size());
		QuickNet.QuickWay way = net.ways().iterator().next();
		assertEquals(10, way.getId());
		assertEquals("Main Street", way.name);
		List<String> tags = new ArrayList<String>();
		for (int t : way.tags) {
			tags.add(net.getTag(t));
		}
		assertEquals("[highway=primary, maxspeed=50]", tags.toString());
		assertNotNull(net.node(6).tags);
		assertFalse(new File(workDir, "tw_raw.2po").exists());
	}
}
