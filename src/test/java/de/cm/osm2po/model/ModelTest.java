package de.cm.osm2po.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

public class ModelTest {

    private static byte[] bytesOf(Var<?> var) {
        RandomAccessMemory ra = new RandomAccessMemory();
        var.writeToStream(ra);
        byte[] b = new byte[(int) ra.getWriteIndex()];
        if (b.length > 0)
            ra.readBytes(b);
        return b;
    }

    private static RandomAccessMemory streamOf(byte[] b) {
        RandomAccessMemory ra = new RandomAccessMemory();
        ra.writeBytes(b, b.length);
        return ra;
    }

    private static LatLons ring(double... latLons) {
        LatLons ring = new LatLons();
        for (int i = 0; i < latLons.length; i += 2)
            ring.append(latLons[i], latLons[i + 1]);
        return ring;
    }

    private static OsmRelation relation() {
        OsmRelation r = new OsmRelation();
        r.setId(7);
        r.setClazz((byte) -127);
        r.setFlags(-5);
        r.setName(new VarString("Ring Straße"));
        r.setCustom(new VarString("custom"));
        r.addMember("way", 11, "from");
        r.addMember("node", 12, "via");
        r.addMember("way", 13, "to");
        r.addMember("way", 14, "outer");
        r.addMember("way", 15, "inner");
        r.addMember("relation", 16, "subarea");
        return r;
    }

    private static Node node(long id, double lat, double lon, Membership[] memberships) {
        Node n = new Node();
        n.clear();
        n.setLatLon(lat, lon);
        n.setId(id);
        n.setBarrier(true);
        n.setMemberships(memberships);
        return n;
    }

    private static OsmWay fillOsmWay(OsmWay w) {
        w.setId(1L << 40);
        w.setRefs(new long[]{1, 2, 3});
        w.setClazz((byte) 11);
        w.setFlags(3);
        w.setName(new VarString("Hauptstraße"));
        w.setKmh(50);
        w.setOneWay(-1);
        w.setInvalid(true);
        return w;
    }

    private static Way joinedWay(Way w) {
        fillOsmWay(w);
        Membership m = new Membership((byte) 2, 1, relation());
        m.setParents(new Membership[]{new Membership((byte) 0, 0, relation())});
        w.setNodes(new Node[]{node(1, 52.5, 13.4, new Membership[]{m}), node(2, 52.6, 13.5, null), node(3, -33.9, 151.2, null)});
        w.setMemberships(new Membership[]{m});
        w.setRouteMember(true);
        return w;
    }

