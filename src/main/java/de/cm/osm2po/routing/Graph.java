/*
 * Loads a routing graph's sections from disk, in file order, into parallel arrays indexed by
 * vertex id or edge idx. It then derives indexes from them: the first outgoing edge per vertex, a
 * sorted id-to-idx table, an optional incoming-edge index with mirrored no-turn bits, and optional
 * grids for nearest-vertex and nearby-edge searches. Names and geometries come either from memory
 * or from the file, through one shared RandomAccessDisk that every reader locks. Record bounding
 * boxes are built once on demand and feed both the edge grid and findCloseEdges. buildEdgeEntries
 * must run before buildReverseIndex, which walks outgoing edges through it.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.GraphExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The static routing graph loaded from a graph file (layout: GraphHeader and GraphBuilder).
 * Vertex 0 and edge 0 are null slots, the last edge slot is a sentinel, edges are sorted by
 * source. The {@code supports} bits choose what is loaded: 1 coordinates, 2 edge flags, 4 names
 * and geometries in memory (else read from the file on each look-up), 8 reverse index,
 * 0x10 edge raster, 0x20 vertex raster, 0x80 extensions. Barriers (0x40) are not in the file.
 * Read-only after loading and safe to share between threads.
 */
public class Graph extends AbstractGraph {

    /**
     * Opened again for each extension and for reading records from the file.
     */
    private final File graphFile;
    /**
     * Never null, because a null argument is replaced by Log.empty().
     */
    private final Log log;
    /**
     * Holds what was actually loaded, not what was asked for. Bit 0x40 and unknown bits are
     * dropped, and the raster bits are kept only when their raster was built.
     */
    private final int supports;

    /**
     * Bounds from the header. They anchor both rasters, whose border cells also take points lying
     * outside them.
     */
    private final float minLat, minLon, maxLat, maxLon;

    /**
     * Indexed by vertex id, with slot 0 unused; null without support bit 1.
     */
    private float[] lats, lons;
    private final int[] edgeEntries;
    /**
     * Parallel arrays of length nE indexed by edge idx. Idx 0 is the null edge and idx nE - 1 is
     * the sentinel, whose source is 0.
     */
    private final int[] edgeSourceIds, edgeTargetIds, edgeIds;
    private final float[] edgeCostsKm, edgeCostsH;
    private int[] edgeFlags;
    /**
     * Record index of each edge into recNames, recGeometries, recOffsets and recBounds.
     */
    private final int[] edgeRecIdxs;
    /**
     * For each edge a, bit i refers to the i-th outgoing edge of a's target vertex, counted from
     * edgeEntries; buildReverseIndex reads it that way.
     */
    private final byte[] edgeNoTurnBits;

    /**
     * Built only with support bit 8. edgeIdxsR lists incoming edges grouped by target vertex, and
     * edgeEntriesR gives the first slot of each vertex.
     */
    private int[] edgeEntriesR, edgeIdxsR;
    private byte[] edgeNoTurnBitsR;

    /** Edge ids without sign bit, sorted, and the edge idx of each. */
    private int[] sortedIds, sortedIdIdxs;

    /**
     * Filled only with support bit 4; without it recOffsets and recAccess are used instead.
     */
    private VarString[] recNames;
    private LatLons[] recGeometries;
    /**
     * File position of each record, which holds a VarString name followed by a LatLons geometry.
     */
    private long[] recOffsets;
    /**
     * One handle shared by all threads. Every seek and read pair runs while holding its monitor,
     * so positions from different threads don't interleave.
     */
    private RandomAccessDisk recAccess;
    /** Per record: minLat, minLon, maxLat, maxLon of its geometry, made on first use. */
    private float[] recBounds;

    /**
     * Null unless coordinates were loaded, the graph has at least one real vertex and the matching
     * support bit was set.
     */
    private Raster vertexRaster, edgeRaster;

    /**
     * Parallel to extensionIds: the id at index i belongs to the extension at index i.
     */
    private final List<GraphExtension<?>> extensions = new ArrayList<>();
    private final List<Byte> extensionIds = new ArrayList<>();

