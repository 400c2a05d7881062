package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.MainProcess;
import de.cm.osm2po.OsmXml;
import de.cm.osm2po.converter.tiler.AmenityNodeTagResolver;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.extensions.GraphExtension;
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
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import static de.cm.osm2po.OsmXml.node;
import static de.cm.osm2po.OsmXml.relation;
import static de.cm.osm2po.OsmXml.way;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Converts a small map with named streets, two nested boundaries (each outer ring split into ways,
 * one of them drawn in reverse; the inner boundary holding a hole) and three POIs through Main,
 * then queries the extensions.
 */
public class GeoExtensionBuildersTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String R = "highway=residential,name=";
    private static final String B = "boundary=administrative";

    private static final String RESOLVER = "nodeTagResolver.class=" + AmenityNodeTagResolver.class.getName();

    /**
     * Nodes 1 to 5 form a loop of three streets. Way 4 branches from node 2, which splits
     * Hauptstraße into two edges. The bench at 52.45, 13.35 lies inside Brandenburg but away from
     * the streets. Relation 101 lists its outer ways out of order. Way 1014 is a closed hole
     * spanning lat 52.485 to 52.495.
     */
    private static final String[] OSM = {node(1, 52.50, 13.40), node(2, 52.50, 13.41), node(3, 52.50, 13.42),
            node(4, 52.51, 13.42), node(5, 52.51, 13.40), node(6, 52.505, 13.41),
            node(501, 52.5005, 13.4005, "amenity=cafe,name=Café Central"),
            node(502, 52.509, 13.419, "amenity=pharmacy,name=Linden Apotheke"),
            node(503, 52.45, 13.35, "amenity=bench,name=Bank am See"),
            node(9001, 52.40, 13.30), node(9002, 52.40, 13.50), node(9003, 52.60, 13.50), node(9004, 52.60, 13.30),
            node(9011, 52.48, 13.38), node(9012, 52.48, 13.46), node(9013, 52.54, 13.46), node(9014, 52.54, 13.38),
            node(9021, 52.485, 13.385), node(9022, 52.485, 13.395), node(9023, 52.495, 13.395),
            node(9024, 52.495, 13.385),
            way(1, R + "Hauptstraße", 1, 2, 3), way(2, R + "Bahnhofstraße", 3, 4), way(3, R + "Lindenallee", 4, 5, 1),
            way(4, "highway=residential", 2, 6),
            way(1001, B, 9001, 9002, 9003), way(1002, B, 9001, 9004, 9003), way(1011, B, 9011, 9012),
            way(1012, B, 9013, 9012), way(1013, B, 9013, 9014, 9011), way(1014, B, 9021, 9022, 9023, 9024, 9021),
            relation(100, "type=boundary," + B + ",admin_level=4,name=Brandenburg", "way 1001 outer,way 1002 outer"),
            relation(101, "type=boundary," + B + ",admin_level=8,name=Bezirk Mitte",
                    "way 1011 outer,way 1013 outer,way 1012 outer,way 1014 inner")};

    private static File osmFile;
    private static File graphFile;

    @BeforeClass
    public static void convert() throws Exception {
        osmFile = OsmXml.write(tmp.newFile("sample.osm"), OSM);
        File dir = tmp.newFolder("full");
        MainProcess.runOk(dir, RESOLVER, osmFile.getPath());
        // Conversion output lands under the prefix folder osm.
        graphFile = new File(dir, "osm/osm_2po.gph");
        // Registers the types that VarTypeDesk.newInstanceOf resolves from a type byte in the
        // file-mode test.
        Config.registerTypes();
    }

    private static Set<String> names(Graph graph, int[] edgeIdxs) {
        Set<String> names = new TreeSet<String>();
        // A sorted set merges the edges that share a name, such as the two Hauptstraße edges.
        for (int idx : edgeIdxs) names.add(graph.lookupEdgeName(idx).toString());
        return names;
    }

    private static Set<String> names(OsmPolygon[] polygons) {
        Set<String> names = new TreeSet<String>();
        for (OsmPolygon polygon : polygons) names.add(polygon.getName().toString());
        return names;
    }

    /**
     * @return the points of the polygon's first outer ring, as "lat lon" rounded to 6 decimals
     */
    private static String outerRing(OsmPolygon polygon) {
        LatLons ring = polygon.getPolygons()[0][0];
        List<String> points = new ArrayList<String>();
        for (int i = 0; i < ring.getSize(); i++) {
            points.add(round(LatLon.latOf(ring.getCoord(i))) + " " + round(LatLon.lonOf(ring.getCoord(i))));
        }
        return points.toString();
    }

    private static double round(double degrees) {
        // Rounding absorbs the noise of float storage, so 52.48 compares as written.
        return Math.round(degrees * 1e6) / 1e6;
    }

    @Test
    public void conversionAppendsStreetNamesBoundsAndPois() {
        Graph graph = new Graph(graphFile, null, 0xFF, false, null);
        try {
            SndExtension snd = graph.getFirstExtension(SndExtension.class);
            assertEquals(2, snd.findByName("Hauptstraße", true).length);
            // Matching ignores case. With true, the whole token must match, so "linden" finds
            // nothing and returns null rather than an empty array.
            assertEquals("[Hauptstraße]", names(graph, snd.findByName("hauptstraße", true)).toString());
            // With false, a part of a name matches.
            assertEquals("[Lindenallee]", names(graph, snd.findByName("LINDEN", false)).toString());
            assertNull(snd.findByName("linden", true));

            BndExtension bnd = graph.getFirstExtension(BndExtension.class);
            // found by a token of its longer name
            int[] mitte = bnd.findByName("mitte", true);
            assertEquals(1, mitte.length);
            OsmPolygon mittePolygon = bnd.findByIndex(mitte[0], new OsmPolygon());
            assertEquals(101, mittePolygon.getId());
            // the outer rings joined end to end from their ways, 1012 and 1002 reversed
            assertEquals("[52.48 13.38, 52.48 13.46, 52.54 13.46, 52.54 13.38, 52.48 13.38]",
                    outerRing(mittePolygon));
            OsmPolygon brandenburg = bnd.findByIndex(bnd.findByName("brandenburg", true)[0], new OsmPolygon());
            assertEquals("[52.4 13.3, 52.4 13.5, 52.6 13.5, 52.6 13.3, 52.4 13.3]", outerRing(brandenburg));
            // inside both; the point lies on a zone corner too
            assertEquals("[Bezirk Mitte, Brandenburg]", names(bnd.findByCoordinate(52.5, 13.4, null)).toString());
            // This point lies just inside the north-east corner of Bezirk Mitte.
            assertEquals("[Bezirk Mitte, Brandenburg]", names(bnd.findByCoordinate(52.535, 13.455, null)).toString());
            // in the hole of the inner boundary
            assertEquals("[Brandenburg]", names(bnd.findByCoordinate(52.49, 13.39, null)).toString());
            // A point north of both rings gives an empty array, not null.
            assertEquals(0, bnd.findByCoordinate(52.7, 13.4, null).length);

            PoiExtension poi = graph.getFirstExtension(PoiExtension.class);
            // The pharmacy at 52.509, 13.419 is closest to node 4. With clazz 2 required, only the
            // cafe qualifies.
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
        // Runs in the conversion directory, so postprocessing finds the graph built in convert and
        // writes the POI bean.
        MainProcess.runOk(graphFile.getParentFile().getParentFile(), "cmd=p", RESOLVER, "postp.2.beanFile=" + bean);
        assertTrue(bean.isFile());

        File poiDir = tmp.newFolder("poi");
        MainProcess.runOk(poiDir, "cmd=tj", "loadbean.pois=" + bean,
                "joinFilter.class=de.cm.osm2po.converter.joiner.PoiJoinFilter", "joinFilter.poiBean=pois", osmFile.getPath());
        String xml = new String(Files.readAllBytes(new File(poiDir, "osm/osm_poi.osm").toPath()), StandardCharsets.UTF_8);
        // Each POI is joined to its nearest street node: the cafe to node 1 and the pharmacy to
        // node 4.
        assertTrue(xml, xml.matches("(?s).*<nd ref=\"1\"/>\\s*<nd ref=\"501\"/>.*"));
        assertTrue(xml, xml.matches("(?s).*<nd ref=\"4\"/>\\s*<nd ref=\"502\"/>.*"));
        // The file says UTF-8 and is UTF-8 also where the platform's default charset is not.
        File asciiDir = tmp.newFolder("ascii");
        // A separate process with US-ASCII as its default charset must still write the non-ASCII
        // name in UTF-8.
        MainProcess ascii = MainProcess.run(asciiDir, new String[] {"-Dfile.encoding=US-ASCII"}, "cmd=tj",
                "loadbean.pois=" + bean, "joinFilter.class=de.cm.osm2po.converter.joiner.PoiJoinFilter",
                "joinFilter.poiBean=pois", osmFile.getPath());
        assertEquals(ascii.output, 0, ascii.exit);
        xml = new String(Files.readAllBytes(new File(asciiDir, "osm/osm_poi.osm").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("v=\"Café Central\""));

        File nearDir = tmp.newFolder("near");
        // With the proximity filter, only the ways near a loaded POI end up in the graph.
        MainProcess.runOk(nearDir, "cmd=tjsg", "loadbean.pois=" + bean,
                "joinFilter.class=de.cm.osm2po.converter.joiner.ProximityJoinFilter", "joinFilter.poiBean=pois",
                "joinFilter.poiDistance=0.1", osmFile.getPath());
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
        // Blanking the other postprocessors leaves only the street name extension to run. Its id
        // is already taken, so nothing is appended and the file size stays the same.
        String out = MainProcess.runOk(dir, "cmd=p", "postp.1.class=", "postp.2.class=", copy.getPath());
        assertTrue(out, out.contains("SndExtension already exists"));
        assertEquals(size, copy.length());

        // With a different extension id, a second street name extension is appended.
        MainProcess.runOk(dir, "cmd=p", "postp.0.extensionId=3", "postp.1.class=", "postp.2.class=", copy.getPath());
        Graph graph = new Graph(copy, null, 0x84, false, null);
        assertNotNull(graph.getExtension(SndExtension.class, (byte) 3));
        assertEquals(1, graph.getExtension(SndExtension.class, (byte) 3).findByName("bahnhofstraße", true).length);
        graph.close();
    }

    @Test
    public void poiSearchOfAnotherGraphInBetweenLeavesTheResult() {
        Graph other = new Graph(graphFile, null, 0x80, false, null);
        // Both instances open the same file.
        Graph graph = new Graph(graphFile, null, 0x80, false, null);
        try {
            final PoiExtension otherPoi = other.getFirstExtension(PoiExtension.class);
            // each candidate waits for a search of the other graph's POIs in another thread
            ClazzFlagPredicate otherSearches = new ClazzFlagPredicate(null, null) {
                @Override
                public boolean matches(OsmObject obj) {
                    // The other search runs and finishes inside this predicate call, in the middle
                    // of this search.
                    Thread thread = new Thread(() -> otherPoi.findClosestPoiByCoordinate(52.5005, 13.4005, null));
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                }
            };
            PoiExtension poi = graph.getFirstExtension(PoiExtension.class);
            // The search on the other instance must not alter this result.
            assertEquals(502, poi.findClosestPoiByCoordinate(52.51, 13.42, otherSearches).getId());
        } finally {
            graph.close();
            other.close();
        }
    }

    @Test
    public void extensionsInFileModeLeaveTheStreamAtTheirEnd() {
        Properties props = new Properties();
        for (String name : new String[]{"SndExtension", "BndExtension", "PoiExtension"}) {
            props.setProperty(name + ".fileMode", "true");
        }
        RandomAccessDisk in = new RandomAccessDisk(graphFile, true);
        try {
            // the header's last long points at the first extension block: type, id, size, payload
            in.setReadIndex(48);
            // Each block starts with its type byte, then its id byte, then a long for the payload
            // size.
            in.setReadIndex(in.readLong());
            for (int i = 0; i < 3; i++) {
                GraphExtension<?> ext = (GraphExtension<?>) VarTypeDesk.newInstanceOf(in.readByte());
                in.readByte();
                // The payload ends at its size past the position right after the size long.
                long end = in.readLong() + in.getReadIndex();
                ext.connect(graphFile, in.getReadIndex(), null, props);
                ext.readFromStream(in);
                // readFromStream must stop exactly at the block end, even in file mode, or the
                // next block header is misread.
                assertEquals(ext.getClass().getSimpleName(), end, in.getReadIndex());
                ext.disconnect();
            }
            // These three extensions are the last blocks in the file.
            assertEquals(graphFile.length(), in.getReadIndex());
        } finally {
            in.close();
        }
    }
}
