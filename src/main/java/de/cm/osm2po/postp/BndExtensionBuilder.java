/*
 * Produces boundary and polygon geometries for the extension from the joined way files. run first
 * lists each tile's way file that exists, plus the shared way file, and then defers to the base
 * class run. getSource scans every listed file once and groups member ways by relation id into
 * Bound entries. It then yields polygons lazily, removing each entry from the map as it is
 * converted. Conversion joins member ways into closed rings, makes each outer ring its own polygon
 * part, and attaches each inner ring to the smallest outer ring that contains it.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the {@link BndExtension}: one {@link OsmPolygon} per boundary (clazz 0xC_) or polygon
 * (clazz 0xD_) relation, assembled from its member ways in the joined way files. Member ways are
 * joined end to end into closed rings; rings of inner members become the holes of the outer ring
 * that holds them. Relations without a closed outer ring are skipped.
 */
public class BndExtensionBuilder extends GeoExtensionBuilderBase<OsmPolygon> {

    /**
     * collectBounds reads this list, so run fills it before calling super.run.
     */
    private List<File> wayFiles;

    /** A relation with the node ids and coords of its outer and inner member ways. */
    private static class Bound {
        /**
         * clazz, flags and name come from the first membership seen for the relation; later ones
         * do not change them.
         */
        byte clazz;
        int flags;
        VarString name;
        /**
         * Each entry is {node ids, packed coords} of one member way. Ways whose role is not inner
         * go to outers, so members with no role or any other role count as outer.
         */
        List<long[][]> outers = new ArrayList<long[][]>();
        List<long[][]> inners = new ArrayList<long[][]>();
    }

    @Override
    public void run(Config config, int index) throws Exception {
        File workDir = config.getWorkDir();
        wayFiles = new ArrayList<File>();
        // Tiles without a way file are skipped, while the shared file is always added.
        for (Tile tile : new TileManager(config).readFromFile().getTiles()) {
            File file = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
            if (file.isFile())
                wayFiles.add(file);
        }
        wayFiles.add(new File(workDir, Joiner.WAY_FILENAME_SHARED));
        super.run(config, index);
    }

