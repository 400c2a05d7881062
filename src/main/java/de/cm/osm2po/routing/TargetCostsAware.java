package de.cm.osm2po.routing;

/**
 * A router that can tell the cost of each target it reached during its last traversal.
 */
public interface TargetCostsAware {

    /**
     * @return the cost of the settled target, NaN for a target that was not reached.
     */
    double getTargetCost(int vertexId);
}
