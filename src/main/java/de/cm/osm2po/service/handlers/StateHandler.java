package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.reflection.JsonBuilder;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;

import java.util.Properties;

/**
 * Answers "st" with the program's name, version, licence and build stamp, the graph's vertex and
 * edge counts and the memory in use, as JSON. Any other command returns null.
 */
public class StateHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {

        if (!"st".equals(cmd)) {
            return null;
        }

        // memoryUsed is total minus free heap at this moment, so it includes garbage not yet
        // collected. For example, 11 edge-entry slots mean 10 vertices, and 12 edge-id slots mean
        // 10 edges.
        final Runtime rt = Runtime.getRuntime();
        // Vertex 0 and edge 0 are null slots, the last edge slot is a sentinel.
        final String json = "{\"name\":" + JsonBuilder.build(Version.getName())
                + ",\"version\":" + JsonBuilder.build(Version.getVersion())
                + ",\"licence\":" + JsonBuilder.build(Version.getLicence())
                + ",\"created\":" + JsonBuilder.build(Version.getCreated())
                + ",\"vertices\":" + (graph.getEdgeEntries().length - 1)
                + ",\"edges\":" + (graph.getEdgeIds().length - 2)
                + ",\"memoryUsed\":" + (rt.totalMemory() - rt.freeMemory())
                + ",\"memoryAvailable\":" + Utils.getMemoryAvailable()
                + ",\"memoryMax\":" + rt.maxMemory() + "}";

        return new ServiceResponse(HTTP_200, MIME_JSON, json.getBytes("UTF-8"));
    }
}
