package de.cm.osm2po.routing;

import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;

/**
 * <p>
 * Multi-level Dijkstra/A* router computing shortest or fastest paths (one-to-one)
 * on an overlay graph.
 * </p><p>
 * Vertices with an ID at or above the first virtual vertex ID and edges with an index
 * at or above the first virtual edge index belong to the overlay graph. Ramps are
 * virtual edges replacing original edges that lead into the overlay graph.
 * </p><p>
 * Edge levels are taken from the {@link MlgExtension} matching the routing parameters.
 * Lower level edges are only expanded near the source or the target.
 * </p>
 */
public class OverlayMultilevelEdgeRouter extends AbstractRouter<OverlayGraph> implements VisitedVerticesAware {

	/**
	 * Growth step for the priority queue arrays as well; pqGrow adds this many slots each time, it
	 * never doubles.
	 */
	private static final int PQ_INITIAL_CAPACITY = 100000; // about 100k

	// Priority Queue
	private int pqSize;
	private int pqCapacity;

	/**
	 * Binary heap stored from index 1, so a parent sits at pos >> 1 and its children at pos << 1
	 * and (pos << 1) + 1; slot 0 is never used.
	 */
	private int[] pqIdxs;

	private double[] pqCostsR; // real costs
	/**
	 * Heap order key: real cost plus the A* estimate. Only pqCostsR is carried forward as the cost
	 * of the path so far.
	 */
	private double[] pqCostsH; // heuristic

	// predecessor edges
	private int[] ses;
	/**
	 * Edge whose target equals the requested target, or -1 when the search ran out without
	 * reaching it.
	 */
	private int targetEdgeIdx;

	// Priority Queue Removals
	private int pqrEdgeIdx;
	private double pqrCostsR;

	private int firstVirtualVertexId;
	private int firstVirtualEdgeIdx;

	private float[] edgeCosts;

	private float[] lats;
	private float[] lons;
	private float targetLat;
	private float targetLon;

	public OverlayMultilevelEdgeRouter(OverlayGraph graph, Log log) {
		super(graph, log);
		this.firstVirtualEdgeIdx = graph.getFirstVirtualEdgeIdx();
		this.firstVirtualVertexId = graph.getFirstVirtualVertexId();
	}

	/**
	 * Zero disables the heuristic, which makes the search a plain Dijkstra.
	 */
	private double heuristicFactor = 0;

	/* Level of each edge as provided by the MlgExtension.
	 * All levels are zero if the graph has no matching extension.
	 */
	private byte[] edgeLevels;

	private double sourceLat;
	private double sourceLon;

	/** Cell size at level one, derived from the extension's
	 * max cell size and its number of levels. */
	private double level1CellSize;
	private double localityFactor;
	private boolean findShortestPath;
	private boolean ignoreRestrictions;
	private boolean ignoreOneWays;

	@Override
	public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
		if (null == constraints) {
			constraints = new RouterConstraints();
		}
		// Only targetIds[0] is used below, so an empty target array fails with an index exception.
		if (constraints.targetIds.length > 1) {
			throw new IllegalArgumentException("OneToMany-Routing with more than One Target not supported");
		}
		initParams(params);
		initAstarAndLevels(constraints.targetIds[0]);
		initPqAndSes();

		// source position for the locality check
		if (sourceId < firstVirtualVertexId) {
			sourceLat = lats[sourceId];
			sourceLon = lons[sourceId];
		} else {
			OverlayNode nd = graph.getOverlayNode(sourceId);
			sourceLat = nd.getLat();
			sourceLon = nd.getLon();
		}

