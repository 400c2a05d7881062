package de.cm.osm2po.routing;

import static de.cm.osm2po.OsmXml.way;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.MainProcess;
import de.cm.osm2po.OsmXml;
import de.cm.osm2po.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * A 3 x 3 grid of residential streets (0.002 degrees apart, south-west corner 52.5/13.4),
 * converted by Main (tjsg) for the test class that holds it as its class rule. The middle
 * north-south street (Einbahnstraße) is one-way to the north; a separate Stichweg starts at the
 * north-east corner's coordinates.
 */
public final class SampleNet extends ExternalResource {

    /**
     * Each row is {OSM id, lat, lon}. vertex(node) reads row node - 1, so the first nine rows must
     * stay in the order of ids 1 to 9, with 12 and 13 after them.
     */
    private static final double[][] NODES = {
            {1, 52.500, 13.400}, {2, 52.500, 13.402}, {3, 52.500, 13.404},
            {4, 52.502, 13.400}, {5, 52.502, 13.402}, {6, 52.502, 13.404},
            {7, 52.504, 13.400}, {8, 52.504, 13.402}, {9, 52.504, 13.404},
            {12, 52.504, 13.404}, {13, 52.503, 13.403}};

    private static final String R = "highway=residential,name=";

    private static final String[] WAYS = {way(101, R + "Südstraße", 1, 2, 3), way(102, R + "Mittelweg", 4, 5, 6),
            way(103, R + "Nordallee", 7, 8, 9), way(104, R + "Westring", 1, 4, 7), way(105, R + "Ostring", 3, 6, 9),
            way(106, R + "Einbahnstraße,oneway=yes", 2, 5, 8), way(107, R + "Stichweg", 12, 13)};

    private final TemporaryFolder tmp = new TemporaryFolder();
    public final Log log = Log.empty();
    public Graph graph;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        List<String> osm = new ArrayList<String>();
        for (double[] n : NODES) {
            osm.add(OsmXml.node((int) n[0], n[1], n[2]));
        }
        osm.addAll(Arrays.asList(WAYS));
        File osmFile = OsmXml.write(tmp.newFile("net.osm"), osm.toArray(new String[0]));
        // With prefix=t the conversion writes t/t_2po.gph below the folder root, which is the path
        // the graph is read from next.
        MainProcess.runOk(tmp.getRoot(), "cmd=tjsg", "prefix=t", osmFile.getPath());
        graph = new Graph(new File(tmp.getRoot(), "t/t_2po.gph"), log, 1 | 2 | 4 | 8, false, null);
    }

    /**
     * @return the vertex id of OSM node 1 .. 9
     */
    public int vertex(int node) {
        double[] n = NODES[node - 1];
        // Lookup is by the node's coordinates, cast to float, not by its OSM id.
        return graph.findClosestVertexId((float) n[1], (float) n[2]);
    }

    /**
     * @return a node snapped onto the graph
     */
    public OverlayNode snap(double lat, double lon) {
        OverlayNode nd = new OverlayNode((float) lat, (float) lon);
        // A point that cannot be snapped fails the calling test here rather than in a later step.
        assertTrue(nd.snap(graph, null));
        return nd;
    }

    @Override
    protected void after() {
        // The graph file lies inside the temporary folder, so the graph is closed before that
        // folder is deleted.
        graph.close();
        tmp.delete();
    }
}