    /**
     * @param graphFile a file written by GraphBuilder
     * @param log       may be null
     * @param supports  the bits of the data to load, see the class comment
     * @param reserved  no caller sets it; ignored
     * @param props     handed on to the extensions, may be null
     */
    public Graph(File graphFile, Log log, int supports, boolean reserved, Properties props) {
        this.graphFile = graphFile;
        this.log = null == log ? Log.empty() : log;
        GraphHeader header = new GraphHeader(graphFile);
        final int nV = header.getNumberOfVertices();
        final int nE = header.getNumberOfEdges();
        final int nR = header.getNumberOfRecords();
        minLat = header.getMinLat();
        minLon = header.getMinLon();
        maxLat = header.getMaxLat();
        maxLon = header.getMaxLon();
        // Subtracts the null vertex, and the null edge plus the sentinel, so the log shows the
        // real counts.
        this.log.info("Loading graph " + graphFile.getName() + " with " + (nV - 1) + " vertices and "
                + (nE - 2) + " edges");

        // Sections follow one another in the file, so a skipped section must be skipped by its
        // exact size, or every later read shifts.
        InStream in = new InStreamDisk(graphFile);
        try {
            in.skip(GraphHeader.HEADER_SIZE);
            if ((supports & 1) != 0) {
                lats = readFloats(in, nV);
                lons = readFloats(in, nV);
            } else {
                // Two 4-byte floats per vertex.
                in.skip(8L * nV);
            }
            edgeSourceIds = readInts(in, nE);
            edgeTargetIds = readInts(in, nE);
            edgeIds = readInts(in, nE);
            edgeCostsKm = readFloats(in, nE);
            edgeCostsH = readFloats(in, nE);
            if ((supports & 2) != 0) {
                edgeFlags = readInts(in, nE);
            } else {
                // One 4-byte int per edge.
                in.skip(4L * nE);
            }
            edgeRecIdxs = readInts(in, nE);
            edgeNoTurnBits = new byte[nE];
            for (int i = 0; i < nE; i++) {
                edgeNoTurnBits[i] = in.readByte();
            }
            if ((supports & 4) != 0) {
                recNames = new VarString[nR];
                recGeometries = new LatLons[nR];
                for (int k = 0; k < nR; k++) {
                    recNames[k] = new VarString().readFromStream(in);
                    recGeometries[k] = new LatLons().readFromStream(in);
                }
            } else {
                // Jumps over the inline records to the offset index, which holds one long per
                // record.
                in.skip(header.getIndexPos() - in.getReadIndex());
                recOffsets = new long[nR];
                for (int k = 0; k < nR; k++) {
                    recOffsets[k] = in.readLong();
                }
                // Stays open for later look-ups until close().
                recAccess = new RandomAccessDisk(graphFile, true);
            }
        } finally {
            in.close();
        }

        // Checks the sorting and the sentinel first. The reverse index below walks outgoing edges
        // through edgeEntries, so it must come after.
        edgeEntries = buildEdgeEntries(nV, nE);
        buildIdIndex(nE);
        if ((supports & 8) != 0) {
            buildReverseIndex(nV, nE);
        }
        // An nV of 1 means only the null vertex exists, and both rasters need coordinates.
        if ((supports & 1) != 0 && nV > 1) {
            if ((supports & 0x20) != 0) {
                vertexRaster = buildVertexRaster(nV);
            }
            if ((supports & 0x10) != 0) {
                // Needs the record bounds, so without support bit 4 this reads every record from
                // the file once.
                edgeRaster = buildEdgeRaster(nE);
            }
        }
        if ((supports & 0x80) != 0) {
            loadExtensions(header, props);
        }

        int loaded = supports & (0x01 | 0x02 | 0x04 | 0x08 | 0x80);
        if (vertexRaster != null) loaded |= 0x20;
        if (edgeRaster != null) loaded |= 0x10;
        this.supports = loaded;
    }

    private static int[] readInts(InStream in, int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Floats are stored as their int bit patterns.
     */
    private static float[] readFloats(InStream in, int n) {
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = Float.intBitsToFloat(in.readInt());
        }
        return values;
    }

    /** First outgoing edge per vertex; a vertex without edges points to the sentinel. */
    private int[] buildEdgeEntries(int nV, int nE) {
        // The last edge must have source 0, so that scans of the form edgeSourceIds[e] == v stop
        // there.
        if (nE < 2 || edgeSourceIds[nE - 1] != 0) {
            throw new IllegalStateException("Corrupt graph: no sentinel edge");
        }
        int[] entries = new int[nV];
        // Vertices that no edge below names keep the sentinel idx, so a scan for them stops at
        // once.
        Arrays.fill(entries, nE - 1);
        entries[0] = 0;
        // Walking downward lets the lowest idx of each source win. Sources [0,1,1,3,0] with nV 4
        // give entries [0,1,4,3], because vertex 2 has no edges.
        for (int e = nE - 2; e >= 1; e--) {
            int v = edgeSourceIds[e];
            // Sources must not decrease. Edge nE - 2 is not compared, because its successor is the
            // sentinel with source 0.
            if (v < 1 || v >= nV || (e < nE - 2 && v > edgeSourceIds[e + 1])) {
                throw new IllegalStateException("Corrupt graph: edges not sorted by source at " + e);
            }
            entries[v] = e;
        }
        return entries;
    }