    @Test
    public void everyRegisteredModelTypeRoundTripsThroughVarBean() {
        Config.registerTypes();
        OsmNode osmNode = new OsmNode(48.1, 11.5);
        osmNode.setId(99);
        osmNode.setClazz((byte) 3);
        osmNode.setFlags(1 << 31);
        osmNode.setName(new VarString("Café"));
        Vertex vertex = new Vertex();
        vertex.setId(5);
        vertex.setNodeId(1L << 35);
        vertex.setCoord(LatLon.toCoord(1, 2));
        Edge edge = new Edge();
        edge.setId(-7);
        edge.setSourceId(1);
        edge.setTargetId(2);
        edge.setKm(1.5f);
        edge.setHours(0.03f);
        edge.setFlags(0x10b);
        SegmentedWay sw = (SegmentedWay) joinedWay(new SegmentedWay());
        sw.setSegments(new WaySegment[]{new WaySegment(1, 1, 2, 0, 1), new WaySegment(2, 2, 3, 1, 2)});
        OsmPolygon polygon = new OsmPolygon();
        polygon.setId(8);
        polygon.setClazz((byte) -56);
        polygon.setName(new VarString("Mitte"));
        polygon.setPolygons(new LatLons[][]{{ring(0, 0, 0, 1, 1, 1, 1, 0), ring(0.2, 0.2, 0.4, 0.2, 0.4, 0.4)}});

        Var<?>[] samples = {new LatLon(52.5, -13.4), osmNode, fillOsmWay(new OsmWay()), relation(),
                node(4, 1, 2, new Membership[]{new Membership((byte) 1, 2, relation())}), joinedWay(new Way()),
                vertex, sw, ring(1, 2, 3, 4, -5, -6), edge, new Membership((byte) 3, 4, relation()), polygon,
                new Restriction(9, (byte) -126, 11, 12, 13), new LatLons(), new OsmWay(), new Way(), new OsmPolygon()};
        for (Var<?> sample : samples) {
            byte[] written = bytesOf(new VarBean(sample));
            RandomAccessMemory in = streamOf(written);
            Var<?> read = new VarBean().readFromStream(in).get();
            String what = sample.getClass().getSimpleName() + " " + sample;
            assertTrue(what, in.isEof());
            assertEquals(what, sample.getClass(), read.getClass());
            assertEquals(what, sample.toString(), read.toString());
            assertArrayEquals(what, written, bytesOf(new VarBean(read)));
        }

        OsmRelation r = new OsmRelation().readFromStream(streamOf(bytesOf(relation())));
        assertEquals(6, r.getMembersSize());
        byte[] roles = new byte[6];
        for (int i = 0; i < 6; i++)
            roles[i] = r.getMemberRole(i);
        assertArrayEquals(new byte[]{OsmRelation.ROLE_FROM, OsmRelation.ROLE_VIA, OsmRelation.ROLE_TO,
                OsmRelation.ROLE_OUTER, OsmRelation.ROLE_INNER, OsmRelation.ROLE_NONE}, roles);
        assertEquals(OsmRelation.TYPE_RELATION, r.getMemberType(5));
        assertEquals(16, r.getMemberRef(5));
    }

    @Test
    public void wayReadsAndWritesTheOsmWayLayoutAndResetsOnReuse() {
        byte[] osmWayBytes = bytesOf(fillOsmWay(new OsmWay()));
        RandomAccessMemory in = streamOf(osmWayBytes);
        Way way = new Way().readFromOsmWayStream(in);
        assertTrue(in.isEof());
        assertEquals(fillOsmWay(new OsmWay()) + " Nodes:0 Memberships:0 RouteMember:false", way.toString());
        assertEquals(3, way.getRefsSize());
        assertEquals(-1, way.getOneWay());
        assertTrue(way.isInvalid());

        // a joined way written the OsmWay way is read back by OsmWay, without its join state
        RandomAccessMemory orphans = new RandomAccessMemory();
        joinedWay(new Way()).writeToOsmWayStream(orphans);
        assertArrayEquals(osmWayBytes, bytesOf(new OsmWay().readFromStream(orphans)));
        assertTrue(orphans.isEof());

        // the holder of the joiner: join state of the first way must not leak into the second
        OsmWay second = new OsmWay();
        second.setId(2);
        second.setRefs(new long[]{5, 6});
        RandomAccessMemory raw = streamOf(bytesOf(second));
        Way holder = joinedWay(new Way());
        holder.readFromOsmWayStream(raw);
        assertEquals(second.toString() + " Nodes:0 Memberships:0 RouteMember:false", holder.toString());
        assertNull(holder.getNodes());
        assertNull(holder.getMemberships());
        assertNull(holder.getName());

        // the same for a full Way record read into a used instance
        byte[] secondWayRecord = bytesOf(holder);
        Way full = joinedWay(new Way());
        full.readFromStream(streamOf(secondWayRecord));
        assertEquals(holder.toString(), full.toString());
        Way back = new Way().readFromStream(streamOf(bytesOf(joinedWay(new Way()))));
        assertEquals(3, back.getNodes().length);
        assertEquals(1, back.getNodes()[0].getMemberships().length);
        assertEquals(1, back.getMemberships()[0].getParents().length);
        assertEquals(13.5, back.getNodes()[1].getLon(), 1e-9);
        assertTrue(back.isRouteMember());
    }