		if (sourceId < firstVirtualVertexId) {
			// firstVirtualEdgeIdx - 1 is written into ses as the predecessor of the first edges;
			// makePath stops when it reaches this value.
			expandStartVertex(sourceId, firstVirtualEdgeIdx - 1, constraints.maxCost);
		} else {
			expandVirtualVertex(sourceId, firstVirtualEdgeIdx - 1, 0, constraints.maxCost);
		}
		targetEdgeIdx = traverseInternal(constraints.targetIds[0], constraints.maxCost);
		return targetEdgeIdx >= 0;
	}

	private void initParams(RouterParameters params) {
		if (null == params) {
			params = new RouterParameters();
		}
		findShortestPath = params.isFindShortestPath();
		ignoreRestrictions = params.isIgnoreRestrictions();
		ignoreOneWays = params.isIgnoreOneWays();
		heuristicFactor = params.getHeuristicFactor();
		localityFactor = params.getLocalityFactor();

		if (findShortestPath) {
			edgeCosts = graph.getGraph().getEdgeCostsKm();
		} else {
			edgeCosts = graph.getGraph().getEdgeCostsH();
			// In the fastest mode costs are hours, so the distance estimate is scaled down by 110
			// to keep it in the same unit as the edge costs.
			heuristicFactor /= 110d;
		}
	}

	private void initAstarAndLevels(int targetId) {
		Graph staticGraph = graph.getGraph();
		if (!staticGraph.isSupported(1)) { // LatLon support
			throw new IllegalStateException("Graph does not support LatLon");
		}
		lats = staticGraph.getLats();
		lons = staticGraph.getLons();

		if (targetId < firstVirtualVertexId) {
			targetLat = lats[targetId];
			targetLon = lons[targetId];
		} else {
			OverlayNode nd = graph.getOverlayNode(targetId);
			targetLat = nd.getLat();
			targetLon = nd.getLon();
		}

		// Each routing option sets one bit, so every combination selects its own extension;
		// shortest with one ways ignored gives 0b0011.
		byte extensionId = 0b0000;
		if (findShortestPath) {
			extensionId |= 0b0001;
		}
		if (ignoreOneWays) {
			extensionId |= 0b0010;
		}
		if (ignoreRestrictions) {
			extensionId |= 0b0100;
		}

		String extensionName = MlgExtension.class.getSimpleName() + "#" + extensionId;
		MlgExtension mlx = staticGraph.getExtension(MlgExtension.class, extensionId);
		if (null == mlx) {
			log.warn("Graph does not support Extension " + extensionName + ". Setting all Levels to Zero");
			// All-zero levels let every edge pass the level check, so the search expands the full
			// graph.
			edgeLevels = new byte[staticGraph.getEdgeIds().length];
		} else {
			edgeLevels = mlx.getBytes();

			// the cell size halves with each level below the top level
			level1CellSize = mlx.getMaxCellSize() / Math.pow(2d, mlx.getNumberOfLevels() - 1);
			log.info("MultiLevelExtension " + extensionName + " loaded");
			log.debug(mlx.toString());
		}
	}

	private void initPqAndSes() {
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;

		pqIdxs = new int[pqCapacity];
		pqCostsR = new double[pqCapacity];
		pqCostsH = new double[pqCapacity];

		// Predecessor table over original and overlay edge indices alike. Zero means the edge has
		// not been queued yet, so edge 0 can never be recorded as a predecessor.
		ses = new int[graph.getLastVirtualEdgeIdx() + 1];
	}

	private void expandStartVertex(int vertexId, int fromEdgeIdx, double maxCost) {
		Graph staticGraph = graph.getGraph();
		int[] edgeIds = staticGraph.getEdgeIds();
		int[] edgeTargetIds = staticGraph.getEdgeTargetIds();
		// uTurn id has no meaning because it's the start/source vertex

		// find all out-going edges and expand
		int[] edgeIdxs = staticGraph.findOutgoingEdges(vertexId);
		for (int i = 0; i < edgeIdxs.length; i++) {
			int edgeIdx = edgeIdxs[i];
			// A ramp takes the queue slot, target and cost of the original edge, so the search
			// continues in the overlay graph.
			int pqIdx = edgeIdx; // replaced below if the edge has a ramp
			int targetId = edgeTargetIds[edgeIdx];
			double costR = edgeCosts[edgeIdx];

			// a ramp replaces the original edge
			OverlayEdge s = graph.getEdgeRamp(edgeIdx);
			if (s != null) {
				pqIdx = s.getIdx();
				targetId = s.getTargetId();
				costR = (findShortestPath) ? s.getKm() : s.getH();
			}
			boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);

			if (!(isWrongWay && !ignoreOneWays)) {
				double costH = costR + calcVertexCost(targetId);
				if (costR < maxCost) {
					pqInsert(pqIdx, costR, costH);
					ses[pqIdx] = fromEdgeIdx;
				}
			}
		}
	}

	private void expandVirtualVertex(int virtualVertexId, int fromEdgeIdx, double fromCost, double maxCost) {
		Graph staticGraph = graph.getGraph();
		OverlayEdge fromOverlayEdge = graph.getOverlayEdge(fromEdgeIdx);
		// Only an overlay predecessor yields a u-turn vertex; for an original edge or the start
		// marker, 0 is used.
		int uturnId = (fromOverlayEdge != null) ? fromOverlayEdge.getSourceId() : 0;

		OverlayEdge[] outgoingOverlayEdges = graph.getOutgoingOverlayEdges(virtualVertexId);

		for (int i = 0; i < outgoingOverlayEdges.length; i++) {
			OverlayEdge s = outgoingOverlayEdges[i];
			if (ses[s.getIdx()] == 0 && s.getTargetId() != uturnId) {
				// edge not yet queued plus no uturn
				boolean mayTurn = true;

				// wrong way on a oneway
				if (!ignoreOneWays) {
					// The mask keeps the sign bit and bit 0; the edge is wrong way only when the
					// sign bit is set and bit 0 is clear.
					mayTurn = (staticGraph.getEdgeIds()[s.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE;
				}

				if (mayTurn) {
					double costR = fromCost + ((findShortestPath) ? s.getKm() : s.getH());
					double costH = costR + calcVertexCost(s.getTargetId());

					if (costR < maxCost) {
						pqInsert(s.getIdx(), costR, costH);
						ses[s.getIdx()] = fromEdgeIdx;
					}
				}
			}
		}
	}

	private int traverseInternal(int toTargetId, double maxCost) {
		Graph staticGraph = graph.getGraph();
		int[] edgeEntries = staticGraph.getEdgeEntries();

		int[] edgeSourceIds = staticGraph.getEdgeSourceIds();
		int[] edgeTargetIds = staticGraph.getEdgeTargetIds();
		int[] edgeIds = staticGraph.getEdgeIds();
		byte[] edgeNoTurnBits = staticGraph.getEdgeNoTurnBits();

		// An edge can be queued only once because ses is set when it is inserted, so each removal
		// is final and needs no check for a stale entry.
		while (pqSize > 0) {
			pqRemove();
			int fromEdgeIdx = pqrEdgeIdx;
			int targetId = 0;
			int uturnId = 0;
			int fromLevel = 0;

			// original edge vs overlay edge
			if (fromEdgeIdx < firstVirtualEdgeIdx) {
				targetId = edgeTargetIds[fromEdgeIdx];
				uturnId = edgeSourceIds[fromEdgeIdx];
				// Level of the edge just settled, capped by how far its target lies from the
				// source or target; after that only edges at this level or higher are expanded.
				fromLevel = edgeLevels[pqrEdgeIdx];
				int maxLevel = localityLevel(targetId);
				if (maxLevel < fromLevel) {
					fromLevel = maxLevel;
				}
			} else {
				OverlayEdge s = graph.getOverlayEdge(fromEdgeIdx);
				targetId = s.getTargetId();
				uturnId = s.getSourceId();
			}

			// target reached
			if (toTargetId == targetId) {
				// The search stops at the first settled edge that ends at the target; with a
				// heuristic that never overestimates this is the best path.
				return fromEdgeIdx;
			}

			int sourceId = targetId;
			if (sourceId >= firstVirtualVertexId) { // virtual vertex
				expandVirtualVertex(sourceId, fromEdgeIdx, pqrCostsR, maxCost);
			} else {
				// Outgoing edges of a vertex are stored next to each other starting at
				// edgeEntries[sourceId]; the do loop walks them until the source id changes.
				int toEdgeIdx = edgeEntries[sourceId];

				// restrictions and oneways
				int noTurnBits = 0;
				// Bit k of noTurnBits forbids the turn into the k-th outgoing edge of this vertex,
				// so the bit shifts along with toEdgeIdx.
				int noTurnBit = 1; // bit of the first outgoing edge
				if (fromEdgeIdx < firstVirtualEdgeIdx) {
					// For an overlay edge the turn bits come from the original edge it was built
					// from.
					noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
				} else {
					OverlayEdge s = graph.getOverlayEdge(pqrEdgeIdx);
					noTurnBits = edgeNoTurnBits[s.getEdgeIdx()];
				}

				do {
					int toLevel = edgeLevels[toEdgeIdx];
					// Lower level edges are skipped away from the source and target, and edges
					// already queued are never added again.
					OverlayEdge s = graph.getEdgeRamp(toEdgeIdx);
					if (toLevel >= fromLevel && ses[toEdgeIdx] == 0
							&& (null == s || ses[s.getIdx()] == 0)) {
						int pqIdx = toEdgeIdx;
						double costR = edgeCosts[toEdgeIdx];

						if (s != null) {
							targetId = s.getTargetId();
							costR = (findShortestPath) ? s.getKm() : s.getH();
							pqIdx = s.getIdx();
						} else {
							targetId = edgeTargetIds[toEdgeIdx];
						}
						if (uturnId != targetId) { // no u-turn
							boolean mayTurn = true;
							if (noTurnBits != 0 && !ignoreRestrictions) {
								mayTurn &= (noTurnBits & noTurnBit) == 0; // noTurnBits = prohibitions
							}
							// Same wrong-way test as in expandVirtualVertex.
							if ((edgeIds[toEdgeIdx] & 0x80000001) == Integer.MIN_VALUE) {
								// wrong way on a oneway
								mayTurn &= ignoreOneWays;
							}
							if (mayTurn) {
								costR += pqrCostsR;
								double costH = costR + calcVertexCost(targetId);
								if (costR < maxCost) {
									pqInsert(pqIdx, costR, costH);
									ses[pqIdx] = fromEdgeIdx;
								}
							}
						}
					}
					toEdgeIdx++;
					noTurnBit = noTurnBit << 1;
				} while (sourceId == edgeSourceIds[toEdgeIdx]);
			}
		}
		return -1;
	}

	@Override
	public boolean isVisited(int targetId) {
		if (targetEdgeIdx < 0) {
			return false;
		}
		if (targetEdgeIdx < firstVirtualEdgeIdx) {
			// Valid only after a traverse that reached its target; before that targetEdgeIdx is
			// -1.
			return graph.getGraph().getEdgeTargetIds()[targetEdgeIdx] == targetId;
		}
		OverlayEdge s = graph.getOverlayEdge(targetEdgeIdx);
		return s.getTargetId() == targetId;
	}

	/** Returns the indices of all edges of the path from source to the given target,
	 *  or null if the target was not reached. */
	@Override
	public int[] makePath(int targetId) {
		if (!isVisited(targetId)) {
			return null;
		}
		int edgeIdx = targetEdgeIdx;
		final int INITIAL_CAPACITY = 1_000;
		int[] pathIdxs = new int[INITIAL_CAPACITY];
		int n = 0;
		// The predecessor chain leads back to the start marker set in expandStartVertex or
		// expandVirtualVertex.
		while (edgeIdx != firstVirtualEdgeIdx - 1) { // firstVirtualEdgeIdx - 1 marks the start
			if (pathIdxs.length == n) {
				pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
			}
			pathIdxs[n++] = edgeIdx;
			edgeIdx = ses[edgeIdx];
		}
		// Cutting prepared buffer
		pathIdxs = Arrays.copyOf(pathIdxs, n);
		// reverse into source-to-target order
		int j = n - 1;
		for (int i = 0; i < j; i++, j--) {
			int z = pathIdxs[i];
			pathIdxs[i] = pathIdxs[j];
			pathIdxs[j] = z;
		}
		return pathIdxs;
	}

	@Override
	public final int[] getVisited() {
		int[] edgeTargetIds = graph.getGraph().getEdgeTargetIds();
		// Only original edges are scanned; overlay entries in ses are not reported.
		int len = edgeTargetIds.length - 1;
		int[] buffer = new int[len / 2];
		int n = 0;
		for (int edgeIdx = 0; edgeIdx < len; edgeIdx++) {
			// Predecessor 0 also counts as not visited here, because ses[edgeIdx] must be greater
			// than zero.
			if (ses[edgeIdx] > 0) {
				if (buffer.length < edgeIdx) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
				}
				buffer[n++] = edgeTargetIds[edgeIdx];
			}
		}
		return Arrays.copyOf(buffer, n);
	}

	/**
	 * A* heuristic: coarse distance to the target times the heuristic factor.
	 */
	private double calcVertexCost(int targetId) {
		double h = 0;
		if (heuristicFactor != 0) {

			float lat;
			float lon;

			if (targetId < firstVirtualVertexId) {
				lat = lats[targetId];
				lon = lons[targetId];
			} else {
				OverlayNode nd = graph.getOverlayNode(targetId);
				lat = nd.getLat();
				lon = nd.getLon();
			}

			if (heuristicFactor != 0) {
				h = GeoUtils.calcDistanceEuklidCoarse(lat, lon, targetLat, targetLon);
				h *= heuristicFactor;
			}
		}
		return h;
	}

	/** Returns the highest level allowed at the given vertex,
	 *  based on its distance to the source or the target, whichever is closer. */
	private int localityLevel(int vertexId) {
		// Reads lats and lons directly, so it is called only for non-virtual vertices.
		final double lat = lats[vertexId];
		final double lon = lons[vertexId];

		final double deltaLatSource = sourceLat - lat;
		final double deltaLonSource = sourceLon - lon;
		final double deltaLatTarget = targetLat - lat;
		final double deltaLonTarget = targetLon - lon;

		final double deltaLatSourceAbs = deltaLatSource > 0d ? deltaLatSource : 0d - deltaLatSource;
		final double deltaLonSourceAbs = deltaLonSource > 0d ? deltaLonSource : 0d - deltaLonSource;
		final double deltaLatTargetAbs = deltaLatTarget > 0d ? deltaLatTarget : 0d - deltaLatTarget;
		final double deltaLonTargetAbs = deltaLonTarget > 0d ? deltaLonTarget : 0d - deltaLonTarget;

		// Manhattan distance in degrees: cheap, and precise enough for picking a level.
		final double distSource = deltaLatSourceAbs + deltaLonSourceAbs;
		final double distTarget = deltaLatTargetAbs + deltaLonTargetAbs;

		double dist = distSource < distTarget ? distSource : distTarget;

		if (localityFactor != 0) {
			dist *= localityFactor;
		}

		final long EXP_BIT_MASK = 0x7FF0000000000000L;
		final int EXP_BIAS = 1023;
		final int SIGNIFICAND_WIDTH_MINUS_ONE = 52;

		// 1 + floor(log2(dist / level1CellSize)) via the double's exponent
		long rawBits = Double.doubleToRawLongBits(dist / level1CellSize);
		return 1 + (int) (((rawBits & EXP_BIT_MASK) >> SIGNIFICAND_WIDTH_MINUS_ONE) - EXP_BIAS);
	}

	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqIdxs = Arrays.copyOf(pqIdxs, pqCapacity);
		pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	private void pqInsert(int edgeIdx, double costsR, double costsH) {
		int pqPos = ++pqSize;
		// Because of the 1-based layout, pqSize must stay below pqCapacity, so the arrays grow
		// before the new slot is written.
		if (pqSize >= pqCapacity) {
			pqGrow();
		}
		pqIdxs[pqPos] = edgeIdx;
		pqCostsR[pqPos] = costsR;
		pqCostsH[pqPos] = costsH;
		pqUpheap(pqPos);
	}

	private void pqRemove() {
		pqrEdgeIdx = pqIdxs[1];
		pqrCostsR = pqCostsR[1];
		// The last element moves to the root and sinks down; the removed root is read before the
		// swap.
		pqSwap(1, pqSize);
		--pqSize;
		pqDownheap(1);
	}

	private void pqSwap(int pos1, int pos2) {
		//@formatter:off
		int idx1 = pqIdxs[pos1]; double costsR1 = pqCostsR[pos1]; double costsH1 = pqCostsH[pos1];
		int idx2 = pqIdxs[pos2]; double costsR2 = pqCostsR[pos2]; double costsH2 = pqCostsH[pos2];
		pqIdxs [pos1] = idx2; pqCostsR[pos1] = costsR2; pqCostsH[pos1] = costsH2;
		pqIdxs [pos2] = idx1; pqCostsR[pos2] = costsR1; pqCostsH[pos2] = costsH1;
		//@formatter:on
	}

	private void pqUpheap(int pos) {
		while (pos != 1) {
			int parentPos = pos >> 1;
			// A strict comparison lets equal keys move up past their parent.
			if (pqCostsH[parentPos] < pqCostsH[pos]) {
				break;
			}
			pqSwap(pos, parentPos);
			pos = parentPos;
		}
	}

	private void pqDownheap(int pos) {
		int childPos = pos << 1;
		while (childPos <= pqSize) {
			int childRightPos = childPos + 1;
			if (childRightPos <= pqSize) {
				if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
					childPos = childRightPos;
				}
			}
			// Stops only when the parent is strictly cheaper, so equal keys keep swapping down.
			if (pqCostsH[pos] < pqCostsH[childPos]) {
				break;
			}
			pqSwap(pos, childPos);
			pos = childPos;
			childPos = pos << 1;
		}
	}
}
