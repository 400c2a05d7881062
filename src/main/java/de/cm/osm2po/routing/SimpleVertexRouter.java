/*
 * Runs plain Dijkstra from one source to the first target id over a static Graph, always applying
 * one-way and turn restrictions and optionally restarting the accumulated cost on zero-cost edges.
 * traverse settles the source directly and queues its outgoing edges, then traverseInternal pops
 * the cheapest edge, settles its target and relaxes that vertex's outgoing edges until the target
 * is settled or the queue empties. The heap stores only edge indices and costs, and target
 * vertices are looked up in edgeTargetIds whenever wgbs, the per-vertex buffer of heap slot or
 * settled incoming edge, must change. makePath, getVisited and isVisited read wgbs after traverse.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;

public class SimpleVertexRouter extends AbstractRouter<Graph>
                                 implements VisitedVerticesAware {

	/**
	 * Heap arrays start at this size and grow by this amount when full.
	 */
	private static final int PQ_INITIAL_CAPACITY = 10000;

	/* *** Priority Queue *** */
	private int pqSize, pqCapacity;
	/** @see de.cm.osm2po.routing.Graph#getEdgeIds() */
	private int[] pqEdgeIdxs;
	/**
	 * Heap key, the accumulated cost from the source; slot 0 of both arrays is unused.
	 */
	private double[] pqCosts;

	/* *** working graph buffer *** */
	/** TargetId => negatives edgeId of incomming edge */
	private int[] wgbs;

	/* *** state of poller *** */
	private int pqrEdgeIdx; private double pqrCost;

	/* *** route parameters *** */
	private float[] edgeCosts;
	/**
	 * Selects km or hour edge costs in initParams.
	 */
	private boolean findShortestPath;

	/** Restarts the accumulated cost when reaching a zero-cost edge */
	private boolean resetOnZero;

	public SimpleVertexRouter(Graph graph, Log log) {
		super(graph, log);
	}

	@Override
	public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
	    if(null == constraints) {
	        constraints = new RouterConstraints();
        }
		this.initParams(params);
		this.initPqAndWgb();

		// The source is settled first and its outgoing edges are queued directly, so it never
		// passes through the heap itself and is tested as the target here.
		this.settleSourceVertex(sourceId,constraints.maxCost);
		// targetIds must hold at least one id; only the first is ever used.
		return sourceId == constraints.targetIds[0] || this.traverseInternal(constraints.targetIds, constraints.maxCost);
	}

    /**
     * Follows settled incoming edges back from the target through edgeSourceIds. The source was
     * marked -1, which masks to Integer.MAX_VALUE and ends the walk. Example: e1 S->A and e2 A->B;
     * from B it collects [e2, e1] and returns [e1, e2]. The source itself yields an empty path,
     * unsettled vertices null.
     */
    @Override
    public final int[] makePath(int toTargetId) {
        if (!this.isVisited(toTargetId)) {
            return null;
        }
        int[] edgeSourceIds = this.graph.getEdgeSourceIds();
        /* *** shortest path backward pass *** */
        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];
        int n = 0;
        int targetId = toTargetId;
        /* *** build path *** */
        while (true) {
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            /* *** get coming edge, mask promotion bit *** */
            int edgeIdx = this.wgbs[targetId] & 0x7fffffff;
            if (edgeIdx == Integer.MAX_VALUE) {
                /* *** arrived on root, trim, reverse, return *** */
                pathIds = Arrays.copyOf(pathIds, n);
                int i = 0, j = n - 1;
                for (; i < j; i++, j--) {
                    int z = pathIds[i];
                    pathIds[i] = pathIds[j];
                    pathIds[j] = z;
                }
                return pathIds;
            }
            /* *** lookup source vertex id *** */
            int sourceId = edgeSourceIds[edgeIdx];
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
    }

    /**
     * Collects settled ids from 1 upward. The buffer grows when shorter than vertexId rather than
     * when full; since n < vertexId, keeping length >= vertexId guarantees each write fits.
     */
    @Override
    public final int[] getVisited() {
        int len = this.wgbs.length;
        int[] buffer = new int[len / 2];
        int n = 0;
        for (int vertexId = 1; vertexId < len; vertexId++) {
            int edgeIdx = this.wgbs[vertexId];
            boolean visited = edgeIdx < 0;
            if (visited) {
                if (buffer.length < vertexId) {
                    buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    @Override
    public boolean isVisited(int vertexId) {
        if (vertexId >= 1 && vertexId <= this.wgbs.length - 1) {
            return this.wgbs[vertexId] < 0;
        } else {
            return false;
        }
    }

	/**
	 * One wgbs slot per entry of edgeEntries, which is taken as the vertex count.
	 */
	private void initPqAndWgb() {
		this.pqSize = 0;
		this.pqCapacity = PQ_INITIAL_CAPACITY;
		this.pqEdgeIdxs = new int[this.pqCapacity];
		this.pqCosts = new double[this.pqCapacity];

		int nVertices = this.graph.getEdgeEntries().length;
		this.wgbs = new int[nVertices];
		this.wgbs[0] = -1;  // protect from vertex id 0
	}

	private void initParams(RouterParameters params) {
	    if(null==params) {
	        params = new RouterParameters();
        }
		this.findShortestPath = params.isFindShortestPath();
		this.resetOnZero = params.isResetOnZero();
		if(this.findShortestPath) {
			this.edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			this.edgeCosts = this.graph.getEdgeCostsH();
		}
	}

	/* **************** FWD Traversal **************** */

	private void settleSourceVertex(int sourceId, double maxCost) {

		// collect vars for extremely tight loop
		int[] edgeEntries = this.graph.getEdgeEntries();
		int[] edgeSourceIds = this.graph.getEdgeSourceIds();
		int[] edgeTargetIds = this.graph.getEdgeTargetIds();
		int[] edgeIds = this.graph.getEdgeIds();

        /* *** source vertex => insert phantom on map and direct outgoing edges into priority queue *** */
        this.wgbs[sourceId] = -1;
        for (int edgeIdx = edgeEntries[sourceId]; edgeSourceIds[edgeIdx] == sourceId; ++edgeIdx) {
        	int targetId = edgeTargetIds[edgeIdx];
            if (this.wgbs[targetId] >= 0) {
               	// Turn restrictions need an incoming edge, so none apply at the source.
               	boolean isWrongWay, isTurnRestriced = false;
				isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;

            	double cost = this.calcEdgeCost(edgeIdx, 0, isWrongWay, isTurnRestriced);
            	// A negative cost from calcEdgeCost means the edge is blocked.
            	if(cost>=0 && cost < maxCost) {
            		this.pqInsertOrUpdate(edgeIdx, cost, targetId, edgeTargetIds);
            	}
            }
        }
	}

	/**
	 * Only targetIds[0] ends the search; further target ids are ignored.
	 */
	private boolean traverseInternal(int[] targetIds, double maxCost) {

	    // collect vars for tight loop
        int[] edgeEntries = this.graph.getEdgeEntries();
        int[] edgeSourceIds = this.graph.getEdgeSourceIds();
        int[] edgeTargetIds = this.graph.getEdgeTargetIds();
        int[] edgeIds = this.graph.getEdgeIds();
        byte[] edgeNoTurnBits = this.graph.getEdgeNoTurnBits();

		/* *** mem vars *** */
		int sourceId, targetId;
		int fromEdgeIdx, edgeIdx;
		boolean isTurnRestriced;
		boolean isWrongWay;
		int noTurnBits, noTurnBit;
		double cost;

        int targetId0 = targetIds[0];

		while (this.pqSize > 0) {

			// ** get best value from prio queue *
			this.pqRemove(edgeTargetIds);
			fromEdgeIdx = this.pqrEdgeIdx;
			// The heap stores only edges, so the settled vertex is the popped edge's target.
			targetId = edgeTargetIds[fromEdgeIdx]; // double lookup, but better
			this.wgbs[targetId] = fromEdgeIdx | 0x80000000;

            // * terminate at target *
            if(targetId==targetId0) {
                return true;
            }

            // * outgoing edges *
            sourceId = targetId;
            edgeIdx = edgeEntries[sourceId];
            // Bit k of the incoming edge's mask blocks the k-th outgoing edge in stored order,
            // e.g. 0b10 blocks only the second.
            noTurnBits = edgeNoTurnBits[fromEdgeIdx];
            noTurnBit = 1;

            do {
            	targetId = edgeTargetIds[edgeIdx];
            	if (this.wgbs[targetId] >= 0) {

                    isTurnRestriced = (noTurnBits & noTurnBit) != 0;
                    isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;

            		cost = this.calcEdgeCost(edgeIdx, fromEdgeIdx, isWrongWay, isTurnRestriced);
            		if(cost >= 0) {
            		    // With resetOnZero a zero-cost edge restarts the total: pqrCost 5.2 plus
            		    // an edge of cost 0 is queued as 0 instead of 5.2.
            		    if (cost > 0 || !resetOnZero) {
                            cost = cost + this.pqrCost;
                        }
            		    // maxCost is a strict bound.
            		    if(cost < maxCost) {
            			    this.pqInsertOrUpdate(edgeIdx, cost, targetId, edgeTargetIds);
                        }
            		}
            	}
            	++edgeIdx;
            	noTurnBit = noTurnBit << 1;
            } while (sourceId == edgeSourceIds[edgeIdx]);
    	}
    	// The queue emptied before targetIds[0] was settled.
    	return false;
    }

    /** Return -1 to ignore edge due to restriction or oneway. */
	protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx, boolean isWrongWay, boolean isTurnRestriced) {
	    if(isWrongWay || isTurnRestriced) {
            return -1;
        }
        return this.edgeCosts[edgeIdx];
    }

	/* **************** Prio Queue **************** */

	private void pqGrow() {
		// Grows linearly, copying both arrays so their lengths stay equal.
		this.pqCapacity += PQ_INITIAL_CAPACITY;
		this.pqEdgeIdxs = Arrays.copyOf(this.pqEdgeIdxs, this.pqCapacity);
		this.pqCosts = Arrays.copyOf(this.pqCosts, this.pqCapacity);
		this.log.debug("Priority queue capacity increased to " + this.pqCapacity);
	}

	/**
	 * wgbs[targetId] picks the case: 0 appends at pqSize+1, a positive slot replaces edge and cost
	 * only if the new cost is strictly lower.
	 */
	private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId, int[] edgeTargetIds) {
		int pqPos = this.wgbs[targetId];
		if (0 == pqPos) { // not in queue ..
			pqPos = ++this.pqSize;
			if (this.pqSize >= this.pqCapacity) {
				this.pqGrow();
			}
			this.pqEdgeIdxs[pqPos] = edgeIdx;
			this.pqCosts[pqPos] = cost;
			this.wgbs[targetId] = pqPos;
		} else if (this.pqCosts[pqPos] > cost) {
			this.pqEdgeIdxs[pqPos] = edgeIdx;
			this.pqCosts[pqPos] = cost;
		} else {
			return; // equal or larger costs on all insert, no update
		}
		this.pqUpheap(pqPos, edgeTargetIds);
	}

	/**
	 * pqSwap leaves the popped target's wgbs at the old last slot, so traverseInternal overwrites
	 * it right away when settling.
	 */
	private void pqRemove(int[] edgeTargetIds) {
		this.pqrEdgeIdx = this.pqEdgeIdxs[1];
		this.pqrCost = this.pqCosts[1];
		this.pqSwap(1, this.pqSize, edgeTargetIds);
		this.pqSize--;
		this.pqDownheap(1, edgeTargetIds);
	}

	/**
	 * Target ids are recovered from the swapped edges, which keeps each queued vertex's wgbs slot
	 * current without a target array.
	 */
	private void pqSwap(int pos1, int pos2, int[] edgeTargetIds) {
		int edgeIdx1 = this.pqEdgeIdxs[pos1];
		double cost1 = this.pqCosts[pos1];

		int edgeIdx2 = this.pqEdgeIdxs[pos2];
		double cost2 = this.pqCosts[pos2];

		this.pqEdgeIdxs[pos1] = edgeIdx2;
		this.pqCosts[pos1] = cost2;

		this.pqEdgeIdxs[pos2] = edgeIdx1;
		this.pqCosts[pos2] = cost1;

        int targetId1 = edgeTargetIds[edgeIdx1];
        int targetId2 = edgeTargetIds[edgeIdx2];
        this.wgbs[targetId1] = pos2;
		this.wgbs[targetId2] = pos1;
	}

	/**
	 * Stops only when the parent is strictly cheaper, so equal costs move up.
	 */
	private void pqUpheap(int pos, int[] edgeTargetIds) {
		int parentPos;
		while (pos != 1) {
			parentPos = pos >> 1;
			if (this.pqCosts[parentPos] < this.pqCosts[pos]) {
				break;
			}
			this.pqSwap(pos, parentPos, edgeTargetIds);
			pos = parentPos;
		}
	}

	/**
	 * Takes the cheaper child, the right one only if strictly cheaper, and stops once the entry is
	 * strictly cheaper than it.
	 */
	private void pqDownheap(int pos, int[] edgeTargetIds) {
		for (int childPos = pos << 1; childPos <= this.pqSize; childPos = pos << 1) {
			final int childRightPos = childPos + 1; // right child
			if (childRightPos <= this.pqSize) { // has right child?
				if (this.pqCosts[childRightPos] < this.pqCosts[childPos]) {
					childPos = childRightPos;
				}
			}
			if (this.pqCosts[pos] < this.pqCosts[childPos]) {
				break;
			}
			this.pqSwap(pos, childPos, edgeTargetIds);
			pos = childPos;
		}
	}


}
