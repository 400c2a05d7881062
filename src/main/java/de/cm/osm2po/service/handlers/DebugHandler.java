/*
 * Serves map-click debugging commands. Each recognised command reads lat, lon or debugValue from
 * the request, queries the routing graph and answers with a text/plain body. That body is a
 * feature collection, or CSV for gp. handle picks the command through a chain of string
 * comparisons and passes it to a private helper, which either writes into a byte buffer or returns
 * bytes. Failed lookups surface as ServiceException carrying the matching ErrorEnum.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.hull.ConvexHull;
import de.cm.osm2po.hull.HullSegment;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

public class DebugHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(
            String cmd,
            Config config,
            Graph graph,
            Properties request,
            ServiceResourcesChecker resourcesChecker) throws Exception {

        byte[] response = null;
        final Log log = config.getLog();

        //// onClick event
        if ("click".equals(cmd)) {
            // "click" answers with an empty 200 body and reads no graph data.
            response = new byte[0];

        } else {
            // Dump closest vertex
            if ("clickCS".equals(cmd)) {
                // A missing lat or lon defaults to 0.0, so an incomplete request queries around
                // 0,0 rather than failing.
                final float lat = (float) ServiceHelpers.parseDoubleProperty(request, "lat", 0.0);
                final float lon = (float) ServiceHelpers.parseDoubleProperty(request, "lon", 0.0);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                debugVertex(baos, graph, lat, lon);
                response = baos.toByteArray();

            } else {
                // Dump closest edge
                if ("clickAS".equals(cmd)) {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    final float lat = (float) ServiceHelpers.parseDoubleProperty(request, "lat", 0.0);
                    final float lon = (float) ServiceHelpers.parseDoubleProperty(request, "lon", 0.0);
                    debugEdge(baos, graph, log, lat, lon);
                    response = baos.toByteArray();

                } else {
                    // Build hull
                    if ("clickA".equals(cmd)) {
                        // debugValue is truncated toward zero, e.g. 12.9 gives 12 steps for the
                        // concave hull.
                        final int maxSteps = (int) ServiceHelpers.parseDoubleProperty(request, "debugValue", 0.0);
                        response = debugExpansion(maxSteps, graph, log);

                    } else {
                        // Dump close edges on the given level
                        if ("clickC".equals(cmd)) {
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                            // The double is narrowed to int and then to byte, so values outside
                            // -128..127 wrap, e.g. 300 becomes level 44.
                            final byte level = (byte) ServiceHelpers.parseDoubleProperty(request, "debugValue", 0.0);
                            final float lat = (float) ServiceHelpers.parseDoubleProperty(request, "lat", 0.0);
                            final float lon = (float) ServiceHelpers.parseDoubleProperty(request, "lon", 0.0);
                            debugLevel(baos, graph, log, lat, lon, level);
                            response = baos.toByteArray();

                        } else {
                            if ("gp".equals(cmd)) {
                                // Without clazz, Byte.MIN_VALUE (-128) is used. A non-numeric or
                                // out-of-range clazz makes parseByte throw NumberFormatException.
                                final byte clazz = Byte.parseByte(request.getProperty("clazz", String.valueOf(Byte.MIN_VALUE)));
                                final int[] vids = graph.findVerticesByClazz(clazz);
                                final ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
                                RoutingResultWriter.writeVerticesAsCsv(baos, graph, vids);
                                response = baos.toByteArray();
                            }
                        }
                    }
                }
            }
        }

        // An unknown command leaves response null, and the handler returns null rather than an
        // error response.
        if (null == response)
            return null;

        return new ServiceResponse(ServiceHandler.HTTP_200, ServiceHandler.MIME_TEXT, response);
    }

    private void debugEdge(OutputStream os, Graph graph, Log log, float lat, float lon) throws Exception {

        // Snapping places the click either on a vertex or at a point along an edge. A failed snap
        // is reported as ERR_CLOSEST_OVERLAYNODE_NOT_FOUND.
        final OverlayNode tp = new OverlayNode(lat, lon);
        if (!tp.snap(graph, null))
            throw new ServiceException(ErrorEnum.ERR_CLOSEST_OVERLAYNODE_NOT_FOUND);

        log.debug(tp.toString());
        OverlayEdge[] overlayEdges = new OverlayEdge[0];
        // On a vertex, every outgoing edge of that vertex is drawn.
        if (tp.isOnVertex()) {
            final int[] edgeIdxs = graph.findOutgoingEdges(tp.getId());
            overlayEdges = OverlayGraph.translatePath(graph, edgeIdxs);

        } else {
            // Off a vertex, the snapped edge is split at the click point into a source-to-click
            // piece and a click-to-target piece.
            final int edgeIdx = tp.getEdgeIdx();
            final int sourceId = graph.getEdgeSourceIds()[edgeIdx];
            final int targetId = graph.getEdgeTargetIds()[edgeIdx];

            final OverlayNode ndSource = new OverlayNode(sourceId);
            final OverlayNode ndTarget = new OverlayNode(targetId);

            final OverlayEdge overlayEdgeIn = OverlayNode.createOverlayEdge(graph, ndSource, tp);
            final OverlayEdge overlayEdgeOut = OverlayNode.createOverlayEdge(graph, tp, ndTarget);

            // If either piece cannot be built, the empty array from above is written, giving an
            // empty feature collection.
            if (overlayEdgeIn != null && overlayEdgeOut != null) {
                overlayEdges = new OverlayEdge[]{overlayEdgeIn, overlayEdgeOut};
            }
        }
        RoutingResultWriter.writePathAsFeatureCollection(os, graph, overlayEdges);
    }

    private void debugVertex(OutputStream os, Graph graph, float lat, float lon) throws Exception {

        final int fromVertexIdx = graph.findClosestVertexId(lat, lon);

        // Ids below 1 count as no match. Vertex ids start at 1 here, which debugExpansion also
        // relies on when it skips index 0.
        if (fromVertexIdx < 1)
            throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);

        final int[] edges = graph.findOutgoingEdges(fromVertexIdx);
        RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
    }

    private void debugLevel(OutputStream os, Graph graph, Log log, float lat, float lon, byte level) throws Exception {

        // Edge levels come from the MlgExtension. Without it, the command fails with
        // UnsupportedOperationException rather than a ServiceException.
        final MlgExtension mlgExtension = graph.getExtension(MlgExtension.class, (byte) 0);
        if (null == mlgExtension)
            throw new UnsupportedOperationException("Graph does not contain MultiLevels");

        final byte[] edgeLevels = mlgExtension.getBytes();
        int[] edges = new int[4096];
        int n = 0;

        // The search radius grows with the level: level 0 searches 1024 and level 2 searches 3072,
        // in the unit findCloseEdges uses. Only edges whose stored level byte equals the requested
        // level are kept.
        for (int edgeIdx : graph.findCloseEdges(lat, lon, (level + 1) * 1024)) {
            if (edgeLevels[edgeIdx] == level) {
                // The buffer doubles when full, e.g. the 4097th match grows it from 4096 to 8192
                // slots. It is trimmed to n afterwards.
                if (n == edges.length) {
                    edges = Arrays.copyOf(edges, n * 2);
                }
                edges[n++] = edgeIdx;
            }
        }

        log.debug(Utils.DF(n) + " Streets on level " + level + " found");
        edges = Arrays.copyOf(edges, n);

        // An empty result is raised as ERR_NO_DATA_FOUND instead of being returned as an empty
        // collection.
        if (n > 0) {
            RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
        } else {
            throw new ServiceException(ErrorEnum.ERR_NO_DATA_FOUND, "No street on level " + level);
        }
    }

    private byte[] debugExpansion(int maxSteps, Graph graph, Log log) throws Exception {

        final float[] lats = graph.getLats();
        final float[] lons = graph.getLons();
        // Every vertex except index 0 is fed to both hulls, e.g. with 5 lat entries vids is {1, 2,
        // 3, 4}.
        final int[] vids = new int[lats.length - 1];
        for (int i = 1; i < lats.length; i++) {
            vids[i - 1] = i;
        }

        final float minLat = graph.getMinLat();
        final float minLon = graph.getMinLon();
        final float maxLat = graph.getMaxLat();
        final float maxLon = graph.getMaxLon();

        // Five corners with the first repeated close the bounding box as a ring.
        final LatLons boundingRect = new LatLons()
                .append(new LatLon(minLat, minLon))
                .append(new LatLon(minLat, maxLon))
                .append(new LatLon(maxLat, maxLon))
                .append(new LatLon(maxLat, minLon))
                .append(new LatLon(minLat, minLon));

        final ConvexHull convexHull = new ConvexHull(graph, log);
        final int[] convexPoints = convexHull.build(vids);
        final LatLons convexLatLons = vertexIdsToRing(convexPoints, lats, lons);

        final ConcaveHull concaveHull = new ConcaveHull(graph, log);
        // 0.05f is passed through unchanged, and maxSteps comes from the request's debugValue.
        final int[] concavePoints = concaveHull.build(vids, 0.05f, maxSteps);
        final LatLons concaveLatLons = vertexIdsToRing(concavePoints, lats, lons);

        //// debug next segment
        LatLons nextSegment = new LatLons();
        int[] nextRasterCells = new int[0];
        // peekNext is read after build. If it reports no segment, the red line and the green cells
        // stay empty.
        final HullSegment hsNext = concaveHull.peekNext();
        if (hsNext != null) {
            nextSegment = hsNext.toLine(lats, lons);
            // The segment between this vertex and the following one is rasterized with 0.01f, and
            // each resulting cell is drawn below as a green rectangle.
            nextRasterCells = concaveHull.getHullRaster().rasterLine(
                    hsNext.getVertexId(),
                    hsNext.getNext().getVertexId(),
                    0.01f);
        }

        //// Export
        final Properties blue = new Properties();
        blue.setProperty("color", "blue");
        final Properties black = new Properties();
        black.setProperty("color", "black");
        final Properties gray = new Properties();
        gray.setProperty("color", "gray");
        final Properties red = new Properties();
        red.setProperty("color", "red");
        final Properties green = new Properties();
        green.setProperty("color", "green");

        final GeoJsonBuilder geoJson = new GeoJsonBuilder();

        // Layers: blue concave hull, black convex hull, gray bounding box and red next segment.
        final GeoJsonBuilder.FeatureCollection fc = geoJson.featureCollection()
                .addLine(concaveLatLons).with("style", blue).with("name", "ConcaveHull").endWith()
                .addLine(convexLatLons).with("style", black).with("name", "ConvexHull").endWith()
                .addLine(boundingRect).with("style", gray).with("name", "BoundingBox").endWith()
                .addLine(nextSegment).with("style", red).with("name", "NextSegment").endWith();
        for (int i = 0; i < nextRasterCells.length; i++) {
            final LatLons rect = concaveHull.getHullRaster().toRect(nextRasterCells[i]);
            fc.addLine(rect).with("style", green);
        }
        return geoJson.build().getBytes();
    }

    private LatLons vertexIdsToRing(int[] vids, float[] lats, float[] lons) {

        final LatLons ring = new LatLons();

        // Iterating up to vids.length inclusive wraps back to the first id and closes the ring:
        // {4, 7, 9} becomes 4, 7, 9, 4. An empty array makes the modulo divide by zero, which
        // throws ArithmeticException.
        for (int i = 0; i <= vids.length; i++) {
            final int vid = vids[i % vids.length];
            ring.append(new LatLon(lats[vid], lons[vid]));
        }

        return ring;
    }
}