    private void buildIdIndex(int nE) {
        // Covers only edges 1 to nE - 2, leaving out the null edge and the sentinel.
        int n = Math.max(0, nE - 2);
        long[] pairs = new long[n];
        for (int e = 1; e <= n; e++) {
            // Packs the id without its sign bit into the high half and the idx into the low half,
            // so one sort orders by id. Id 7 at idx 3 becomes (7 << 32) | 3. With the sign bit
            // cleared the packed value is never negative.
            pairs[e - 1] = ((long) (edgeIds[e] & 0x7FFFFFFF) << 32) | e;
        }
        Arrays.sort(pairs);
        sortedIds = new int[n];
        sortedIdIdxs = new int[n];
        for (int i = 0; i < n; i++) {
            sortedIds[i] = (int) (pairs[i] >>> 32);
            sortedIdIdxs[i] = (int) pairs[i];
        }
    }

    /**
     * Incoming edges per vertex in edge idx order, closed by an entry of the null edge, and the
     * no-turn bits mirrored onto them.
     */
    private void buildReverseIndex(int nV, int nE) {
        int nReal = Math.max(0, nE - 2);
        // Counting sort by target. After the prefix sums, counts[v] is the first slot of v's
        // incoming edges and counts[v + 1] the slot after the last. Targets [2, 1, 2] for edges 1
        // to 3 give counts [0, 0, 1, 3] and edgeIdxsR [2, 1, 3, 0].
        int[] counts = new int[nV + 1];
        for (int e = 1; e <= nReal; e++) {
            counts[edgeTargetIds[e] + 1]++;
        }
        for (int v = 1; v <= nV; v++) {
            counts[v] += counts[v - 1];
        }
        edgeEntriesR = new int[nV];
        edgeIdxsR = new int[nReal + 1];
        // Position of each edge within its target's incoming list, needed to mirror the no-turn
        // bits.
        int[] posInR = new int[nE];
        int[] fill = Arrays.copyOf(counts, nV);
        // Ascending e keeps each vertex's incoming edges in edge idx order.
        for (int e = 1; e <= nReal; e++) {
            int v = edgeTargetIds[e];
            posInR[e] = fill[v] - counts[v];
            edgeIdxsR[fill[v]++] = e;
        }
        for (int v = 0; v < nV; v++) {
            // A vertex without incoming edges, and vertex 0, points at slot nReal, which holds the
            // trailing 0.
            edgeEntriesR[v] = counts[v] == counts[v + 1] || 0 == v ? nReal : counts[v];
        }

        edgeNoTurnBitsR = new byte[nE];
        for (int a = 1; a <= nReal; a++) {
            // For each incoming edge a with bits set, bit i of a becomes bit j of the i-th
            // outgoing edge, where j is a's position among v's incoming edges.
            int bits = edgeNoTurnBits[a] & 0xFF;
            if (0 == bits) continue;
            int v = edgeTargetIds[a];
            int j = posInR[a];
            int nIncoming = counts[v + 1] - counts[v];
            // the routers read the byte sign-extended: bit 7 would also block positions 8 and up
            if (j > 7 || (7 == j && nIncoming > 8)) continue;
            // At most eight outgoing edges fit in one byte. The loop also ends when the source
            // changes, at the latest at the sentinel.
            for (int i = 0, e = edgeEntries[v]; i < 8 && edgeSourceIds[e] == v; i++, e++) {
                if ((bits & (1 << i)) != 0) {
                    edgeNoTurnBitsR[e] |= (byte) (1 << j);
                }
            }
        }
    }

    private Raster buildVertexRaster(int nV) {
        // Each vertex is counted and then added as a zero-size box, with allocate in between
        // turning the counts into cell slices.
        Raster raster = new Raster(minLat, minLon, maxLat, maxLon, nV);
        for (int v = 1; v < nV; v++) {
            raster.count(lats[v], lons[v], lats[v], lons[v]);
        }
        raster.allocate();
        for (int v = 1; v < nV; v++) {
            raster.add(lats[v], lons[v], lats[v], lons[v], v);
        }
        return raster;
    }

