/*
 * Implements all six graph build callbacks as empty methods, so using it as the configured
 * interceptor leaves edges, vertices, their order and the written graph file as the builder makes
 * them.
 */
package de.cm.osm2po.converter.graph;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

import java.io.File;

/**
 * Interceptor that changes nothing; the edges keep the default flags of the GraphBuilder.
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {

	@Override
	public void onOpen(Config config) {
	}

	@Override
	public void onWay(SegmentedWay way) {
	}

	@Override
	public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse) {
	}

	@Override
	public void onVertex(Vertex vertex) {
	}

	@Override
	public void onEdgePosition(int edgeIdx, Edge edge) {
	}

	/**
	 * Nothing runs after the graph file is complete.
	 */
	@Override
	public void onClose(File graphFile) {
	}

}
