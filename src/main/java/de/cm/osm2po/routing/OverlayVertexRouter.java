/*
 * Runs a best-first search from one source over a static graph extended by overlay vertices and
 * edges, using Dijkstra or, when the heuristic factor stays non-zero, A* toward the first target,
 * and stops once the single target or all of several targets are settled. traverse must run first:
 * it resets the parameters, the heuristic target coordinates, the heap and the per-vertex buffer
 * wgbs that makePath, getVisited, isVisited and the target-cost queries later read. wgbs holds,
 * per vertex id, 0 while unseen, the 1-based heap slot while queued, and the incoming edge index
 * with the sign bit set once settled. The heap is four parallel arrays ordered by real cost plus
 * heuristic, and every swap rewrites the wgbs slots of both entries.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.IntDoubleHashMap;
import de.cm.osm2po.primitives.IntSet;

import java.util.Arrays;

/**
 * For queries against {@link OverlayGraph} objects.
 */
public class OverlayVertexRouter extends AbstractRouter<OverlayGraph>
                               implements VisitedVerticesAware,
                                          FoundTargetsAware,
                                          TargetCostsAware {

	/**
	 * Heap arrays start at this size and grow by this same amount each time they fill up.
	 */
	private static final int PQ_INITIAL_CAPACITY = 10000;

	/* *** Priority Queue *** */
	private int pqSize, pqCapacity;
	/**
	 * Slot 0 is unused; entries live at 1..pqSize, and wgbs[pqTargetIds[p]] == p for each queued
	 * entry. The stored edge index is the edge that reached the target, static or overlay.
	 */
	private int[] pqEdgeIdxs;
	private int[] pqTargetIds;
	/**
	 * pqCostsR is the accumulated cost from the source; pqCostsH adds the heuristic estimate and
	 * is the heap key.
	 */
	private double[] pqCostsR, pqCostsH;

	/* *** working graph buffer *** */
	private int[] wgbs;

	/* *** state of poller *** */
	private int pqrEdgeIdx, pqrTargetId;
	/**
	 * Copied from the heap root by pqRemove so traverseInternal can read the popped entry after
	 * the heap has been reordered.
	 */
	private double pqrCostR;
	/**
	 * Vertex ids at or above this are overlay vertices, whose coordinates come from OverlayNode
	 * instead of the static lat/lon arrays.
	 */
	private int firstVirtualVertexId;
	/**
	 * Edge indices at or above this are overlay edges; this value minus one is queued as the
	 * source's incoming edge and ends makePath.
	 */
	private int firstVirtualEdgeIdx;

	/* *** route parameters *** */
	private float[] edgeCosts;
	/**
	 * Both flags are honoured in static expansion, while expandOverlayGraphVertex looks only at
	 * ignoreOneWays.
	 */
	private boolean findShortestPath, ignoreOneWays, ignoreRestrictions;

	/* *** heuristic components *** */
	private float[] lats, lons;
	private float targetLat, targetLon;
	/**
	 * Zero disables the heuristic, which turns the search into plain Dijkstra.
	 */
	private double heuristicFactor = 0;
	/**
	 * Rebuilt on each traverse and filled with the real cost of each target at the moment it is
	 * settled.
	 */
	private IntDoubleHashMap targetCostsMap;

	public OverlayVertexRouter(OverlayGraph graph, Log log) {
		super(graph, log);
        this.firstVirtualEdgeIdx = graph.getFirstVirtualEdgeIdx();
        this.firstVirtualVertexId = graph.getFirstVirtualVertexId();
	}

	@Override
	public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
		if(null == constraints) {
			constraints = new RouterConstraints();
		}
		// initParams must run before initAStar, which may reset heuristicFactor to 0; the
		// one-to-many check below then overrides both. constraints.targetIds must hold at least
		// one id.
		this.initParams(params);
		this.initAStar(constraints.targetIds[0]);
		this.initPqAndWgb();
        // initAStar aimed the estimate only at targetIds[0], so with several targets the heuristic
        // is dropped to keep the search plain Dijkstra for all of them.
        if(constraints.targetIds.length > 1) {
            /* *** one to many mode, a* disabled *** */
            heuristicFactor =0;
         }
		return this.traverseInternal(sourceId, constraints.targetIds, constraints.maxCost);
	}

    /**
     * Walks wgbs backwards from the target, masking off the sign bit to get each incoming edge,
     * and finds that edge's source in the static arrays or the overlay edge until the root marker
     * firstVirtualEdgeIdx-1 is reached. Example: S->A by static e1, A->B by overlay o2; from B it
     * collects [o2, e1] and returns [e1, o2]. Unsettled vertices give null.
     */
    @Override
    public int[] makePath(int toTargetId) {
        if (!this.isVisited(toTargetId)) {
            return null;
        }
        int[] edgeSourceIds = this.graph.getGraph().getEdgeSourceIds();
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
            if (edgeIdx == this.firstVirtualEdgeIdx-1) {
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
            /* *** lookup source vertex id, depending if it's a native or an overlay edge *** */
            int sourceId = 0;
            if(edgeIdx<this.firstVirtualEdgeIdx) {
                sourceId = edgeSourceIds[edgeIdx];
            } else {
                sourceId = this.graph.getOverlayEdge(edgeIdx).getSourceId();

            }
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
    }

    /**
     * Lists settled vertex ids, starting at 1 so vertex 0 is skipped and leaving out every overlay
     * vertex. The buffer starts at half the wgbs length and grows by half when full.
     */
    @Override
    public final int[] getVisited() {
        int len = this.wgbs.length;
        int[] buffer = new int[len / 2];
        int n = 0;
        for (int vertexId = 1; vertexId < len; vertexId++) {
            int edgeIdx = this.wgbs[vertexId];
            boolean visited = edgeIdx < 0;
            boolean nonvirtual = vertexId < this.firstVirtualVertexId;
            if (visited && nonvirtual) {
                if (buffer.length == n) {
                    buffer = Arrays.copyOf(buffer, (int) (n * 1.5) + 1);
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * True only for settled ids in 1..wgbs.length-1; queued and unseen vertices hold non-negative
     * values, and out-of-range ids return false without indexing the array.
     */
    @Override
    public final boolean isVisited(int vertexId) {
        if (vertexId >= 1 && vertexId <= this.wgbs.length - 1) {
            return this.wgbs[vertexId] < 0;
        } else {
            return false;
        }
    }

    /**
     * Reads the real cost stored for a target when traverseInternal settled it.
     */
    @Override
    public double getTargetCost(int vertexId) {
        double cost = this.targetCostsMap.get(vertexId);
        if (Double.NaN == cost) {
            return Double.NaN;
        }
        return cost;
    }

    /**
     * In one-to-many mode this can be a subset of the requested targets when the queue runs out or
     * maxCost cuts the search.
     */
    @Override
    public int[] getVisitedTargetIds() {
        return this.targetCostsMap.getKeys();
    }

	/* **************** INIT **************** */

	private void initParams(RouterParameters params) {
		if (null == params) {
			params = new RouterParameters();
		}
		this.findShortestPath = params.isFindShortestPath();
		this.ignoreRestrictions = params.isIgnoreRestrictions();
		this.ignoreOneWays = params.isIgnoreOneWays();
		this.heuristicFactor = params.getHeuristicFactor();
		// Kilometre costs use the factor as given; hour costs divide it by 110 before
		// calcVertexCost multiplies it onto the coordinate distance.
		if(this.findShortestPath) {
			this.edgeCosts = this.graph.getGraph().getEdgeCostsKm();
		} else {
			this.edgeCosts = this.graph.getGraph().getEdgeCostsH();
			this.heuristicFactor /= 110d;
		}
	}

	/**
	 * Allocates fresh arrays on every traverse, so no heap or settled state carries over between
	 * queries. wgbs has lastVirtualVertexId+1 slots so both static and overlay vertex ids index it
	 * directly.
	 */
	private void initPqAndWgb() {
		this.pqSize = 0;
		this.pqCapacity = PQ_INITIAL_CAPACITY;
		this.pqEdgeIdxs = new int[this.pqCapacity];
		this.pqTargetIds = new int[this.pqCapacity];
		this.pqCostsR = new double[this.pqCapacity];
		this.pqCostsH = new double[this.pqCapacity];

		int nVertices = this.graph.getLastVirtualVertexId()+1;
		this.wgbs = new int[nVertices];
	}

	/**
	 * Caches coordinate arrays and the target position for calcVertexCost; a target at or above
	 * firstVirtualVertexId takes its position from its OverlayNode. When isSupported(1) is false
	 * the heuristic is switched off and lats/lons stay unset, which calcVertexCost tolerates
	 * because it reads them only for a non-zero factor.
	 */
	private void initAStar(int targetId) {
		Graph staticGraph = this.graph.getGraph();
		if (!staticGraph.isSupported(1)) {
			this.heuristicFactor = 0;
		} else {
			this.lats = staticGraph.getLats();
			this.lons = staticGraph.getLons();
			if (targetId < this.firstVirtualVertexId) {
				this.targetLat = this.lats[targetId];
				this.targetLon = this.lons[targetId];
			} else {
				OverlayNode nd = this.graph.getOverlayNode(targetId);
				this.targetLat = nd.getLat();
				this.targetLon = nd.getLon();
			}
		}
	}

	/* **************** FWD Traversal **************** */

	private boolean traverseInternal(int sourceId, int[] targetIds, double maxCost) {
	    /* *** collect vars needed for traverse in tight space for speed up *** */
	    Graph staticGraph = this.graph.getGraph();

        /* *** source vertex => insert phantom on map and direct outgoing edges into priority queue *** */
        int[] edgeEntries = staticGraph.getEdgeEntries();
        int[] edgeSourceIds = staticGraph.getEdgeSourceIds();
        int[] edgeTargetIds = staticGraph.getEdgeTargetIds();
        int[] edgeIds = staticGraph.getEdgeIds();
        byte[] edgeNoTurnBits = staticGraph.getEdgeNoTurnBits();

        // Replaced here, so target costs from an earlier traverse are gone once a new one starts.
        this.targetCostsMap = new IntDoubleHashMap(targetIds.length);
        final int targetId0 = targetIds[0];
        IntSet targetIdSet = null;
        // In one-to-many mode a set tracks targets still unsettled; each is removed when settled
        // and the search ends once the set is empty.
        boolean oneToManyMode = targetIds.length > 1;
        if (oneToManyMode) {
            targetIdSet = new IntSet(targetIds.length * 2);
            for (int targetId : targetIds) {
                targetIdSet.add(targetId);
            }
        }

        // A negative value makes vertex 0 look settled, so no edge to it is ever queued.
        this.wgbs[0] = -1;

        // The source enters at cost 0 with firstVirtualEdgeIdx-1 as its incoming edge, which
        // becomes the root marker makePath stops on.
        this.pqInsertOrUpdate(this.firstVirtualEdgeIdx-1, 0, sourceId);
		while (this.pqSize > 0) {
			/* *** get best value from prio queue *** */
			this.pqRemove();
			int targetId = this.pqrTargetId;
			// Overwrites the heap slot pqRemove left behind; from now on wgbs[targetId] < 0 and
			// the vertex is never queued again.
			this.wgbs[targetId] = pqrEdgeIdx | 0x80000000;

			/* *** terminate at target *** */
			if (oneToManyMode) {
			    if (targetIdSet.contains(targetId)) {
			        targetIdSet.remove(targetId);
                    this.targetCostsMap.put(targetId, this.pqrCostR);
                }
			    if (targetIdSet.getSize() == 0)
                    return true;
            } else {
                if (targetId == targetId0) {
                    this.targetCostsMap.put(targetId, this.pqrCostR);
                    return true;
                }
            }

            /* *** overlay vertices are expanded via their overlay edges *** */
            int nextSourceId = targetId;
            // Overlay vertices have no static edge list, so they expand only through their overlay
            // edges.
            if(nextSourceId>=this.firstVirtualVertexId) {
                this.expandOverlayGraphVertex(nextSourceId, this.pqrCostR, maxCost);
                continue;
            }

            /* *** foreach outgoing edge of current vertex, also those that become virtually vailable due to ramps*** */
            int edgeIdx = edgeEntries[nextSourceId];
            // Bit k of the incoming edge's mask forbids the k-th outgoing edge in stored order;
            // noTurnBit walks the mask. Example: mask 0b101 blocks the first and third outgoing
            // edges. A vertex reached by an overlay edge uses the mask of its underlying static
            // edge.
            int noTurnBit = 1;
            int noTurnBits = 0;
            if(this.pqrEdgeIdx<this.firstVirtualEdgeIdx) {
                noTurnBits = edgeNoTurnBits[this.pqrEdgeIdx];
            } else {
                OverlayEdge s = this.graph.getOverlayEdge(this.pqrEdgeIdx);
                noTurnBits = edgeNoTurnBits[s.getEdgeIdx()];
            }
            // Edges are stored grouped by source vertex from edgeEntries[v], so the loop runs
            // until the source id changes.
            do {
                int pqIdx = edgeIdx;
                /* *** real or virtual edge? *** */
                double costs = this.calcEdgeCost(edgeIdx);
                // A ramp replaces the target, cost and queued edge index with those of the overlay
                // edge, while the one-way and turn checks below still test the static edge.
                OverlayEdge s = this.graph.getEdgeRamp(edgeIdx);

                if( s!=null) {
                    targetId = s.getTargetId();
                    costs = this.findShortestPath ? s.getKm() : s.getH();
                    pqIdx = s.getIdx();
                } else {
                    targetId = edgeTargetIds[edgeIdx];
                }


                /* *** did we arrive at already settled vertex? *** */
                if (this.wgbs[targetId] >= 0) {
                    boolean mayTurn = true;
                    /* *** is turn allowed? *** */
                    if ((noTurnBits != 0) && !this.ignoreRestrictions) {
                        mayTurn &= (noTurnBits & noTurnBit) == 0;
                    }
                    /* *** oneWay? *** */
                    if(!this.ignoreOneWays) {
                        // Blocks the edge when its id has the sign bit set and the lowest bit
                        // clear.
                        mayTurn &= ((edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE);
                    }
                    if (mayTurn) {
                        costs = costs + this.pqrCostR;

                        // maxCost is a strict bound: a total exactly at maxCost is not queued.
                        if (costs < maxCost) {
                            this.pqInsertOrUpdate(pqIdx, costs, targetId);
                        }
                    }
                }

                ++edgeIdx;
                noTurnBit = noTurnBit << 1;
            } while (nextSourceId == edgeSourceIds[edgeIdx]);

            /* *** handle overlay edges for actual node, e.g. a road descending into a tunnel via ramp *** */
                OverlayEdge[] virtualEdges = this.graph.getOutgoingVirtualEdges(nextSourceId);
                // These overlay edges skip the one-way and turn checks applied to static edges
                // above.
                if (virtualEdges != null) {
                    for (OverlayEdge oe : virtualEdges) {
                        double costs = this.pqrCostR + (this.findShortestPath ? oe.getKm() : oe.getH());
                        if (this.wgbs[oe.getTargetId()] >= 0 && costs < maxCost) {
                            this.pqInsertOrUpdate(oe.getIdx(), costs, oe.getTargetId());
                        }
                    }
                }
        }
		return false; /* all reached, but not target */
	}

	/**
	 * Expands an overlay vertex through getOutgoingOverlayEdges, testing only the one-way bits of
	 * each edge's underlying static edge and no turn restrictions. Costs add the overlay edge's km
	 * or hours to fromCost under the same strict maxCost bound.
	 */
	private void expandOverlayGraphVertex(int sourceId, double fromCost, double maxCost) {
        /* *** an overlay vertex may have a number of virtual outgoing edges *** */
        OverlayEdge[] outgoingOverlayEdges = this.graph.getOutgoingOverlayEdges(sourceId);
        if (null == outgoingOverlayEdges) return;

        Graph staticGraph = this.graph.getGraph();
        for(int i=0;i<outgoingOverlayEdges.length;i++) {
            OverlayEdge s = outgoingOverlayEdges[i];
            int targetId = s.getTargetId();
            /* *** did we arrive at already settled vertex? *** */
            if (this.wgbs[targetId] >= 0) {
                boolean mayTurn = true;
                /* *** oneWay? *** */
                if(!this.ignoreOneWays) {
                    mayTurn = (staticGraph.getEdgeIds()[s.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE;
                }
                if (mayTurn) {
                    double cost = fromCost + (this.findShortestPath ? s.getKm() : s.getH());
                    if (cost < maxCost) {
                        this.pqInsertOrUpdate(s.getIdx(), cost, s.getTargetId());
                    }

                }
            }

        }
    }

    /**
	 * Heuristic estimate from the given vertex to the target, zero if the heuristic is disabled.
	 */
	protected double calcVertexCost(int vertexId) {
		double h = 0;
		if (this.heuristicFactor != 0) {
			float lat; float lon;
			if(vertexId<this.firstVirtualVertexId) {
				lat = this.lats[vertexId];
				lon = this.lons[vertexId];
			} else {
				OverlayNode nd = graph.getOverlayNode(vertexId);
				lat = nd.getLat();
				lon = nd.getLon();
			}
			h = GeoUtils.calcDistanceEuklidCoarse(lat, lon, this.targetLat, this.targetLon);
			h *= this.heuristicFactor;
		}
		return h;
	}

	/**
	 * Static edge cost from the km or hour array chosen in initParams; ramp and overlay edges take
	 * their cost from OverlayEdge instead.
	 */
	protected double calcEdgeCost(int edgeIdx) {
        return this.edgeCosts[edgeIdx];
	}

	/* **************** Prio Queue ****************/

	private void pqGrow() {
		// Grows linearly by PQ_INITIAL_CAPACITY and copies all four arrays so their lengths stay
		// equal.
		this.pqCapacity += PQ_INITIAL_CAPACITY;
		this.pqEdgeIdxs = Arrays.copyOf(this.pqEdgeIdxs, this.pqCapacity);
		this.pqCostsR = Arrays.copyOf(this.pqCostsR, this.pqCapacity);
		this.pqCostsH = Arrays.copyOf(this.pqCostsH, this.pqCapacity);
		this.pqTargetIds = Arrays.copyOf(this.pqTargetIds, this.pqCapacity);
		this.log.debug("Priority queue capacity increased to " + this.pqCapacity);
	}

	/**
	 * wgbs[targetId] picks the case: 0 appends a new entry at pqSize+1, a positive slot is a
	 * decrease-key applied only when costR is strictly lower. Callers pass only vertices with wgbs
	 * >= 0.
	 */
	private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
		int pqPos = this.wgbs[targetId];
		if (0 == pqPos) { /* not in queue .. */
			pqPos = ++this.pqSize;
			// Growing once pqSize reaches capacity keeps index pqSize in range, since slot 0 is
			// unused.
			if (this.pqSize >= this.pqCapacity) {
				this.pqGrow();
			}
			this.pqEdgeIdxs[pqPos] = edgeIdx;
			this.pqCostsR[pqPos] = costR;
			// The heuristic is computed once per vertex here and reused on later updates.
			this.pqCostsH[pqPos] = costR + this.calcVertexCost(targetId);
			this.pqTargetIds[pqPos] = targetId;
			this.wgbs[targetId] = pqPos;
		} else if (this.pqCostsR[pqPos] > costR) {
			// Keeps the stored heuristic part. Example: R=10 and H=14 give h=4, so a new costR of
			// 7 stores H=11.
			double costH = this.pqCostsH[pqPos] - this.pqCostsR[pqPos]; /* without H(v) */
			this.pqEdgeIdxs[pqPos] = edgeIdx;
			this.pqCostsR[pqPos] = costR;
			this.pqCostsH[pqPos] = costR + costH;
			// no need to adjust targetId
		} else {
			return; /* equal or larger costs on all insert, no update */
		}
		// A new entry or a lowered key can only need to move up.
		this.pqUpheap(pqPos);
	}

	/**
	 * Moves the last entry to the root and sifts it down. pqSwap leaves the removed vertex's wgbs
	 * pointing at the old last slot, so the caller must overwrite it at once, as traverseInternal
	 * does when settling. Requires pqSize > 0.
	 */
	private void pqRemove() {
		this.pqrEdgeIdx = this.pqEdgeIdxs[1];
		this.pqrTargetId = this.pqTargetIds[1];
		this.pqrCostR = this.pqCostsR[1];
		this.pqSwap(1, this.pqSize);
		this.pqSize--;
		this.pqDownheap(1);
	}

	/**
	 * Swaps all four arrays, then rewrites both vertices' wgbs slots to keep them pointing at
	 * their new positions.
	 */
	private void pqSwap(int pos1, int pos2) {
		int edgeIdx1 = this.pqEdgeIdxs[pos1];
        int targetId1 = this.pqTargetIds[pos1];
        double costR1 = this.pqCostsR[pos1];
        double costH1 = this.pqCostsH[pos1];

		int edgeIdx2 = this.pqEdgeIdxs[pos2];
		int targetId2 = this.pqTargetIds[pos2];
		double costR2 = this.pqCostsR[pos2];
		double costH2 = this.pqCostsH[pos2];

		this.pqEdgeIdxs[pos1] = edgeIdx2;
		this.pqTargetIds[pos1] = targetId2;
		this.pqCostsR[pos1] = costR2;
		this.pqCostsH[pos1] = costH2;

		this.pqEdgeIdxs[pos2] = edgeIdx1;
		this.pqTargetIds[pos2] = targetId1;
		this.pqCostsR[pos2] = costR1;
		this.pqCostsH[pos2] = costH1;

        this.wgbs[targetId1] = pos2;
		this.wgbs[targetId2] = pos1;
	}

	/**
	 * Sifts up by pqCostsH and stops only when the parent is strictly cheaper, so equal keys move
	 * above their parent.
	 */
	private void pqUpheap(int pos) {
		int parentPos;
		while (pos != 1) {
			parentPos = pos >> 1;
			if (this.pqCostsH[parentPos] < this.pqCostsH[pos]) {
				break;
			}
			this.pqSwap(pos, parentPos);
			pos = parentPos;
		}
	}

	/**
	 * Takes the cheaper child, the right one only if strictly cheaper, and swaps down until the
	 * entry is strictly cheaper than it or has no children.
	 */
	private void pqDownheap(int pos) {
		for (int childPos = pos << 1; childPos <= this.pqSize; childPos = pos << 1) {
			final int childRightPos = childPos + 1; // right child
			if (childRightPos <= this.pqSize) { // has right child?
				if (this.pqCostsH[childRightPos] < this.pqCostsH[childPos]) {
					childPos = childRightPos;
				}
			}
			if (this.pqCostsH[pos] < this.pqCostsH[childPos]) {
				break;
			}
			this.pqSwap(pos, childPos);
			pos = childPos;
		}
	}


}