    private Raster buildEdgeRaster(int nE) {
        float[] bounds = getRecordBounds();
        Raster raster = new Raster(minLat, minLon, maxLat, maxLon, nE);
        for (int pass = 0; pass < 2; pass++) {
            // Skips the null edge and the sentinel.
            for (int e = 1; e < nE - 1; e++) {
                // Each edge goes into every cell its record's bounding box touches, so a long edge
                // can appear in many cells.
                int b = edgeRecIdxs[e] * 4;
                if (0 == pass) {
                    raster.count(bounds[b], bounds[b + 1], bounds[b + 2], bounds[b + 3]);
                } else {
                    raster.add(bounds[b], bounds[b + 1], bounds[b + 2], bounds[b + 3], e);
                }
            }
            if (0 == pass) raster.allocate();
        }
        return raster;
    }

    private void loadExtensions(GraphHeader header, Properties props) {
        // Runs before any type code is looked up.
        Config.registerTypes();
        for (int i = 0; i < header.getNumberOfExtensions(); i++) {
            byte varType = header.getExtensionType(i);
            byte id = header.getExtensionId(i);
            long offset = header.getExtensionOffset(i);
            Var<?> var;
            // An unknown type skips only that extension, and loading goes on with the next one.
            try {
                var = VarTypeDesk.newInstanceOf(varType);
            } catch (RuntimeException e) {
                log.warn("Skipping extension of unknown type " + varType + "#" + id);
                continue;
            }
            if (!(var instanceof GraphExtension)) {
                log.warn("Skipping " + var.getClass().getSimpleName() + "#" + id + ": no GraphExtension");
                continue;
            }
            GraphExtension<?> ext = (GraphExtension<?>) var;
            // connect comes before the data is read. The data is read from a fresh handle placed
            // at the extension's offset, which is closed afterwards.
            ext.connect(graphFile, offset, log, props);
            RandomAccessDisk in = new RandomAccessDisk(graphFile, true);
            try {
                in.setReadIndex(offset);
                ext.readFromStream(in);
            } finally {
                in.close();
            }
            extensions.add(ext);
            extensionIds.add(id);
            log.info("Extension " + ext.getClass().getSimpleName() + "#" + id + " loaded");
        }
    }

    public static boolean isGraphFile(File file) {
        return GraphHeader.isGraphFile(file);
    }

    /** The edge against a one-way: sign bit set, bit 0 clear. */
    public static boolean isWrongWay(int edgeId) {
        // 0x80000004 masks to 0x80000000 and is wrong-way; 0x80000005 masks to 0x80000001 and is
        // not.
        return (edgeId & 0x80000001) == Integer.MIN_VALUE;
    }

    public static boolean isReverse(int edgeId) {
        return (edgeId & 1) == 0;
    }

    public static int toSegmentId(int edgeId) {
        // Drops the sign bit, then the direction bit, so 0x80000006 and 7 both give segment 3.
        return (edgeId & 0x7FFFFFFF) >>> 1;
    }

    /** The id without the one-way bit, which the segment id alone cannot tell. */
    public static int toEdgeId(int segmentId, boolean reverse) {
        // Segment 3 gives 7 forward and 6 reverse.
        return (segmentId << 1) | (reverse ? 0 : 1);
    }

    public boolean isSupported(int flag) {
        // Every bit of flag must be set, so isSupported(0x11) needs both 0x10 and 0x01.
        return (supports & flag) == flag;
    }

    /**
     * These getters hand out the internal arrays, so a change made by one caller is seen by every
     * user of this graph.
     */
    public float[] getLats() {
        return lats;
    }

    public float[] getLons() {
        return lons;
    }

    public int[] getEdgeEntries() {
        return edgeEntries;
    }

    public int[] getEdgeSourceIds() {
        return edgeSourceIds;
    }

    public int[] getEdgeTargetIds() {
        return edgeTargetIds;
    }

    public int[] getEdgeIds() {
        return edgeIds;
    }

    public float[] getEdgeCostsKm() {
        return edgeCostsKm;
    }

    public float[] getEdgeCostsH() {
        return edgeCostsH;
    }

    public byte[] getEdgeNoTurnBits() {
        return edgeNoTurnBits;
    }

    /** Null without support bit 8. */
    public byte[] getEdgeNoTurnBitsR() {
        return edgeNoTurnBitsR;
    }

