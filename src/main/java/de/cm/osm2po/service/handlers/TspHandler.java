/*
 * Handles only the "ft" command and answers null for any other command. It parses the
 * comma-separated "tsp" points and inserts each into an overlay graph, so points lying inside an
 * edge become temporary nodes. It then builds a cost matrix between all points and asks Tsp2po for
 * a visiting order. Finally it joins the legs of that order into one route, written as GeoJSON or
 * CSV. When the first and last point resolve to the same node, the tour is treated as a ring.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.tsp.Tsp2po;
import de.cm.osm2po.tsp.TspUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Handle Service-Command: tsp/ft
 */
public class TspHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {

        boolean isGeoJson = "geojson".equals(request.getProperty("format"));
        Log log = config.getLog();
        int baosSize;

        if ("ft".equals(cmd)) {
            // The resource check runs before any parsing or graph work, so a failing check costs
            // nothing further.
            resourcesChecker.checkResources();

            /**
             * GeoJson is more verbose than Text
             */
            baosSize = isGeoJson ? 1024 * 1024 * 4 : 1024 * 256;
            // The size is only the initial capacity: 4 MiB for GeoJSON, 256 KiB otherwise. The
            // stream grows beyond it if the route needs more.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

            // A missing or zero maxCost means no limit, so it is replaced by Float.MAX_VALUE
            // before the matrix is built.
            float maxCost = (float) ServiceHelpers.parseDoubleProperty(request, "maxCost", 0.0);
            if (maxCost == 0.0f) {
                maxCost = Float.MAX_VALUE;
            }

            double tolerance = ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0.0);
            String tspChain = request.getProperty("tspChain");

            OverlayGraph overlayGraph = new OverlayGraph(graph);

            // extract tsp points from request to array

            String strNodes[] = request.getProperty("tsp", "").split(",");
            int nVertices = strNodes.length;
            int vertexIds[] = new int[strNodes.length];
            boolean ovlMode = false;

            for (int i = 0; i < strNodes.length; i++) {

                // Each entry is trimmed, resolved to a graph node and inserted into the overlay
                // graph. Only the overlay id is stored, and the solver's indices map back to these
                // ids.
                OverlayNode overlayNode = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, strNodes[i].trim(), true, false));

                // if Node is inside edge, set ovlMode flag
                ovlMode |= (!overlayNode.isOnVertex());
                // Index i of vertexIds matches index i of the request, so tour indices refer to
                // the caller's point order.
                vertexIds[i] = overlayNode.getId();
            }

            if (ovlMode) {
                log.debug("OverlayNodes present");
            }

            /** isRing if first equals last */
            final boolean isRing = (vertexIds[0] == vertexIds[nVertices - 1]);

            /**
             * if isRing copy array without the last entry
             */
            if (isRing) {
                // Drops the repeated closing point so the ring start appears only once in the
                // matrix, e.g. ids [a,b,c,a] become [a,b,c].
                vertexIds = Arrays.copyOf(vertexIds, nVertices - 1);
            }

            // tspN is used only as a label in log lines; for the input "a,b,c,a" it is 2.
            int tspN = nVertices - 2;
            log.info("TSP [" + tspN + "] Creating Matrix " + Utils.TS());

            // The overlay graph is needed only when a point lies inside an edge; otherwise the
            // plain graph is enough for the matrix.
            AbstractGraph ag = ovlMode ? overlayGraph : graph;
            final int dbl2LongFactor = 100000;
            Tsp2po.Matrix mx = Tsp2po.createMatrix(ag, vertexIds, maxCost, log, request, dbl2LongFactor);

            if (log.isEnabled(Log.NOTE)) log.note("TSP [" + tspN + "] Symmetry given: " + TspUtils.isSymmetryGiven(mx.costs));
            if (log.isEnabled(Log.DEBUG)) log.debug("TSP [" + tspN + "]\n" + TspUtils.prettyPrintMatrix(mx.costs));

            log.info("TSP [" + tspN + "] Solving Tour - " + Utils.TS());

            long tspTime = System.currentTimeMillis();
            // The result holds indices into vertexIds, not node ids; null means no tour was found
            // and becomes ERR_TSP_NOT_FOUND.
            int solvedTour[] = Tsp2po.solve(mx, log, isRing, tolerance, tspChain);
            if (null == solvedTour) {
                throw new ServiceException(ErrorEnum.ERR_TSP_NOT_FOUND);
            }

            tspTime = System.currentTimeMillis() - tspTime;

            log.info("TSP [" + tspN + "] Tour solved in " + Utils.msToDhms(tspTime) + " - " + Utils.TS());

            /**
             * Get a list of sub-paths for each leg
             */
            final int[][] paths = mx.getTourPaths(solvedTour);
            double sumLength = 0;
            double sumTime = 0;
            // The loop reads solvedTour[i + 1], so the tour must hold at least one entry more than
            // paths; the sums feed only the log.
            for (int i = 0; i < paths.length; i++) {

                int sourceId = vertexIds[solvedTour[i]];
                int targetId = vertexIds[solvedTour[i + 1]];

                // Length and time come from the overlay graph, which knows both base nodes and
                // inserted ones.
                double length = overlayGraph.calcPathLength(paths[i]);
                double time = overlayGraph.calcPathTime(paths[i]);

                sumLength += length;
                sumTime += time;

                log.debug("P[" + i + "] from " + sourceId + " to " + targetId + " : " + Utils.DF4(length) + "km " + Utils.DF4(time) + "h");
            }

            // All legs are joined into one path and translated to overlay edges, so the writer
            // gets a single continuous route.
            int[] path = ArrayUtils.intArrayConcat(paths);
            OverlayEdge[] route = overlayGraph.translatePath(path);
            if (isGeoJson) {
                RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
            } else {
                RoutingResultWriter.writePathAsCsv(baos, graph, route);
            }

            log.note("TSP [" + tspN + "] Order : " + Arrays.toString(solvedTour));
            log.note("TSP [" + tspN + "] Total : " + Utils.DF4(sumLength) + "km " + Utils.DF4(sumTime) + "h");

            return new ServiceResponse(HTTP_200, isGeoJson ? MIME_JSON : MIME_TEXT, baos.toByteArray());
        }

        /**
         * Command not supported
         */
        return null;
    }
}
