package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.VarBooleanArray;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Builds a concave hull by repeatedly splitting the longest hull segments at nearby inner
 * vertices, working on raw lat/lon as a plane. Not thread safe.
 */
public class ConcaveHull {

    private Log log;
    /**
     * Required dependencies
     */
    private float[] lats;
    private float[] lons;
    private ConvexHull convexHull;
    private HullRaster hullRaster;
    private PriorityQueue<HullSegment> pq;

    private VarBooleanArray vidSet; // vertices in hull
    private float alpha;

    public ConcaveHull(Graph graph, Log log){
        super();
        this.convexHull = new ConvexHull(graph, log);
        this.hullRaster = new HullRaster(graph, log);
        this.pq = new PriorityQueue<HullSegment>();
        this.lats = graph.getLats();
        this.lons = graph.getLons();
        this.log = null == log ? Log.empty() : log;
    }

    /**
     * @return The raster filled by build()
     */
    public HullRaster getHullRaster(){
        return hullRaster;
    }

    public int[] build(final int[] vids, final float alpha) {
        return build(vids, alpha, 0);
    }

    /**
     * @param alpha Segments shorter than alpha are not refined further.
     *              0 answers the convex hull.
     * @param maxSteps Maximum number of refinement steps, unlimited if &lt;= 0
     */
    public int[] build(final int[] vids, final float alpha, int maxSteps) {

        // Values of zero or below mean no limit.
        if (maxSteps <= 0) maxSteps = Integer.MAX_VALUE;

        final float gridSize = 0.01f;

        log.note("Building concave hull of " + Utils.DF(vids.length) + " vertices");
        log.debug("with alpha " + alpha + " and gridSize " + gridSize);

        long ts = System.currentTimeMillis();

        /**
         * Start with a convex hull
         */
        log.progress("Building initial hull");
        int[] convexHull = this.convexHull.build(vids);

        if (0 == alpha){
            return convexHull;
        }

        log.progress("Building grid");
        hullRaster.build(vids, gridSize);
        // Marks the vertices already on the hull so they are never picked twice.
        vidSet = new VarBooleanArray(hullRaster.getMaxVertexId() + 1);

        this.alpha = alpha;

        /**
         * Building the initial convex ring
         */
        HullSegment hs = null;

        log.progress("Building initial convex ring of segments");
        for (int i = 0; i < convexHull.length; i++){
            int vid = convexHull[i];
            vidSet.set(vid,true);
            // Links the convex hull vertices into one ring in order; the segments of the ring are
            // then iterated.
            hs = null == hs ? new HullSegment(vid) : hs.insertNext(vid);
        }

        log.progress("Calculating initial hull priority");
        // Drops the segments that a build stopped by maxSteps left queued.
        pq.clear();
        if (hs != null){
            for (HullSegment h : hs) {
                final int vs = h.getVertexId();
                final int vt = h.getNext().getVertexId();
                // Priority is the segment length; the queue is assumed to take the longest segment
                // first.
                h.setPriority(calcLength(vs, vt));
                pq.add(h);
            }
        }

        log.progress("Building concave hull");
        for(int i=0; i<maxSteps; i++){
            if (!processNext()) break;
        }

        ts = System.currentTimeMillis() - ts;
        log.note("Concave Hull built in " + Utils.DF2(ts / 1000.0) + "s");

        log.progress("Builing Vertex-List of concave hull");

        // Grows by doubling from 256, then is trimmed to n.
        int[] concaveHull = new int[256];
        int n = 0;

        if (hs != null){
            for (HullSegment h : hs) {
                if (concaveHull.length == n){
                    concaveHull = Arrays.copyOf(concaveHull, n * 2);
                }
                concaveHull[n++] = h.getVertexId();
            }
        }

        return Arrays.copyOf(concaveHull, n);
    }

    /**
     * @return The next hullSegment in the queue or null if the queue is empty.
     */
    public HullSegment peekNext(){
        if (pq.isEmpty()) return null;
        else return pq.peek();
    }

    private boolean processNext(){

        if (pq.isEmpty()) return false;

        HullSegment hs = pq.remove();

        // A segment below alpha is dropped for good but the run continues, so the remaining
        // segments are still processed.
        if (hs.getPriority() < alpha){
            return true;
        }

        final int v = findClosestVertexId(hs);

        // Vertex id 0 means none was found, so vertex 0 itself can never be added.
        if (v <= 0){
            return true;
        }
        else if (probeHullIntersection(hs, v)){
            return true;
        }

        vidSet.set(v, true);

        /**
         * If there's no intersection with the current hull
         * the segment is split at the new vertex.
         */

        final int v1 = hs.getVertexId();
        final int v2 = hs.getNext().getVertexId();

        // The segment keeps its start and now ends at v; a new segment from v to the old end
        // follows it.
        hs.setPriority(calcLength(v1, v));
        pq.add(hs);

        hs = hs.insertNext(v);
        hs.setPriority(calcLength(v, v2));
        pq.add(hs);

        return true;
    }