    /** Null without support bit 8. */
    public int[] getEdgeEntriesR() {
        return edgeEntriesR;
    }

    /** Null without support bit 8. */
    public int[] getEdgeIdxsR() {
        return edgeIdxsR;
    }

    /** Null without support bit 2. */
    public int[] getEdgeFlags() {
        return edgeFlags;
    }

    public float getMinLat() {
        return minLat;
    }

    public float getMinLon() {
        return minLon;
    }

    public float getMaxLat() {
        return maxLat;
    }

    public float getMaxLon() {
        return maxLon;
    }

    /** Idxs of all edges leaving the vertex, wrong-way edges included, in stored order. */
    public int[] findOutgoingEdges(int vertexId) {
        // Vertex 0 and ids outside the graph give an empty result.
        if (vertexId < 1 || vertexId >= edgeEntries.length) {
            return new int[0];
        }
        int first = edgeEntries[vertexId];
        int last = first;
        // Stops at the next source or at the sentinel, so a vertex whose entry is the sentinel
        // gets an empty array.
        while (edgeSourceIds[last] == vertexId) {
            last++;
        }
        int[] idxs = new int[last - first];
        for (int i = 0; i < idxs.length; i++) {
            idxs[i] = first + i;
        }
        return idxs;
    }

    /** The other edge of the pair, 0 for none. */
    public int findReverseEdge(int edgeIdx) {
        // Leaves out the null edge and the sentinel.
        if (edgeIdx < 1 || edgeIdx >= edgeIds.length - 1) {
            return 0;
        }
        // Flipping bit 0 switches direction, so id 7 looks up 6.
        return getEdgeIdxForId(edgeIds[edgeIdx] ^ 1);
    }

    /** Edge idx of an edge id, the one-way bit ignored; 0 for none. */
    public int getEdgeIdxForId(int edgeId) {
        // Masks the sign bit as buildIdIndex did, so the wrong-way form of an id finds the same
        // edge.
        int i = Arrays.binarySearch(sortedIds, edgeId & 0x7FFFFFFF);
        return i < 0 ? 0 : sortedIdIdxs[i];
    }

    /** The nearest vertex, 0 when there is none (or no coordinates). */
    public int findClosestVertexId(float lat, float lon) {
        if (null == lats) {
            return 0;
        }
        // Distances scale longitude by the cosine of the query latitude.
        final double cosLat = Math.cos(Math.toRadians(lat));
        int bestId = 0;
        double best = Double.MAX_VALUE;
        if (vertexRaster != null) {
            // Searches rings of cells outward from the query's cell. maxRing is enough to reach
            // the farthest border of the grid.
            for (int ring = 0; ring <= vertexRaster.maxRing(lat, lon); ring++) {
                // best is a squared distance, hence the square root. Once the nearest possible
                // point in a ring is farther than the best found so far, no later ring can do
                // better.
                if (bestId > 0 && vertexRaster.ringDistance(ring, cosLat) > Math.sqrt(best)) {
                    break;
                }
                for (int cell : vertexRaster.ringCells(lat, lon, ring)) {
                    for (int i = vertexRaster.cellStart[cell]; i < vertexRaster.cellStart[cell + 1]; i++) {
                        int v = vertexRaster.items[i];
                        double d = distanceSq(lat, lon, lats[v], lons[v], cosLat);
                        // Cells are visited in ring order, not id order, so a tie is settled in
                        // favour of the lower id.
                        if (d < best || (d == best && v < bestId)) {
                            best = d;
                            bestId = v;
                        }
                    }
                }
            }
            return bestId;
        }
        // Without the raster every vertex is scanned. Ascending ids with strict < also keep the
        // lowest id on a tie.
        for (int v = 1; v < lats.length; v++) {
            double d = distanceSq(lat, lon, lats[v], lons[v], cosLat);
            if (d < best) {
                best = d;
                bestId = v;
            }
        }
        return bestId;
    }

