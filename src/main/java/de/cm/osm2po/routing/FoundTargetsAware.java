package de.cm.osm2po.routing;

/**
 * A router that can tell which targets it reached during its last traversal.
 */
public interface FoundTargetsAware {

    /**
     * Meaningful only after a traversal. Each traversal's result belongs to that run.
     */
    int[] getVisitedTargetIds();
}
