/*
 * Buckets a set of graph vertices into square cells so the vertices near a segment can be found.
 * build sets the grid origin, size, dimensions and cell contents; rasterLine turns a segment and a
 * depth into the ids of nearby cells; getCell and toRect turn such an id into its vertices or its
 * outline. Each build replaces all of this state, so cell ids from an earlier build do not fit a
 * later one.
 */
package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.IntTHashMap;
import de.cm.osm2po.primitives.KeyVal;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * Square grid over lat/lon (degrees, a plane) that buckets vertex ids, for the concave hull's
 * neighbour search. Cells count from the south-west corner of the built vertices; a cell id is
 * row * columns + column.
 */
public class HullRaster {

    private final float[] lats;
    private final float[] lons;
    private final Log log;

    /**
     * Grid origin and shape; before any build the defaults give one cell of size 1 at origin 0/0.
     */
    private double minLat, minLon;
    private double gridSize = 1;
    private int nRows = 1, nCols = 1;
    private int maxVertexId;
    private IntTHashMap<int[]> cells = new IntTHashMap<int[]>();

    public HullRaster(Graph graph, Log log) {
        this.lats = graph.getLats();
        this.lons = graph.getLons();
        this.log = null == log ? Log.empty() : log;
    }

    /**
     * gridSize is in degrees and divides every span, so it must be positive.
     */
    public void build(int[] vids, float gridSize) {
        this.gridSize = gridSize;
        minLat = Double.MAX_VALUE;
        minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        maxVertexId = 0;
        for (int vid : vids) {
            minLat = Math.min(minLat, lats[vid]);
            minLon = Math.min(minLon, lons[vid]);
            maxLat = Math.max(maxLat, lats[vid]);
            maxLon = Math.max(maxLon, lons[vid]);
            maxVertexId = Math.max(maxVertexId, vid);
        }
        // With no vertices the minima would stay at Double.MAX_VALUE, so the box collapses to 0/0
        // and the grid to a single cell.
        if (0 == vids.length) {
            minLat = minLon = maxLat = maxLon = 0;
        }
        // The +1 keeps the maximum inside the grid: a lat span of 0.25 with gridSize 0.1 gives
        // (int)2.5 + 1 = 3 rows, and an exact span of 0.3 gives 4 rows so the top vertex lands in
        // row 3.
        nRows = (int) ((maxLat - minLat) / gridSize) + 1;
        nCols = (int) ((maxLon - minLon) / gridSize) + 1;

        // Counted first, then filled.
        IntTHashMap<int[]> counts = new IntTHashMap<int[]>();
        // Cell ids are kept so the fill pass below does not compute them again.
        int[] cellIds = new int[vids.length];
        for (int i = 0; i < vids.length; i++) {
            cellIds[i] = cellIdOf(lats[vids[i]], lons[vids[i]]);
            int[] count = counts.get(cellIds[i]);
            if (null == count) {
                counts.put(cellIds[i], new int[]{1});
            } else {
                count[0]++;
            }
        }
        // Each cell array gets exactly its count; the counters are reset to 0 and reused as write
        // cursors in the fill pass.
        cells = new IntTHashMap<int[]>(counts.getSize() + 1);
        for (KeyVal.IntV<int[]> kv : counts) {
            cells.put(kv.key, new int[kv.value[0]]);
            kv.value[0] = 0;
        }
        for (int i = 0; i < vids.length; i++) {
            int[] n = counts.get(cellIds[i]);
            cells.get(cellIds[i])[n[0]++] = vids[i];
        }
        log.debug("Hull raster of " + nRows + " x " + nCols + " cells, " + cells.getSize() + " filled");
    }

    public int getMaxVertexId() {
        return maxVertexId;
    }