    @Test
    public void polygonContainsHonoursHolesAndSortsSmallerFirst() {
        // outer ring clockwise, hole counter-clockwise, an island inside the hole
        LatLons outer = ring(0, 0, 10, 0, 10, 10, 0, 10, 0, 0);
        LatLons hole = ring(4, 4, 4, 6, 6, 6, 6, 4);
        LatLons island = ring(4.5, 4.5, 4.5, 5.5, 5.5, 5.5, 5.5, 4.5);
        OsmPolygon big = new OsmPolygon();
        big.setId(1);
        big.setPolygons(new LatLons[][]{{outer, hole}});
        assertTrue(big.contains(2, 2));
        assertFalse(big.contains(5, 5));
        assertFalse(big.contains(20, 5));
        assertEquals(5, LatLon.latOf(big.getCentroid()), 1e-6);
        assertEquals(5, LatLon.lonOf(big.getCentroid()), 1e-6);

        OsmPolygon withIsland = new OsmPolygon();
        withIsland.setId(2);
        withIsland.setPolygons(new LatLons[][]{{outer, hole.copy().reverse()}, {island}});
        assertTrue(withIsland.contains(5, 5));
        assertFalse(withIsland.contains(4.2, 4.2));

        OsmPolygon small = new OsmPolygon();
        small.setId(3);
        small.setPolygons(new LatLons[][]{{ring(0, 0, 0, 2, 2, 2, 2, 0)}});
        assertEquals(96.0 / 4, big.getAreaSize() / small.getAreaSize(), 1e-6);
        assertEquals(97.0 / 4, withIsland.getAreaSize() / small.getAreaSize(), 1e-6);

        OsmPolygon[] sorted = {withIsland, big, small};
        Arrays.sort(sorted);
        assertArrayEquals(new OsmPolygon[]{small, big, withIsland}, sorted);
    }

    @Test
    public void boundingKeepsCornersAndBoundingsParsePolygonsAndBoxes() {
        Bounding box = new Bounding(0, 0, 1, 1);
        assertTrue(box.contains(new LatLon(1, 1)));
        assertFalse(box.contains(new LatLon(1.1, 0.5)));
        assertFalse(new Bounding(90, 180, -90, -180).contains(new LatLon(0, 0)));

        Boundings triangle = new Boundings("0 0, 0 10, 10 0", false);
        assertTrue(triangle.contains(2, 2));
        assertFalse(triangle.contains(8, 8));
        Boundings lonFirstBox = new Boundings("20,5 10,0", true);
        assertTrue(lonFirstBox.contains(2, 15));
        assertFalse(lonFirstBox.contains(15, 2));
        for (String bad : new String[]{"1,2,3", "1,2", "a,b,c,d"}) {
            try {
                new Boundings(bad, false);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
                // NumberFormatException included
            }
        }
    }

    @Test
    public void clazzFlagPredicateMatchesClazzesAndAnyFlagBit() {
        OsmNode n = new OsmNode(0, 0);
        n.setClazz((byte) 2);
        n.setFlags(4);
        assertTrue(new ClazzFlagPredicate(null, null).matches(n));
        assertTrue(new ClazzFlagPredicate("", " ").matches(n));
        assertTrue(new ClazzFlagPredicate(null, "1, 2").matches(n));
        assertFalse(new ClazzFlagPredicate(null, "1,3").matches(n));
        assertTrue(new ClazzFlagPredicate("1,4", null).matches(n));
        assertFalse(new ClazzFlagPredicate("1,2", null).matches(n));
        assertFalse(new ClazzFlagPredicate("4", "3").matches(n));
        n.setClazz((byte) -56);
        assertTrue(new ClazzFlagPredicate("4", "200").matches(n));
        assertTrue(new ClazzFlagPredicate(null, "-56").matches(n));
    }
}
