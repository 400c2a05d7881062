package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

/**
 * Callbacks of the graph build, configured as {@code graph.build.interceptor.class}. Order: onOpen,
 * per way onWay and then onEdgeCreate for each of its edges, onVertex per vertex, onEdgePosition per
 * edge after sorting, onClose when the graph file is complete.
 */
public interface GraphBuildInterceptor {

	/**
	 * Called once, before any other callback.
	 */
	void onOpen(Config config);

	void onWay(SegmentedWay way);

	/**
	 * Flags set here with {@link Edge#setFlags(int)} become the edge flags of the graph.
	 */
	void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse);

	void onVertex(Vertex vertex);

	/**
	 * edgeIdx is the position after sorting, so it can differ from the order of onEdgeCreate.
	 */
	void onEdgePosition(int edgeIdx, Edge edge);

	void onClose(File graphFile);

}