    /**
     * @param radius in metres
     * @return idxs of the edges whose geometry comes within radius of the point, ascending
     */
    public int[] findCloseEdges(float lat, float lon, int radius) {
        final double cosLat = Math.cos(Math.toRadians(lat));
        // Uses 111,320 m per degree of latitude, and widens longitude by 1 / cos(lat), with a
        // floor near the poles. At 100 m and latitude 60 this gives about 0.000898 and 0.001796
        // degrees.
        final double rLat = radius / 111320d;
        final double rLon = rLat / Math.max(cosLat, 1e-6);
        // The first call computes the bounds of all records, even when there is no raster.
        float[] bounds = getRecordBounds();
        int[] candidates;
        if (edgeRaster != null) {
            // Raster results are distinct and ascending, which keeps the output ascending.
            candidates = edgeRaster.collect(lat - rLat, lon - rLon, lat + rLat, lon + rLon);
        } else {
            // Without a raster every real edge, 1 to nE - 2, is a candidate.
            candidates = new int[Math.max(0, edgeIds.length - 2)];
            for (int i = 0; i < candidates.length; i++) {
                candidates[i] = i + 1;
            }
        }
        int[] found = new int[candidates.length];
        int n = 0;
        for (int e : candidates) {
            int b = edgeRecIdxs[e] * 4;
            // A cheap box test on the record bounds, done before the exact distance.
            if (bounds[b] > lat + rLat || bounds[b + 2] < lat - rLat
                    || bounds[b + 1] > lon + rLon || bounds[b + 3] < lon - rLon) {
                continue;
            }
            // distanceToLine returns degrees of latitude, which the same factor turns back into
            // metres.
            if (distanceToLine(lat, lon, lookupRecordGeometry(edgeRecIdxs[e]), cosLat) * 111320d <= radius) {
                found[n++] = e;
            }
        }
        return Arrays.copyOf(found, n);
    }

    /** Vertices with an outgoing edge whose flags' low byte is the clazz; empty without flags. */
    public int[] findVerticesByClazz(byte clazz) {
        if (null == edgeFlags) {
            return new int[0];
        }
        int[] vids = new int[16];
        int n = 0;
        for (int v = 1; v < edgeEntries.length; v++) {
            for (int e = edgeEntries[v]; edgeSourceIds[e] == v; e++) {
                // The cast keeps the low byte of the flags.
                if ((byte) edgeFlags[e] == clazz) {
                    if (n == vids.length) vids = Arrays.copyOf(vids, n * 2);
                    vids[n++] = v;
                    // One match is enough, so each vertex is listed once, in ascending order.
                    break;
                }
            }
        }
        return Arrays.copyOf(vids, n);
    }

    /** The polyline of the edge in its direction, end vertices included; a fresh instance. */
    public LatLons lookupGeometry(int edgeIdx) {
        LatLons geometry = lookupRecordGeometry(edgeRecIdxs[edgeIdx]);
        // The in-memory instance is copied so the caller never receives the stored one. An
        // instance read from the file is already new.
        geometry = null == recGeometries ? geometry : geometry.copy();
        // Edges whose id has bit 0 clear get the record's points in reverse order.
        return isReverse(edgeIds[edgeIdx]) ? geometry.reverse() : geometry;
    }

    /** The street name, VarString.EMPTY when there is none. */
    public VarString lookupEdgeName(int edgeIdx) {
        int k = edgeRecIdxs[edgeIdx];
        VarString name;
        if (recNames != null) {
            name = recNames[k];
        } else {
            // Seek and read must happen under the same lock, or another thread could move the
            // position between them.
            synchronized (recAccess) {
                recAccess.setReadIndex(recOffsets[k]);
                name = new VarString().readFromStream(recAccess);
            }
        }
        // Every empty name comes back as the one shared EMPTY instance.
        return name.isEmpty() ? VarString.EMPTY : name;
    }

    /** In memory the stored instance, else one read from the file. */
    private LatLons lookupRecordGeometry(int k) {
        if (recGeometries != null) {
            return recGeometries[k];
        }
        synchronized (recAccess) {
            recAccess.setReadIndex(recOffsets[k]);
            // Reads past the name, which comes before the geometry in each record.
            new VarString().readFromStream(recAccess);
            return new LatLons().readFromStream(recAccess);
        }
    }

    /**
     * Synchronized on the graph, so the bounds are computed once even when several threads ask for
     * them first.
     */
    private synchronized float[] getRecordBounds() {
        if (null == recBounds) {
            // Counts records from whichever store was loaded.
            int nR = null == recGeometries ? recOffsets.length : recGeometries.length;
            float[] bounds = new float[nR * 4];
            for (int k = 0; k < nR; k++) {
                LatLons geometry = lookupRecordGeometry(k);
                // A record without points keeps min at +MAX and max at -MAX, so no query box
                // overlaps it. The raster puts such an edge into no cell, because its row range
                // runs backwards.
                float la1 = Float.MAX_VALUE, lo1 = Float.MAX_VALUE;
                float la2 = -Float.MAX_VALUE, lo2 = -Float.MAX_VALUE;
                for (int i = 0; i < geometry.getSize(); i++) {
                    long coord = geometry.getCoord(i);
                    float la = (float) LatLon.latOf(coord), lo = (float) LatLon.lonOf(coord);
                    la1 = Math.min(la1, la);
                    lo1 = Math.min(lo1, lo);
                    la2 = Math.max(la2, la);
                    lo2 = Math.max(lo2, lo);
                }
                bounds[k * 4] = la1;
                bounds[k * 4 + 1] = lo1;
                bounds[k * 4 + 2] = la2;
                bounds[k * 4 + 3] = lo2;
            }
            recBounds = bounds;
        }
        return recBounds;
    }