    /**
     * Finds the closest vertex not yet in the hull that lies left of the
     * segment and whose projection falls onto it. The search depth starts
     * at the grid size and doubles until a vertex is found or three times
     * the segment's priority is reached.
     *
     * @return The vertex id or 0 if none was found
     */
    private int findClosestVertexId(HullSegment hs){

        final int sourceId = hs.getVertexId();
        final int targetId = hs.getNext().getVertexId();

        /**
         * The curve of the earth is ignored here,
         * coordinates are treated as a cartesian plane.
         */
        final double y1 = lats[sourceId];
        final double x1 = lons[sourceId];
        final double y2 = lats[targetId];
        final double x2 = lons[targetId];

        // The search stops at three times the segment length; the first depth matches gridSize
        // 0.01 in build.
        float maxDepth = hs.getPriority() * 3;
        float depth = 0.01f;

        int closestVid = 0;
        double minDist = Integer.MAX_VALUE;

        // keep up looking for nearest vertex until maxDepth is reached
        while(0 == closestVid && depth < maxDepth){

            int[] searchAreaCells = hullRaster.rasterLine(y1, x1, y2, x2, depth);

            for(int i=0; i<searchAreaCells.length; i++){

                /**
                 * There might be grid-cells with no known vertices
                 */
                int cellId = searchAreaCells[i];
                int[] vids = hullRaster.getCell(cellId);

                if (null != vids){

                    for(int j=0; j<vids.length; j++){

                        int vid = vids[j];

                        if (!vidSet.get(vid)){
                            /**
                             * Calculating the distance of a point from a line
                             */

                            final double y3 = lats[vid];
                            final double x3 = lons[vid];

                            // Calculate the distance to intersection point
                            final double ay = y2 - y1; // ACHTUNG! Hier wird mit lat, lon, statt x,y gespielt!!!
                            final double ax = x2 - x1;
                            final double by = y3 - y1;
                            final double bx = x3 - x1;

                            // External Product (Wegen Rechte Hand Regel!)
                            final double ccw = ax * by - ay * bx;
                            // Only vertices strictly to the left of source to target are used, so
                            // the hull grows toward that side; the sign depends on the ring's
                            // winding.
                            if (ccw <= 0) continue;

                            final double aa = ax * ax + ay * ay;
                            final double ab = ax * bx + ay * by;

                            final double projection = ab / aa;
                            // Only vertices whose foot point lies on the segment itself are kept.
                            if(projection < 0 || projection > 1) continue;

                            final double y4 = y1 + ay * projection; // Schnittpunkt B
                            final double x4 = x1 + ax * projection;

                            final double dist = StrictMath.hypot(x3 - x4, y3 - y4);
                            // Cells are searched as a band, so the distance is checked again
                            // against the depth.
                            if (dist < depth && dist < minDist){
                                minDist = dist;
                                closestVid = vid;
                            }
                        }
                    }
                }
            }
            // Depth doubles: 0.01, 0.02, 0.04 and so on until maxDepth is reached.
            depth*=2;
        }
        return closestVid;
    }

    /**
     * Answers the length of the line in degree (locale euclidean) */
    private float calcLength(int v1, int v2){
        final double y1 = lats[v1];
        final double x1 = lons[v1];
        final double y2 = lats[v2];
        final double x2 = lons[v2];
        return (float) StrictMath.hypot(x2-x1, y2-y1);
    }

    private boolean probeHullIntersection(HullSegment hs, int v){

        final int vs1 = hs.getVertexId();
        final int vt1 = hs.getNext().getVertexId();
        final double ys1 = lats[vs1];
        final double xs1 = lons[vs1];
        final double yv1 = lats[v];
        final double xv1 = lons[v];
        final double yt1 = lats[vt1];
        final double xt1 = lons[vt1];

        // Both new edges, source to v and v to target, are tested against every ring segment.
        // Adjacent segments share endpoints only and so do not count, because the interior test is
        // strict.
        for (HullSegment h : hs) {

            final int vs2 = h.getVertexId();
            final int vt2 = h.getNext().getVertexId();
            final double ys2 = lats[vs2];
            final double xs2 = lons[vs2];
            final double yt2 = lats[vt2];
            final double xt2 = lons[vt2];

            if (intersects(xs1, ys1, xv1, yv1, xs2, ys2, xt2, yt2)){
                return true;
            }

            if (intersects(xv1, yv1, xt1, yt1, xs2, ys2, xt2, yt2)){
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether two line segments cross in their interiors.
     */
    private static boolean intersects(
            final double l1x1, final double l1y1, final double l1x2, final double l1y2,
            final double l2x1, final double l2y1, final double l2x2, final double l2y2) {

        double denom = (l2y2 - l2y1)*(l1x2 - l1x1) - (l2x2 - l2x1)*(l1y2 - l1y1);

        // Parallel and collinear segments are treated as not crossing.
        if (denom == 0){
            // a) coincident
            // b) collinear
            // c) parallel
            return false;
        }

        double ua = ((l2x2 - l2x1)*(l1y1 - l2y1) - (l2y2 - l2y1)*(l1x1 - l2x1)) / denom;
        double ub = ((l1x2 - l1x1)*(l1y1 - l2y1) - (l1y2 - l1y1)*(l1x1 - l2x1)) / denom;
        // Strict bounds leave out touching at endpoints.
        return ua > 0 && ua < 1 && ub > 0 && ub < 1;
    }

}
