package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes vertices and paths as CSV text (a header line, then one line per vertex or edge) or as
 * GeoJSON, UTF-8. The stream is left open.
 */
public class RoutingResultWriter {

    private RoutingResultWriter() {
    }

    public static void writeVerticesAsCsv(OutputStream os, Graph graph, int[] vertexIds) throws IOException {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        // The capacity is only a guess of about 32 characters per line. The builder still grows
        // past it.
        StringBuilder sb = new StringBuilder(32 + vertexIds.length * 32);
        sb.append("id,lat,lon\n");
        for (int vid : vertexIds) {
            // Vertex ids index the lats and lons arrays directly, so an id outside them throws
            // ArrayIndexOutOfBoundsException.
            sb.append(vid).append(',').append(lats[vid]).append(',').append(lons[vid]).append('\n');
        }
        write(os, sb.toString());
    }

    /**
     * A GeoJSON Feature: the polygon whose ring runs through the vertices in the given order.
     */
    public static void writeVerticesAsPolygon(OutputStream os, Graph graph, int[] vertexIds) throws IOException {
        LatLons ring = toLatLons(graph, vertexIds);
        // Closes the ring by repeating the first vertex, so three vertices give a ring of four
        // points. An empty array gives an empty ring.
        if (vertexIds.length > 0) {
            ring.append(new LatLon(graph.getLats()[vertexIds[0]], graph.getLons()[vertexIds[0]]));
        }
        write(os, new GeoJsonBuilder().polyFeature(new LatLons[]{ring}).with("vertices", vertexIds.length).build());
    }

    /**
     * A GeoJSON Feature with a MultiPoint of the vertices.
     */
    public static void writeVerticesAsMultiPoint(OutputStream os, Graph graph, int[] vertexIds) throws IOException {
        LatLons points = toLatLons(graph, vertexIds);
        write(os, new GeoJsonBuilder().pointsFeature(points).with("vertices", vertexIds.length).build());
    }

    /**
     * A GeoJSON FeatureCollection, one LineString per edge with its sequence number, idxs, ids,
     * street name, km and hours.
     */
    public static void writePathAsFeatureCollection(OutputStream os, Graph graph, OverlayEdge[] edges) throws IOException {
        GeoJsonBuilder geoJson = new GeoJsonBuilder();
        GeoJsonBuilder.FeatureCollection fc = geoJson.featureCollection();
        for (int i = 0; i < edges.length; i++) {
            RoutingResultSegment rs = new RoutingResultSegment(graph, edges[i]);
            fc.addLine(geometryOf(graph, rs))
                    .with("seq", i)
                    .with("idx", rs.getIdx())
                    .with("edgeIdx", rs.getEdgeIdx())
                    .with("sourceId", rs.getSourceId())
                    .with("targetId", rs.getTargetId())
                    .with("name", rs.getName())
                    .with("km", rs.getKm())
                    .with("h", rs.getH());
        }
        write(os, geoJson.build());
    }

    public static void writePathAsFeatureCollection(OutputStream os, Graph graph, int[] edgeIdxs) throws IOException {
        // Edge idxs are first turned into overlay edges and then written like any other path.
        writePathAsFeatureCollection(os, graph, OverlayGraph.translatePath(graph, edgeIdxs));
    }

    /**
     * Header {@code seq,idx,edgeIdx,sourceId,targetId,km,h,name}, then one line per edge; the name
     * is quoted.
     */
    public static void writePathAsCsv(OutputStream os, Graph graph, OverlayEdge[] edges) throws IOException {
        StringBuilder sb = new StringBuilder(64 + edges.length * 64);
        sb.append("seq,idx,edgeIdx,sourceId,targetId,km,h,name\n");
        for (int i = 0; i < edges.length; i++) {
            RoutingResultSegment rs = new RoutingResultSegment(graph, edges[i]);
            sb.append(i).append(',').append(rs.getIdx()).append(',').append(rs.getEdgeIdx())
                    .append(',').append(rs.getSourceId()).append(',').append(rs.getTargetId())
                    .append(',').append(String.format(Locale.ROOT, "%.6f,%.6f", rs.getKm(), rs.getH()))
                    .append(",\"").append(rs.getName().toString().replace("\"", "\"\"")).append("\"\n");
        }
        write(os, sb.toString());
    }

    /**
     * The segment's geometry, or the line between its end vertices when it has none.
     */
    private static LatLons geometryOf(Graph graph, RoutingResultSegment rs) {
        LatLons g = rs.getGeometry();
        int n = graph.getLats().length;
        // The fallback is drawn only when both ids fall inside the coordinate arrays. Otherwise
        // the empty geometry is written as it is.
        if (0 == g.getSize() && rs.getSourceId() < n && rs.getTargetId() < n) {
            g = toLatLons(graph, new int[]{rs.getSourceId(), rs.getTargetId()});
        }
        return g;
    }

    private static LatLons toLatLons(Graph graph, int[] vertexIds) {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        LatLons lls = new LatLons();
        for (int vid : vertexIds) {
            lls.append(new LatLon(lats[vid], lons[vid]));
        }
        return lls;
    }

    private static void write(OutputStream os, String s) throws IOException {
        os.write(s.getBytes(StandardCharsets.UTF_8));
        // Flushes but never closes; the caller owns the stream.
        os.flush();
    }
}