    @Override
    protected Iterable<OsmPolygon> getSource() {
        final Map<Long, Bound> bounds = collectBounds();
        log.info(Utils.DF(bounds.size()) + " boundary and polygon relations found");
        // The map is built eagerly, but polygons are built one at a time. Each iterator removes
        // the entries it converts, so a second iterator over the same map sees only the entries
        // not yet consumed.
        return () -> new Iterator<OsmPolygon>() {
            private final Iterator<Map.Entry<Long, Bound>> it = bounds.entrySet().iterator();
            // The first polygon is computed when the iterator is created, so hasNext only checks
            // for a pending one.
            private OsmPolygon next = advance();

            private OsmPolygon advance() {
                while (it.hasNext()) {
                    Map.Entry<Long, Bound> entry = it.next();
                    OsmPolygon polygon = toPolygon(entry.getKey(), entry.getValue());
                    // Each entry is dropped once handled, whether or not it yielded a polygon,
                    // which lets its coordinate arrays be garbage-collected.
                    it.remove();
                    if (polygon != null)
                        return polygon;
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public OsmPolygon next() {
                OsmPolygon polygon = next;
                next = advance();
                return polygon;
            }
        };
    }

    private Map<Long, Bound> collectBounds() {
        // A TreeMap makes relations come out in ascending id order.
        Map<Long, Bound> bounds = new TreeMap<Long, Bound>();
        Way way = new Way();
        for (File file : wayFiles) {
            InStream inStream = new InStreamDisk(file);
            // Each file starts with one type byte that must match Way; anything else stops the
            // build with an exception.
            byte varType = inStream.readByte();
            if (VarTypeDesk.typeIdOf(Way.class) != varType)
                throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
            while (!inStream.isEof()) {
                // One Way instance is reused and readFromStream clears it before each record. This
                // works because idsAndCoords copies ids and coords out, so the stored members keep
                // no reference to the reused way.
                way.readFromStream(inStream);
                Membership[] memberships = way.getMemberships();
                if (null == memberships)
                    continue;
                // member is built lazily, at most once per way, and the same arrays are shared by
                // all of that way's qualifying memberships.
                long[][] member = null;
                for (Membership membership : memberships) {
                    // Only the high nibble of clazz is checked: 0xC4 or 0xD1 passes, while 0xB4 is
                    // skipped.
                    int nibble = membership.getClazz() & 0xF0;
                    if (nibble != 0xC0 && nibble != 0xD0)
                        continue;
                    if (null == member)
                        member = idsAndCoords(way.getNodes());
                    Bound bound = bounds.get(membership.getId());
                    if (null == bound) {
                        bound = new Bound();
                        bound.clazz = membership.getClazz();
                        bound.flags = membership.getFlags();
                        bound.name = membership.getName();
                        bounds.put(membership.getId(), bound);
                    }
                    if (OsmRelation.ROLE_INNER == membership.getRole())
                        bound.inners.add(member);
                    else
                        bound.outers.add(member);
                }
            }
            inStream.close();
        }
        return bounds;
    }

    private static long[][] idsAndCoords(Node[] nodes) {
        // Row 0 holds node ids, used to match way ends; row 1 holds packed coords, used for the
        // geometry.
        long[][] member = new long[2][nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            member[0][i] = nodes[i].getId();
            member[1][i] = nodes[i].getCoord();
        }
        return member;
    }

    private OsmPolygon toPolygon(long id, Bound bound) {
        // Without at least one closed outer ring the relation yields no polygon, and its inner
        // rings are never assembled.
        List<LatLons> outers = assembleRings(bound.outers);
        if (outers.isEmpty()) {
            log.warn("Relation " + id + " (" + bound.name + ") has no closed outer ring");
            return null;
        }
        List<List<LatLons>> polygons = new ArrayList<List<LatLons>>();
        // Shells are single-ring polygons used only to test containment and compare area when
        // placing inner rings.
        List<OsmPolygon> shells = new ArrayList<OsmPolygon>();
        for (LatLons outer : outers) {
            List<LatLons> rings = new ArrayList<LatLons>();
            rings.add(outer);
            polygons.add(rings);
            OsmPolygon shell = new OsmPolygon();
            shell.setPolygons(new LatLons[][] {{outer}});
            shells.add(shell);
        }
        for (LatLons inner : assembleRings(bound.inners)) {
            int best = -1;
            // The smallest containing shell wins, so an inner ring inside nested outers goes to
            // the innermost one. An inner ring that no shell contains is dropped.
            for (int i = 0; i < shells.size(); i++) {
                if (isInside(inner, shells.get(i))
                        && (best < 0 || shells.get(i).getAreaSize() < shells.get(best).getAreaSize()))
                    best = i;
            }
            if (best >= 0)
                polygons.get(best).add(inner);
        }
        // Each polygon part holds its outer ring first, then its holes.
        LatLons[][] plgs = new LatLons[polygons.size()][];
        for (int i = 0; i < plgs.length; i++)
            plgs[i] = polygons.get(i).toArray(new LatLons[0]);
        OsmPolygon polygon = new OsmPolygon();
        polygon.setId(id);
        polygon.setClazz(bound.clazz);
        polygon.setFlags(bound.flags);
        polygon.setName(bound.name);
        polygon.setPolygons(plgs);
        return polygon;
    }

    /**
     * @return whether the first point of the ring that does not lie on the shell's border lies
     * inside the shell
     */
    private static boolean isInside(LatLons ring, OsmPolygon shell) {
        // Only the shell's outer ring is compared.
        LatLons border = shell.getPolygons()[0][0];
        // Points equal to any border coordinate are skipped, and the first other point alone
        // decides. A ring made only of border points counts as outside.
        for (int i = 0; i < ring.getSize(); i++) {
            long coord = ring.getCoord(i);
            boolean onBorder = false;
            for (int j = 0; j < border.getSize() && !onBorder; j++)
                onBorder = border.getCoord(j) == coord;
            if (!onBorder)
                return shell.contains(LatLon.latOf(coord), LatLon.lonOf(coord));
        }
        return false;
    }

    /**
     * Joins ways end to end, each in its own direction or reversed, into closed rings. Chains that
     * do not close are dropped.
     *
     * @param ways each {node ids, packed coords}
     * @return the closed rings, first point repeated at the end
     */
    static List<LatLons> assembleRings(List<long[][]> ways) {
        List<LatLons> rings = new ArrayList<LatLons>();
        boolean[] used = new boolean[ways.size()];
        for (int start = 0; start < ways.size(); start++) {
            // A way with fewer than two nodes cannot link to another and is ignored as a start.
            if (used[start] || ways.get(start)[0].length < 2)
                continue;
            used[start] = true;
            long[] ids = ways.get(start)[0];
            long firstId = ids[0];
            long lastId = ids[ids.length - 1];
            LatLons ring = new LatLons();
            for (long coord : ways.get(start)[1])
                ring.appendCoord(coord);
            boolean extended = true;
            // A way that already closes on itself skips this loop. Otherwise the scan restarts
            // from k = 0 after each appended way and ends when the chain closes or a full pass
            // finds no way with an end at lastId.
            while (firstId != lastId && extended) {
                extended = false;
                for (int k = 0; k < ways.size() && !extended; k++) {
                    long[] kIds = ways.get(k)[0];
                    if (used[k] || kIds.length < 2)
                        continue;
                    long[] kCoords = ways.get(k)[1];
                    int n = kIds.length;
                    // A way starting at lastId is appended forward, skipping its first coord
                    // because it equals the ring's last; a way ending there is appended reversed.
                    // Example: ring A-B with way C-B appends C, and lastId becomes C.
                    if (kIds[0] == lastId) {
                        for (int i = 1; i < n; i++)
                            ring.appendCoord(kCoords[i]);
                        lastId = kIds[n - 1];
                        extended = true;
                    } else if (kIds[n - 1] == lastId) {
                        for (int i = n - 2; i >= 0; i--)
                            ring.appendCoord(kCoords[i]);
                        lastId = kIds[0];
                        extended = true;
                    }
                    // used[k] becomes true only if way k was appended; otherwise it stays false.
                    used[k] = extended;
                }
            }
            // A closed ring needs at least 4 points with the first repeated, that is a triangle.
            // An unclosed chain is dropped, but its ways stay marked used and are not tried again
            // from another start.
            if (firstId == lastId && ring.getSize() >= 4)
                rings.add(ring);
        }
        return rings;
    }

    /**
     * @return every zone that the bounding box of the outer rings touches
     */
    @Override
    protected int[] zoneIdsOf(OsmPolygon polygon, byte zoneSize) {
        // The extremes start inverted so the first point sets all four. Only each part's outer
        // ring is scanned; holes do not widen the box.
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (LatLons[] rings : polygon.getPolygons()) {
            LatLons outer = rings[0];
            for (int i = 0; i < outer.getSize(); i++) {
                double lat = LatLon.latOf(outer.getCoord(i));
                double lon = LatLon.lonOf(outer.getCoord(i));
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
            }
        }
        return ZoneUtils.createZoneIds(minLat, minLon, maxLat, maxLon, zoneSize);
    }

    @Override
    protected Class<? extends Var<?>> forExtensionClass() {
        // Ties this builder's output to BndExtension in the base class.
        return BndExtension.class;
    }
}
