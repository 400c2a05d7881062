/*
 * Answers the "fp" command by parsing lat and lon, finding the closest vertex and, separately,
 * snapping an OverlayNode onto the graph. Both results are returned as Point features of one
 * GeoJSON FeatureCollection in UTF-8. If either lookup fails, a ServiceException is thrown. Any
 * other command returns null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Properties;

/**
 * Answers "fp" (lat, lon) with the closest vertex and the point snapped onto the nearest edge as
 * a GeoJSON FeatureCollection. Any other command returns null.
 */
public class PositionHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {

        if (!"fp".equals(cmd)) {
            return null;
        }

        final float lat = parseFloat(request, "lat");
        final float lon = parseFloat(request, "lon");

        // A result below 1 counts as no vertex found, the same test that ServiceHelpers.parseNode
        // uses.
        final int vertexId = graph.findClosestVertexId(lat, lon);
        if (vertexId < 1) {
            throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
        }

        final OverlayNode node = new OverlayNode(lat, lon);
        // The snap runs even though a vertex was already found, because the snapped point can lie
        // inside an edge and differ from that vertex.
        if (!node.snap(graph, null)) {
            throw new ServiceException(ErrorEnum.ERR_CLOSEST_OVERLAYNODE_NOT_FOUND);
        }

        final GeoJsonBuilder geoJson = new GeoJsonBuilder();
        final GeoJsonBuilder.FeatureCollection fc = geoJson.featureCollection();
        // The vertex's coordinates come from the graph's lat and lon arrays, indexed by an id that
        // has just passed the check above.
        fc.addPoint(new LatLon(graph.getLats()[vertexId], graph.getLons()[vertexId]))
                .with("role", "vertex")
                .with("id", vertexId)
                .with("lat", graph.getLats()[vertexId])
                .with("lon", graph.getLons()[vertexId]);
        final GeoJsonBuilder.Feature f = fc.addPoint(new LatLon(node.getLat(), node.getLon()))
                .with("role", "snapped")
                .with("onVertex", node.isOnVertex())
                .with("lat", node.getLat())
                .with("lon", node.getLon());
        // A snapped point that falls on a vertex carries that vertex's id. Otherwise it carries
        // the edgeIdx and the street name of the edge it lies on.
        if (node.isOnVertex()) {
            f.with("id", node.getId());
        } else {
            f.with("edgeIdx", node.getEdgeIdx()).with("name", graph.lookupEdgeName(node.getEdgeIdx()));
        }

        return new ServiceResponse(HTTP_200, MIME_JSON, geoJson.build().getBytes("UTF-8"));
    }

    private static float parseFloat(Properties request, String key) throws ServiceException {
        final String val = request.getProperty(key);
        try {
            // A missing key makes val null, so trim() throws a NullPointerException. The
            // RuntimeException catch turns that into ERR_PARAMETER_INVALID, just as it does for
            // malformed numbers. For example, lat=abc gives the arguments "lat" and "abc", and an
            // absent lon gives "lon" and "null".
            return Float.parseFloat(val.trim());
        } catch (RuntimeException e) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, key, String.valueOf(val));
        }
    }
}