    /** Squared distance in degrees of latitude, longitude scaled by cos(lat). */
    private static double distanceSq(double lat1, double lon1, double lat2, double lon2, double cosLat) {
        double dy = lat2 - lat1;
        double dx = (lon2 - lon1) * cosLat;
        return dx * dx + dy * dy;
    }

    /** Distance from the point to the polyline in degrees of latitude. */
    private static double distanceToLine(double lat, double lon, LatLons line, double cosLat) {
        // A line without points yields sqrt(Double.MAX_VALUE), which is farther than any radius.
        double best = Double.MAX_VALUE;
        int n = line.getSize();
        double y1 = 0, x1 = 0;
        for (int i = 0; i < n; i++) {
            long coord = line.getCoord(i);
            // Coordinates are shifted so that the query point is the origin.
            double y2 = LatLon.latOf(coord) - lat;
            double x2 = (LatLon.lonOf(coord) - lon) * cosLat;
            double d;
            if (0 == i) {
                d = x2 * x2 + y2 * y2;
            } else {
                double dx = x2 - x1, dy = y2 - y1;
                double len = dx * dx + dy * dy;
                // Projects the origin onto the segment, clamping t to [0, 1] so the nearest point
                // stays on it; a zero-length segment uses its start. From (-1, 1) to (1, 1) this
                // gives len 4, t 0.5, nearest point (0, 1) and squared distance 1.
                double t = len > 0 ? Math.max(0, Math.min(1, -(x1 * dx + y1 * dy) / len)) : 0;
                double px = x1 + t * dx, py = y1 + t * dy;
                d = px * px + py * py;
            }
            best = Math.min(best, d);
            x1 = x2;
            y1 = y2;
        }
        return Math.sqrt(best);
    }

    /** The loaded extension of that class and id, or null. */
    @SuppressWarnings("unchecked")
    public <T extends GraphExtension<?>> T getExtension(Class<T> clazz, byte id) {
        for (int i = 0; i < extensions.size(); i++) {
            // The class must match exactly, so subclasses don't count. The Byte id is unboxed for
            // the comparison.
            if (extensions.get(i).getClass() == clazz && extensionIds.get(i) == id) {
                return (T) extensions.get(i);
            }
        }
        return null;
    }

    /** The first loaded extension of that class, any id, or null. */
    @SuppressWarnings("unchecked")
    public <T extends GraphExtension<?>> T getFirstExtension(Class<T> clazz) {
        for (GraphExtension<?> ext : extensions) {
            if (ext.getClass() == clazz) {
                return (T) ext;
            }
        }
        return null;
    }

    /** Disconnects the extensions and closes the file. */
    public synchronized void close() {
        for (GraphExtension<?> ext : extensions) {
            ext.disconnect();
        }
        // After this, getExtension and getFirstExtension return null.
        extensions.clear();
        extensionIds.clear();
        if (recAccess != null) {
            // Closing under the lock waits for any file read already in progress.
            synchronized (recAccess) {
                recAccess.close();
            }
        }
    }

    /** A uniform grid over the bounds whose cells hold item ids (vertex ids or edge idxs). */
    private static final class Raster {
        /**
         * lat0 and lon0 are the grid origin, and cells are square in degrees.
         */
        private final double lat0, lon0, cellSize;
        private final int nRows, nCols;
        /**
         * cellStart[c] up to cellStart[c + 1] is cell c's slice of items. While adding, fill holds
         * the next free slot of each cell.
         */
        private int[] cellStart;
        private int[] items;
        private int[] fill;

