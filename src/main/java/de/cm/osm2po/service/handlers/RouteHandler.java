/*
 * Computes a route for "fr", "fx" and "fh", writing the path, the visited vertices or the hull of
 * the visited vertices. Source and target are parsed into overlay nodes and inserted into a
 * per-request OverlayGraph that wraps the static graph. The router class is chosen by "routerId"
 * and runs on that overlay or on the static graph, depending on the graph type it declares. Output
 * is CSV unless "format" is "geojson". Other commands return null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.VisitedVerticesAware;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

public class RouteHandler implements ServiceHandler {

  @Override
  public ServiceResponse handle(final String cmd, final Config config, final Graph staticGraph, final Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {

    final boolean isGeoJson = "geojson".equals(request.getProperty("format"));
    final Log log = config.getLog();

    if ("fr".equals(cmd) || "fx".equals(cmd) || "fh".equals(cmd)) {

      // Checked before any parsing or routing work starts.
      resourcesChecker.checkResources();

      // Only an initial capacity; the stream still grows past it for larger outputs.
      final int baosSize = isGeoJson ? 2 * 1024 * 1024 : 128 * 1024;
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

      final double maxCost = ServiceHelpers.parseDoubleProperty(request, "maxCost", 0d);
      ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0d);
      ServiceHelpers.parseDoubleProperty(request, "localityFactor", 0d);

      final boolean showVisited = "fx".equals(cmd);
      final boolean showHull = "fh".equals(cmd);

      final String strSource = request.getProperty("source", "0");
      final String strTarget = request.getProperty("target", "0");
      final int[] path;

      // Parsed as a double and truncated, so "1.7" selects router 1. An id with no router class
      // ends in ERR_ROUTER_NOT_FOUND.
      final int routerId = (int) ServiceHelpers.parseDoubleProperty(request, "routerId", 0d);
      final Class<? extends AbstractRouter<?>> routerClass = config.getRouterClasses().get(routerId);
      if (null == routerClass) {
        throw new ServiceException(ErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);
      }
      final Class<?> graphClass = AbstractRouter.graphClassOf(routerClass);
      final boolean isOverlayRouter = OverlayGraph.class == graphClass;

      final OverlayNode ndSource = ServiceHelpers.parseNode(staticGraph, strSource, isOverlayRouter, true);
      final OverlayNode ndTarget = ServiceHelpers.parseNode(staticGraph, strTarget, isOverlayRouter, false);
      final OverlayGraph overlayGraph = new OverlayGraph(staticGraph);
      // Both nodes are inserted even for non-overlay routers; the ids they receive are what the
      // router is given.
      final int sourceId = overlayGraph.insertNode(ndSource).getId();
      final int targetId = overlayGraph.insertNode(ndTarget).getId();

      if (sourceId == targetId) {
        throw new ServiceException(ErrorEnum.ERR_SOURCE_TARGET_EQUAL);
      }

      final AbstractRouter<?> router = AbstractRouter.newAbstractRouter(routerClass, isOverlayRouter ? overlayGraph : staticGraph, log);
      final long t1 = System.currentTimeMillis();
      log.note("Routing from " + sourceId + " to " + targetId + " using "
              + router.getClass().getSimpleName() + " " + Utils.DF(new Date(t1)));

      // A null path is tolerated for "fx" and "fh", since those commands only use the visited
      // vertices.
      path = router.findPath(sourceId, targetId, maxCost, new RouterParameters(request));

      final long t2 = System.currentTimeMillis();
      log.note("Route calculated in: " + ((t2 - t1) / 1000.0) + "s");

      if (showHull || showVisited) {

        if (!(router instanceof VisitedVerticesAware)) {
          throw new IllegalStateException(router.getClass().getName() + " does not implement " + VisitedVerticesAware.class.getSimpleName());
        }

        int[] visited = ((VisitedVerticesAware) router).getVisited();
        log.note("Number of visited Vertices: " + Utils.DF(visited.length));
        if (showHull) {
          // A hull needs at least three points, so fewer visited vertices is rejected.
          if (visited.length < 3) {
            throw new ServiceException(ErrorEnum.ERR_TOO_FEW_POINTS);
          }
          // Defaults to 0 when "hullAlpha" is absent.
          final float alpha = (float) ServiceHelpers.parseDoubleProperty(request, "hullAlpha", 0d);
          visited = new ConcaveHull(staticGraph, log).build(visited, alpha);
          log.note("Number of Hull Points: " + Utils.DF(visited.length));

        }
        // CSV wins whenever the format is not geojson. Otherwise the hull is written as a polygon
        // and the visited vertices as a multipoint.
        if (!isGeoJson) {
          RoutingResultWriter.writeVerticesAsCsv(baos, staticGraph, visited);
        } else if (showHull) {
          RoutingResultWriter.writeVerticesAsPolygon(baos, staticGraph, visited);
        } else {
          RoutingResultWriter.writeVerticesAsMultiPoint(baos, staticGraph, visited);
        }

        final long t3 = System.currentTimeMillis();
        log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");

      } else {

        if (null == path) {
          log.warn("Route not found");
          throw new ServiceException(ErrorEnum.ERR_ROUTE_NOT_FOUND);
        }

        // Path ids refer to the overlay graph and must be translated to edges before writing.
        final OverlayEdge[] route = overlayGraph.translatePath(path);

        if (isGeoJson) {
          RoutingResultWriter.writePathAsFeatureCollection(baos, staticGraph, route);
        } else {
          RoutingResultWriter.writePathAsCsv(baos, staticGraph, route);
        }

        // nSegs is the number of entries in the path array.
        final int nSegs = path.length;
        final double length = overlayGraph.calcPathLength(path);
        final double time = overlayGraph.calcPathTime(path);
        final long t3 = System.currentTimeMillis();
        log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
        log.note("Segments:" + Utils.DF(nSegs) + " Dist:" + Utils.DF2(length) + "km Time:" + Utils.DF2(time) + "h");

      }

      return new ServiceResponse(HTTP_200, isGeoJson ? MIME_JSON : MIME_TEXT, baos.toByteArray());
    }
    return null;
  }
}