    /**
     * @return the ids of the cells within depth (degrees) of the segment, inside the grid
     */
    public int[] rasterLine(double lat1, double lon1, double lat2, double lon2, float depth) {
        // Bounding box of the segment widened by depth and clamped to the grid. Example with
        // minLat 50, gridSize 0.1, lats 50.25 and 50.05, depth 0.02: r1 = floor(0.3) = 0, r2 =
        // floor(2.7) = 2.
        int r1 = clamp((int) Math.floor((Math.min(lat1, lat2) - depth - minLat) / gridSize), nRows);
        int r2 = clamp((int) Math.floor((Math.max(lat1, lat2) + depth - minLat) / gridSize), nRows);
        int c1 = clamp((int) Math.floor((Math.min(lon1, lon2) - depth - minLon) / gridSize), nCols);
        int c2 = clamp((int) Math.floor((Math.max(lon1, lon2) + depth - minLon) / gridSize), nCols);
        // A cell is taken when its centre lies within depth plus half its diagonal.
        double reach = depth + gridSize * Math.sqrt(0.5);
        int[] result = new int[16];
        int n = 0;
        // When the box holds more cells than are filled, the filled cells are scanned instead; the
        // long product avoids int overflow. Only this branch skips empty cells, so ids from the
        // other branch may give null from getCell.
        if ((long) (r2 - r1 + 1) * (c2 - c1 + 1) > cells.getSize()) {
            for (KeyVal.IntV<int[]> kv : cells) {
                int cellId = kv.key;
                // Cell id decoded back into row and column.
                int r = cellId / nCols, c = cellId % nCols;
                if (r >= r1 && r <= r2 && c >= c1 && c <= c2 && isNear(r, c, lat1, lon1, lat2, lon2, reach)) {
                    if (n == result.length) result = Arrays.copyOf(result, n * 2);
                    result[n++] = cellId;
                }
            }
        } else {
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    if (isNear(r, c, lat1, lon1, lat2, lon2, reach)) {
                        if (n == result.length) result = Arrays.copyOf(result, n * 2);
                        result[n++] = r * nCols + c;
                    }
                }
            }
        }
        return Arrays.copyOf(result, n);
    }

    public int[] rasterLine(int vertexId1, int vertexId2, float depth) {
        return rasterLine(lats[vertexId1], lons[vertexId1], lats[vertexId2], lons[vertexId2], depth);
    }

    /**
     * @return the vertex ids in the cell, null if it holds none
     */
    public int[] getCell(int cellId) {
        return cells.get(cellId);
    }

    /**
     * @return the cell's outline, closed
     */
    public LatLons toRect(int cellId) {
        double lat = minLat + (cellId / nCols) * gridSize;
        double lon = minLon + (cellId % nCols) * gridSize;
        return new LatLons()
                .append(new LatLon(lat, lon))
                .append(new LatLon(lat, lon + gridSize))
                .append(new LatLon(lat + gridSize, lon + gridSize))
                .append(new LatLon(lat + gridSize, lon))
                .append(new LatLon(lat, lon));
    }

    private int cellIdOf(double lat, double lon) {
        // Truncation plus clamp puts coordinates outside the built range into the nearest edge
        // cell.
        int r = clamp((int) ((lat - minLat) / gridSize), nRows);
        int c = clamp((int) ((lon - minLon) / gridSize), nCols);
        return r * nCols + c;
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : i >= n ? n - 1 : i;
    }

    /**
     * Distance from the cell centre to the segment: t projects the centre onto the segment and is
     * clamped to 0..1, so points beyond an end are measured to that end; a zero-length segment is
     * measured to its single point.
     */
    private boolean isNear(int r, int c, double lat1, double lon1, double lat2, double lon2, double reach) {
        double y = minLat + (r + 0.5) * gridSize - lat1;
        double x = minLon + (c + 0.5) * gridSize - lon1;
        double ay = lat2 - lat1, ax = lon2 - lon1;
        double aa = ax * ax + ay * ay;
        double t = aa == 0 ? 0 : Math.max(0, Math.min(1, (x * ax + y * ay) / aa));
        return Math.hypot(x - t * ax, y - t * ay) <= reach;
    }
}
