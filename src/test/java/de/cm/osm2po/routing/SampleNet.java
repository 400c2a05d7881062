package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.logging.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A 3 x 3 grid of residential streets (0.002 degrees apart, south-west corner 52.5/13.4)
 * converted as Main runs tjsg. The middle north-south street (Einbahnstraße) is one-way to the
 * north; a separate Stichweg starts at the north-east corner's coordinates.
 */
public final class SampleNet {

    private static final double[][] NODES = {
            {1, 52.500, 13.400}, {2, 52.500, 13.402}, {3, 52.500, 13.404},
            {4, 52.502, 13.400}, {5, 52.502, 13.402}, {6, 52.502, 13.404},
            {7, 52.504, 13.400}, {8, 52.504, 13.402}, {9, 52.504, 13.404},
            {12, 52.504, 13.404}, {13, 52.503, 13.403}};

    private static final String[][] WAYS = {
            {"Südstraße", "", "1", "2", "3"}, {"Mittelweg", "", "4", "5", "6"},
            {"Nordallee", "", "7", "8", "9"}, {"Westring", "", "1", "4", "7"},
            {"Ostring", "", "3", "6", "9"}, {"Einbahnstraße", "yes", "2", "5", "8"},
            {"Stichweg", "", "12", "13"}};

    public final Config config;
    public final Log log;
    public final Graph graph;

    private SampleNet(File dir) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n");
        for (double[] n : NODES) {
            sb.append("<node id='").append((int) n[0]).append("' lat='").append(n[1]).append("' lon='").append(n[2]).append("'/>\n");
        }
        for (int i = 0; i < WAYS.length; i++) {
            sb.append("<way id='").append(101 + i).append("'>");
            for (int j = 2; j < WAYS[i].length; j++) {
                sb.append("<nd ref='").append(WAYS[i][j]).append("'/>");
            }
            sb.append("<tag k='highway' v='residential'/><tag k='name' v='").append(WAYS[i][0]).append("'/>");
            if (!WAYS[i][1].isEmpty()) {
                sb.append("<tag k='oneway' v='").append(WAYS[i][1]).append("'/>");
            }
            sb.append("</way>\n");
        }
        sb.append("</osm>\n");
        File osm = new File(dir, "net.osm");
        Files.write(osm.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));

        config = new Config("workDir=" + new File(dir, "osm").getPath(), "prefix=t", "log.0.level=warn", osm.getPath());
        log = config.getLog();
        for (Processor p : new Processor[]{new Tiler(), new Joiner(), new Segmenter(), new GraphBuilder()}) {
            p.init(config);
            p.run();
            p.close();
        }
        graph = new Graph(GraphBuilder.GRAPH_FILE(config), log, 1 | 2 | 4 | 8, false, config.getProps());
    }

    public static SampleNet convert(File dir) throws Exception {
        return new SampleNet(dir);
    }

    /**
     * @return the vertex id of OSM node 1 .. 9
     */
    public int vertex(int node) {
        double[] n = NODES[node - 1];
        return graph.findClosestVertexId((float) n[1], (float) n[2]);
    }

    public void close() {
        graph.close();
        config.close();
    }
}
