/*
 * Exercises the geometry model: OsmPolygon containment with holes and islands, its centroid, its
 * area and its ordering by area; Bounding and Boundings containment and string parsing; and
 * ClazzFlagPredicate matching on a node's clazz and flag bits.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ModelTest {

    /**
     * Reads the values in pairs, each pair appended as lat, lon.
     */
    private static LatLons ring(double... latLons) {
        LatLons ring = new LatLons();
        for (int i = 0; i < latLons.length; i += 2)
            ring.append(latLons[i], latLons[i + 1]);
        return ring;
    }

    @Test
    public void polygonContainsHonoursHolesAndSortsSmallerFirst() {
        // outer ring clockwise, hole counter-clockwise, an island inside the hole
        LatLons outer = ring(0, 0, 10, 0, 10, 10, 0, 10, 0, 0);
        LatLons hole = ring(4, 4, 4, 6, 6, 6, 6, 4);
        LatLons island = ring(4.5, 4.5, 4.5, 5.5, 5.5, 5.5, 5.5, 4.5);
        OsmPolygon big = new OsmPolygon();
        big.setId(1);
        // Each inner array is one part whose first ring is the outer boundary and whose further
        // rings are cut out; a second inner array adds another part.
        big.setPolygons(new LatLons[][]{{outer, hole}});
        assertTrue(big.contains(2, 2));
        // 5,5 lies inside the hole, 20,5 beyond the outer ring; only 2,2 is inside the shape.
        assertFalse(big.contains(5, 5));
        assertFalse(big.contains(20, 5));
        // The 0..10 square and the hole are both centred on 5,5, so the centroid stays there.
        assertEquals(5, LatLon.latOf(big.getCentroid()), 1e-6);
        assertEquals(5, LatLon.lonOf(big.getCentroid()), 1e-6);

        OsmPolygon withIsland = new OsmPolygon();
        withIsland.setId(2);
        // The hole is reversed here and still cuts out, so ring orientation does not decide
        // containment; the copy leaves big's own hole ring untouched, and the island is a second
        // part inside the hole.
        withIsland.setPolygons(new LatLons[][]{{outer, hole.copy().reverse()}, {island}});
        assertTrue(withIsland.contains(5, 5));
        // 4.2,4.2 is inside the hole (4..6) but outside the island (4.5..5.5).
        assertFalse(withIsland.contains(4.2, 4.2));

        OsmPolygon small = new OsmPolygon();
        small.setId(3);
        small.setPolygons(new LatLons[][]{{ring(0, 0, 0, 2, 2, 2, 2, 0)}});
        // Outer square 100 minus the hole 4 gives 96, the small square 4, ratio 24; the island
        // adds 1, giving 97. Comparing ratios keeps the check independent of the unit getAreaSize
        // uses.
        assertEquals(96.0 / 4, big.getAreaSize() / small.getAreaSize(), 1e-6);
        assertEquals(97.0 / 4, withIsland.getAreaSize() / small.getAreaSize(), 1e-6);

        OsmPolygon[] sorted = {withIsland, big, small};
        // Sorting orders by area ascending: small 4, big 96, withIsland 97.
        Arrays.sort(sorted);
        assertArrayEquals(new OsmPolygon[]{small, big, withIsland}, sorted);
    }

    @Test
    public void boundingKeepsCornersAndBoundingsParsePolygonsAndBoxes() {
        // Edges are inclusive: the corner 1,1 is inside, 1.1,0.5 is beyond the northern edge.
        Bounding box = new Bounding(0, 0, 1, 1);
        assertTrue(box.contains(new LatLon(1, 1)));
        assertFalse(box.contains(new LatLon(1.1, 0.5)));
        // Corners given high first are not swapped, so this box contains nothing, not even 0,0.
        assertFalse(new Bounding(90, 180, -90, -180).contains(new LatLon(0, 0)));

        // Three or more space-separated "lat lon" pairs, joined by commas, form a polygon; 2,2
        // lies inside the triangle, 8,8 beyond its hypotenuse since 8 + 8 > 10.
        Boundings triangle = new Boundings("0 0, 0 10, 10 0", false);
        assertTrue(triangle.contains(2, 2));
        assertFalse(triangle.contains(8, 8));
        // With true, each pair is read lon first, giving lat 0..5 and lon 10..20 even though the
        // higher corner comes first; 2,15 is inside, 15,2 is not.
        Boundings lonFirstBox = new Boundings("20,5 10,0", true);
        assertTrue(lonFirstBox.contains(2, 15));
        assertFalse(lonFirstBox.contains(15, 2));
        // Two or three numbers and non-numeric values must all be rejected; the AssertionError is
        // reached only if a string was accepted.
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
        // The node has clazz 2 and flags 4, a single bit.
        OsmNode n = new OsmNode(0, 0);
        n.setClazz((byte) 2);
        n.setFlags(4);
        // Null or blank lists set no condition, so everything matches.
        assertTrue(new ClazzFlagPredicate(null, null).matches(n));
        assertTrue(new ClazzFlagPredicate("", " ").matches(n));
        // The second argument lists clazzes: "1, 2" contains 2, with spaces allowed, while "1,3"
        // does not.
        assertTrue(new ClazzFlagPredicate(null, "1, 2").matches(n));
        assertFalse(new ClazzFlagPredicate(null, "1,3").matches(n));
        // The first argument lists flag masks, and any shared bit matches: 4 & 4 is non-zero,
        // whereas 1 & 4 and 2 & 4 are zero. Both conditions must hold, so "4" with clazz "3"
        // fails.
        assertTrue(new ClazzFlagPredicate("1,4", null).matches(n));
        assertFalse(new ClazzFlagPredicate("1,2", null).matches(n));
        assertFalse(new ClazzFlagPredicate("4", "3").matches(n));
        n.setClazz((byte) -56);
        // Clazz is a byte: (byte) 200 is 200 - 256 = -56, so both "200" and "-56" match it.
        assertTrue(new ClazzFlagPredicate("4", "200").matches(n));
        assertTrue(new ClazzFlagPredicate(null, "-56").matches(n));
    }
}
