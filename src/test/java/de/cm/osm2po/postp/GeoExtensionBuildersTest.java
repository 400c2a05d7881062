package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.routing.Graph;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Converts a small map with named streets, two nested boundaries (the inner one split into
 * reversed ways and holding a hole) and three POIs through Main, then queries the extensions.
 */
public class GeoExtensionBuildersTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String RESOLVER = "nodeTagResolver.class=" + AmenityNodeTagResolver.class.getName();

    private static final String OSM = String.join("\n",
            "<?xml version='1.0' encoding='UTF-8'?>",
            "<osm version='0.6'>",
            node(1, 52.50, 13.40), node(2, 52.50, 13.41), node(3, 52.50, 13.42), node(4, 52.51, 13.42),
            node(5, 52.51, 13.40), node(6, 52.505, 13.41),
            poi(501, 52.5005, 13.4005, "cafe", "Café Central"),
            poi(502, 52.509, 13.419, "pharmacy", "Linden Apotheke"),
            poi(503, 52.45, 13.35, "bench", "Bank am See"),
            node(9001, 52.40, 13.30), node(9002, 52.40, 13.50), node(9003, 52.60, 13.50), node(9004, 52.60, 13.30),
            node(9011, 52.48, 13.38), node(9012, 52.48, 13.46), node(9013, 52.54, 13.46), node(9014, 52.54, 13.38),
            node(9021, 52.485, 13.385), node(9022, 52.485, 13.395), node(9023, 52.495, 13.395),
            node(9024, 52.495, 13.385),
            way(1, "highway", "Hauptstraße", 1, 2, 3), way(2, "highway", "Bahnhofstraße", 3, 4),
            way(3, "highway", "Lindenallee", 4, 5, 1), way(4, "highway", null, 2, 6),
            way(1001, "boundary", null, 9001, 9002, 9003), way(1002, "boundary", null, 9001, 9004, 9003),
            way(1011, "boundary", null, 9011, 9012), way(1012, "boundary", null, 9013, 9012),
            way(1013, "boundary", null, 9013, 9014, 9011), way(1014, "boundary", null, 9021, 9022, 9023, 9024, 9021),
            "<relation id='100'><member type='way' ref='1001' role='outer'/><member type='way' ref='1002' role='outer'/>",
            "<tag k='type' v='boundary'/><tag k='boundary' v='administrative'/><tag k='admin_level' v='4'/>",
            "<tag k='name' v='Brandenburg'/></relation>",
            "<relation id='101'><member type='way' ref='1011' role='outer'/><member type='way' ref='1013' role='outer'/>",
            "<member type='way' ref='1012' role='outer'/><member type='way' ref='1014' role='inner'/>",
            "<tag k='type' v='boundary'/><tag k='boundary' v='administrative'/><tag k='admin_level' v='8'/>",
            "<tag k='name' v='Bezirk Mitte'/></relation>",
            "</osm>");

    private static File osmFile;
    private static File graphFile;

    private static String node(long id, double lat, double lon) {
        return "<node id='" + id + "' lat='" + lat + "' lon='" + lon + "'/>";
    }

    private static String poi(long id, double lat, double lon, String amenity, String name) {
        return "<node id='" + id + "' lat='" + lat + "' lon='" + lon + "'><tag k='amenity' v='" + amenity
                + "'/><tag k='name' v='" + name + "'/></node>";
    }

    private static String way(long id, String key, String name, long... refs) {
        StringBuilder sb = new StringBuilder("<way id='" + id + "'>");
        for (long ref : refs) sb.append("<nd ref='").append(ref).append("'/>");
        sb.append("<tag k='").append(key).append("' v='").append("highway".equals(key) ? "residential" : "administrative").append("'/>");
        if (name != null) sb.append("<tag k='name' v='").append(name).append("'/>");
        return sb.append("</way>").toString();
    }

    /** Runs Main in a JVM of its own in dir and fails with its output unless it exits with 0. */
    private static String runMain(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "de.cm.osm2po.Main"));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "main.out");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        int rc = p.waitFor();
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertEquals(output, 0, rc);
        return output;
    }

    @BeforeClass
    public static void convert() throws Exception {
        osmFile = tmp.newFile("sample.osm");
        Files.write(osmFile.toPath(), OSM.getBytes(StandardCharsets.UTF_8));
        File dir = tmp.newFolder("full");
        runMain(dir, RESOLVER, osmFile.getPath());
        graphFile = new File(dir, "osm/osm_2po.gph");
        Config.registerTypes();
    }

    private static Set<String> names(Graph graph, int[] edgeIdxs) {
        Set<String> names = new TreeSet<String>();
        for (int idx : edgeIdxs) names.add(graph.lookupEdgeName(idx).toString());
        return names;
    }

    private static Set<String> names(OsmPolygon[] polygons) {
        Set<String> names = new TreeSet<String>();
        for (OsmPolygon polygon : polygons) names.add(polygon.getName().toString());
        return names;
    }

    @Test
    public void conversionAppendsStreetNamesBoundsAndPois() {
        Graph graph = new Graph(graphFile, null, 0xFF, false, null);
        try {
            SndExtension snd = graph.getFirstExtension(SndExtension.class);
            assertEquals(2, snd.findByName("Hauptstraße", true).length);
            assertEquals("[Hauptstraße]", names(graph, snd.findByName("hauptstraße", true)).toString());
            assertEquals("[Lindenallee]", names(graph, snd.findByName("LINDEN", false)).toString());
            assertNull(snd.findByName("linden", true));

            BndExtension bnd = graph.getFirstExtension(BndExtension.class);
            // found by a token of its longer name
            int[] mitte = bnd.findByName("mitte", true);
            assertEquals(1, mitte.length);
            assertEquals(101, bnd.findByIndex(mitte[0], new OsmPolygon()).getId());
            // inside both; the point lies on a zone corner too
            assertEquals("[Bezirk Mitte, Brandenburg]", names(bnd.findByCoordinate(52.5, 13.4, null)).toString());
            assertEquals("[Bezirk Mitte, Brandenburg]", names(bnd.findByCoordinate(52.535, 13.455, null)).toString());
            // in the hole of the inner boundary
            assertEquals("[Brandenburg]", names(bnd.findByCoordinate(52.49, 13.39, null)).toString());
            assertEquals(0, bnd.findByCoordinate(52.7, 13.4, null).length);

            PoiExtension poi = graph.getFirstExtension(PoiExtension.class);
            assertEquals(502, poi.findClosestPoiByCoordinate(52.51, 13.42, null).getId());
            assertEquals(501, poi.findClosestPoiByCoordinate(52.51, 13.42, new ClazzFlagPredicate(null, "2")).getId());
            int[] apotheke = poi.findByName("apotheke", true);
            assertEquals(1, apotheke.length);
            assertEquals(502, poi.findByIndex(apotheke[0], new OsmNode()).getId());
        } finally {
            graph.close();
        }
    }

    @Test
    public void isolatedPoiBeanFeedsThePoiAndProximityJoinFilters() throws Exception {
        File bean = new File(tmp.getRoot(), "pois.bean");
        runMain(graphFile.getParentFile().getParentFile(), "cmd=p", RESOLVER, "postp.2.beanFile=" + bean);
        assertTrue(bean.isFile());

        File poiDir = tmp.newFolder("poi");
        runMain(poiDir, "cmd=tj", "loadbean.pois=" + bean, "joinFilter.class=de.cm.osm2po.converter.joiner.PoiJoinFilter",
                "joinFilter.poiBean=pois", osmFile.getPath());
        String xml = new String(Files.readAllBytes(new File(poiDir, "osm/osm_poi.osm").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.matches("(?s).*<nd ref=\"1\"/>\\s*<nd ref=\"501\"/>.*"));
        assertTrue(xml, xml.matches("(?s).*<nd ref=\"4\"/>\\s*<nd ref=\"502\"/>.*"));

        File nearDir = tmp.newFolder("near");
        runMain(nearDir, "cmd=tjsg", "loadbean.pois=" + bean, "joinFilter.class=de.cm.osm2po.converter.joiner.ProximityJoinFilter",
                "joinFilter.poiBean=pois", "joinFilter.poiDistance=0.1", osmFile.getPath());
        Graph graph = new Graph(new File(nearDir, "osm/osm_2po.gph"), null, 4, false, null);
        int[] all = new int[graph.getEdgeIds().length - 2];
        for (int i = 0; i < all.length; i++) all[i] = i + 1;
        assertEquals("[Hauptstraße, Lindenallee]", names(graph, all).toString());
        graph.close();
    }

    @Test
    public void secondStreetNameExtensionNeedsAnotherId() throws Exception {
        File dir = tmp.newFolder("again");
        File copy = new File(dir, "copy.gph");
        Files.copy(graphFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        long size = copy.length();
        String out = runMain(dir, "cmd=p", "postp.1.class=", "postp.2.class=", copy.getPath());
        assertTrue(out, out.contains("SndExtension already exists"));
        assertEquals(size, copy.length());

        runMain(dir, "cmd=p", "postp.0.extensionId=3", "postp.1.class=", "postp.2.class=", copy.getPath());
        Graph graph = new Graph(copy, null, 0x84, false, null);
        assertNotNull(graph.getExtension(SndExtension.class, (byte) 3));
        assertEquals(1, graph.getExtension(SndExtension.class, (byte) 3).findByName("bahnhofstraße", true).length);
        graph.close();
    }

    @Test
    public void ringsAreJoinedFromSplitAndReversedWays() {
        List<long[][]> ways = new ArrayList<long[][]>();
        ways.add(way(new long[]{1, 2}, 0, 0, 0, 1));
        ways.add(way(new long[]{3, 2}, 1, 1, 0, 1));
        ways.add(way(new long[]{3, 4, 1}, 1, 1, 1, 0, 0, 0));
        ways.add(way(new long[]{7, 8}, 5, 5, 6, 6));
        List<LatLons> rings = BndExtensionBuilder.assembleRings(ways);
        assertEquals(1, rings.size());
        LatLons ring = rings.get(0);
        double[] lats = new double[ring.getSize()];
        double[] lons = new double[ring.getSize()];
        for (int i = 0; i < lats.length; i++) {
            lats[i] = LatLon.latOf(ring.getCoord(i));
            lons[i] = LatLon.lonOf(ring.getCoord(i));
        }
        assertArrayEquals(new double[]{0, 0, 1, 1, 0}, lats, 1e-9);
        assertArrayEquals(new double[]{0, 1, 1, 0, 0}, lons, 1e-9);
    }

    private static long[][] way(long[] ids, double... latLons) {
        long[] coords = new long[ids.length];
        for (int i = 0; i < ids.length; i++) coords[i] = LatLon.toCoord(latLons[2 * i], latLons[2 * i + 1]);
        return new long[][]{ids, coords};
    }
}