        Raster(float minLat, float minLon, float maxLat, float maxLon, int nItems) {
            lat0 = minLat;
            lon0 = minLon;
            double h = Math.max(maxLat - minLat, 1e-6), w = Math.max(maxLon - minLon, 1e-6);
            // Aims at about four items per cell, and Math.max(1, ...) covers fewer than four
            // items. Height 1, width 2 and 800 items give size sqrt(2 / 200) = 0.1, so 11 rows and
            // 21 columns.
            double size = Math.sqrt(h * w / Math.max(1, nItems / 4));
            // Limits the grid to about 4096 cells along its longer side.
            cellSize = Math.max(size, Math.max(h, w) / 4096);
            nRows = (int) (h / cellSize) + 1;
            nCols = (int) (w / cellSize) + 1;
            // One extra slot lets count write at cell + 1, so the prefix sums leave each cell's
            // start at its own index.
            cellStart = new int[nRows * nCols + 1];
        }

        private int row(double lat) {
            // Points outside the bounds are clamped into the border rows and columns.
            return Math.max(0, Math.min(nRows - 1, (int) ((lat - lat0) / cellSize)));
        }

        private int col(double lon) {
            return Math.max(0, Math.min(nCols - 1, (int) ((lon - lon0) / cellSize)));
        }

        void count(double la1, double lo1, double la2, double lo2) {
            for (int r = row(la1); r <= row(la2); r++) {
                for (int c = col(lo1); c <= col(lo2); c++) {
                    cellStart[r * nCols + c + 1]++;
                }
            }
        }

        void allocate() {
            for (int i = 1; i < cellStart.length; i++) {
                cellStart[i] += cellStart[i - 1];
            }
            // The last prefix sum is the total number of cell entries.
            items = new int[cellStart[cellStart.length - 1]];
            fill = Arrays.copyOf(cellStart, cellStart.length);
        }

        /** Called after count and allocate with the same boxes. */
        void add(double la1, double lo1, double la2, double lo2, int item) {
            for (int r = row(la1); r <= row(la2); r++) {
                for (int c = col(lo1); c <= col(lo2); c++) {
                    items[fill[r * nCols + c]++] = item;
                }
            }
        }

        int maxRing(double lat, double lon) {
            int r = row(lat), c = col(lon);
            // The number of rings needed to reach the farthest row or column from the query's
            // cell.
            return Math.max(Math.max(r, nRows - 1 - r), Math.max(c, nCols - 1 - c));
        }

        /** Lower bound of the distance (degrees of latitude) of any point in the ring. */
        double ringDistance(int ring, double cosLat) {
            // The query point may lie anywhere in its cell, so a cell in ring r is at least r - 1
            // cells away. Taking the smaller of the latitude factor and the scaled longitude
            // factor keeps the bound low. Ring 3 with cellSize 0.01 and cosLat 0.6 gives 0.012.
            return (ring - 1) * cellSize * Math.min(1d, cosLat);
        }

        int[] ringCells(double lat, double lon, int ring) {
            int r0 = row(lat), c0 = col(lon);
            // A ring of radius r has 8r cells, and ring 0 is the single centre cell.
            int[] cells = new int[Math.max(1, 8 * ring)];
            int n = 0;
            for (int r = r0 - ring; r <= r0 + ring; r++) {
                if (r < 0 || r >= nRows) continue;
                for (int c = c0 - ring; c <= c0 + ring; c++) {
                    if (c < 0 || c >= nCols) continue;
                    // Keeps only cells on the ring's border, where the row or column offset equals
                    // ring.
                    if (Math.abs(r - r0) != ring && Math.abs(c - c0) != ring) continue;
                    cells[n++] = r * nCols + c;
                }
            }
            return Arrays.copyOf(cells, n);
        }

        /** Distinct items of all cells that touch the box, ascending. */
        int[] collect(double la1, double lo1, double la2, double lo2) {
            int[] found = new int[64];
            int n = 0;
            for (int r = row(la1); r <= row(la2); r++) {
                for (int c = col(lo1); c <= col(lo2); c++) {
                    int cell = r * nCols + c;
                    for (int i = cellStart[cell]; i < cellStart[cell + 1]; i++) {
                        if (n == found.length) found = Arrays.copyOf(found, n * 2);
                        found[n++] = items[i];
                    }
                }
            }
            // An item spanning several cells appears once per cell. Sorting and dropping equal
            // neighbours in place leaves each item once.
            int[] sorted = Arrays.copyOf(found, n);
            Arrays.sort(sorted);
            int m = 0;
            for (int i = 0; i < n; i++) {
                if (0 == m || sorted[m - 1] != sorted[i]) sorted[m++] = sorted[i];
            }
            return Arrays.copyOf(sorted, m);
        }
    }
}
