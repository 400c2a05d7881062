package de.cm.osm2po.routing;

/**
 * Where a traversal stops: its targets and the highest cost it expands. A maxCost of 0 or less
 * means no limit; without targets the search aims at the null vertex 0, which it never reaches.
 */
public class RouterConstraints {

    final int[] targetIds;
    final double maxCost;

    public RouterConstraints() {
        this(0d);
    }

    public RouterConstraints(double maxCost, int... targetIds) {
        // A maxCost of 0, a negative one or NaN all fail the test and become Double.MAX_VALUE,
        // which is no limit.
        this.maxCost = maxCost > 0d ? maxCost : Double.MAX_VALUE;
        // The array passed in is kept as it is, not copied.
        this.targetIds = null == targetIds || 0 == targetIds.length ? new int[] {0} : targetIds;
    }
}
