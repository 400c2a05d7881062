package de.cm.osm2po.routing;

/**
 * A router that can tell the vertices it settled during its last traversal.
 */
public interface VisitedVerticesAware {

    int[] getVisited();
}
