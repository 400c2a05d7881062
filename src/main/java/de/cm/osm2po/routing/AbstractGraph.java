package de.cm.osm2po.routing;

/**
 * Common base of the graphs a router can work on ({@link Graph} and {@link OverlayGraph}).
 */
public abstract class AbstractGraph {
}
