/*
 * Computes least-cost routes on a Graph whose edges are grouped by source vertex. It settles
 * vertices in Dijkstra order from one source until a single target, all of several targets, or the
 * cost limit is reached. traverse sets the parameters, the optional A* heuristic and fresh queue
 * state in that order, pushes the source's edges, then loops pop, settle and relax. The 1-based
 * binary min-heap is keyed by real plus heuristic cost, and its slots are tied to vertices through
 * vertexState, which also stores each vertex's settling edge. After a traverse, makePath,
 * getVisited, isVisited and the target getters read that shared state until the next traverse
 * replaces it.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.IntDoubleHashMap;
import de.cm.osm2po.primitives.IntSet;

import java.util.Arrays;

/**
 * A vertex oriented Dijkstra-Router with support for:
 * <ul>
 * <li>source to (many) targets
 * <li>reverse routing
 * <li>additional heuristic costs (A*)
 * </ul>
 *<p>
 *Methods of this class are <b>NOT</b> thread safe.
 */
public class VertexRouter extends AbstractRouter<Graph>
    implements VisitedVerticesAware, FoundTargetsAware, TargetCostsAware {

  
  /**
   * Initial heap array length and also the growth step in pqGrow; slot 0 is never used, so the
   * heap holds at most capacity-1 entries.
   */
  private static final int PQ_INITIAL_CAPACITY = 10000;

  
  /** Size of the priority queue */
  private int pqSize;
  
  /** Length of priority queue arrays */
  private int pqCapacity;
  
  /** The edge idx leading to the vertex queued at the corresponding heap position */
  private int[] pqEdgeIdxs;
  
  /**
   * All real (road) costs in priority queue.
   * <p>
   * Indexed by heap position.
   */
  private double[] pqCostsR;

  /**
   * All total (A*) costs in priority queue.<br/>
   * Real cost plus heuristic cost.
   * <p>
   * Indexed by heap position.
   */
  private double[] pqCostsH;

  
  /** 
   * State per vertex.<br/>
   * 0: not reached yet, positive: position in the priority queue,
   * negative: settled, the lower 31 bits hold the edge idx leading to the vertex.
   */
  private int[] vertexState;
  

  /** The edge idx leading to the pqr-vertex (the one that has the minimum cost) */
  private int pqrEdgeIdx;

  /* The real cost of the pqr-vertex, that is: the total costs w/o the heuristic costs */ 
  private double pqrCostR;
  
  /** The cost array to use. */
  private float[] edgeCosts;

  /** A* support */
  private float[] lats, lons;
  /**
   * Coordinates of the single target, read in initAStar; the heuristic measures from each vertex
   * to this point.
   */
  private float targetLat, targetLon;
  
  
  public VertexRouter(Graph graph, Log log) {
    super(graph, log);
  }

  
  /**
   * Returns true once the target, or every target in one-to-many mode, is settled, and false when
   * the queue runs empty first, including when maxCost cuts off every path. constraints.targetIds
   * must hold at least one id, since its first entry is read.
   */
  public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters args) {    
    
    if(null == constraints)
      constraints = new RouterConstraints(); 
    
    initParams(args);
    
    // Must follow initParams, which sets heuristicFactor, and precede any queue insert, because
    // inserts call calcVertexCost on lats and lons.
    initAStar(constraints.targetIds);    
    
    // Resets the queue and all vertex states, discarding the previous run's results.
    this.initPqAndWgb();
    
    settleSourceVertex(sourceId, constraints.maxCost);
    
    return traverseInternal(constraints.targetIds, constraints.maxCost);
  }

   
  /**
   * Rebuilds the edge sequence by following each settled vertex's settling edge back to its
   * predecessor until the source's marker. Forward example: S -e1-> A -e2-> T yields [e2, e1]
   * while walking from T, then is reversed to [e1, e2]. Returns null for an unsettled vertex and
   * an empty array for the source itself.
   */
  public final int[] makePath(int toTargetId) {
    
    if(!isVisited(toTargetId))
      return null;
    
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    
    // In reverse mode vertices were reached across edges against their direction, so the
    // predecessor is the edge's target.
    if(findReverse)
      edgeSourceIds = graph.getEdgeTargetIds();

    final int INITIAL_CAPACITY = 1000;
    
    
    int[] pathIds = new int[INITIAL_CAPACITY];
    int n = 0, vertexId, edgeIdx;
    
    for(vertexId=toTargetId; ; vertexId = edgeSourceIds[edgeIdx]) {
      if(pathIds.length == n) {
        pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
      }
      
      // The source holds -1, whose lower 31 bits equal Integer.MAX_VALUE; that value ends the
      // walk.
      edgeIdx = vertexState[vertexId] & Integer.MAX_VALUE;
      if(edgeIdx == Integer.MAX_VALUE)
        break;
      pathIds[n++] = edgeIdx;
    }
    pathIds = Arrays.copyOf(pathIds, n);
    
    // Reverse routing already yields the edges in travel order from toTargetId toward the source,
    // so only forward results are flipped.
    if(!findReverse) {
    
      // reverse into source-to-target order
      for(int i=0, j=n-1; i<j; i++, j--) {
        int z = pathIds[i];
        pathIds[i] = pathIds[j];
        pathIds[j] = z;
      }
    }
    
    return pathIds;
    
  }
  
  /**
   * Collects every settled vertex id in ascending order, the source included; vertex 0 is skipped
   * because initPqAndWgb marks it settled. Since n is at most vertexId-1 here, growing whenever
   * the buffer is shorter than vertexId guarantees the write fits.
   */
  public final int[] getVisited() {
    
    int len = vertexState.length;
    int[] buffer = new int[len / 2];
    int n = 0;
    
    for(int vertexId=1; vertexId<len; vertexId++) {
      
      int edgeIdx = vertexState[vertexId];
      
      if(edgeIdx < 0) {
        
        if(buffer.length < vertexId)
          buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
        
        buffer[n++] = vertexId;
      }
    }    
    return Arrays.copyOf(buffer, n);
  }
  

  /**
   * Only settled vertices count; queued ones still hold 0 or a positive position and give false,
   * as do ids outside 1..length-1.
   */
  public boolean isVisited(int vertexId) {

    if(vertexId < 1 || vertexId > vertexState.length-1)
      return false;
    
    return vertexState[vertexId] < 0;
  }

  /**
   * Real costs of the targets settled in the last traverse, keyed by vertex id; recreated in
   * traverseInternal.
   */
  private IntDoubleHashMap targetCostsMap;  
  
  public double getTargetCost(int vertexId) {
    
    double cost = targetCostsMap.get(vertexId);
    
    if(Double.NaN == cost)
      return Double.NaN;
    
    return cost;
  }

  /**
   * The keys are exactly the targets settled before the search stopped.
   */
  public int[] getVisitedTargetIds() {
    return targetCostsMap.getKeys();
  }

  
  /**
   * Zero means no A*; initParams and initAStar may rescale it or set it to zero.
   */
  private double heuristicFactor = 0;
  private boolean findShortestPath;
  private boolean resetOnZero;
  private boolean findReverse;
  
  private boolean ignoreRestrictions;
  private boolean ignoreOneWays;
  
  
  private void initPqAndWgb()  {

    pqSize = 0;
    this.pqCapacity = PQ_INITIAL_CAPACITY;
    pqEdgeIdxs = new int[pqCapacity];
    pqCostsR = new double[pqCapacity];
    pqCostsH = new double[pqCapacity];
    
    // The entry array has one slot per vertex id, so it also sizes vertexState.
    int nVertices = graph.getEdgeEntries().length;
    vertexState = new int[nVertices];
    // Marking vertex 0 settled keeps it out of the search and out of getVisited.
    vertexState[0] = -1;
  }

  private void initParams(RouterParameters args) {
    
    if(null == args)
      args = new RouterParameters();   
    
    this.findShortestPath = args.isFindShortestPath();
    this.findReverse = args.isFindReverse();
    this.resetOnZero = args.isResetOnZero();
    this.heuristicFactor = args.getHeuristicFactor();
    
    this.ignoreRestrictions = args.isIgnoreRestrictions();
    this.ignoreOneWays = args.isIgnoreOneWays();
    
    // Throws when the graph reports no support for reverse routing.
    if(findReverse && !graph.isSupported(8))
      throw new IllegalStateException("Graph does not support reverse routing");
    
    if(findShortestPath) {
      edgeCosts = graph.getEdgeCostsKm();
    } 
    else {
      edgeCosts = graph.getEdgeCostsH();
      heuristicFactor /= 110.0; // ~ 110 for km -> cost
    }
  }
  
  /**
   * Prepares internal arrays for use of A*.<br/>
   * A* requires coordinates for every vertex.<br/>
   * <p>
   * <i>Initializes the variables: lats, lons <i>and</i> targetLat, targetLon.</i>
   */
  private void initAStar(int[] targetIds) {
    
    if(heuristicFactor == 0)
      return;
    
    // Without coordinates the distance estimate cannot be computed, so the search runs as plain
    // Dijkstra.
    if(!graph.isSupported(1)) {
      heuristicFactor = 0;
      log.debug("AStar (heuristicFactor) disabled. Graph does not support coordinates");
      return;
    }
    
    // The distance estimate needs one target point, so several targets turn it off.
    if(targetIds.length > 1) {
      heuristicFactor = 0;
      log.debug("AStar (heuristicFactor) disabled in OneToMany-Mode"); 
      return;
    }
    
      
    lats = graph.getLats();
    lons = graph.getLons();
    
    targetLat = lats[targetIds[0]];
    targetLon = lons[targetIds[0]];
  }

  /**
   * Determines all outgoing edges of the source vertex and pushes them into the queue<br/>
   * <i>Initializes the priority queue and the outgoing edges of the source vertex.</i>
   */
  private void settleSourceVertex(int sourceId, double maxCost) {

    int[] edgeEntries = graph.getEdgeEntries();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();
    int[] edgeIds = graph.getEdgeIds();

    int[] edgeEntriesR = graph.getEdgeEntriesR();
    int[] edgeIdxsR = graph.getEdgeIdxsR();
    
    if(findReverse) {
      edgeSourceIds = graph.getEdgeTargetIds();
      edgeTargetIds = graph.getEdgeSourceIds();
    }
    
    // -1 marks the source settled and gives makePath its stop value.
    vertexState[sourceId] = -1;
    
    int edgeIdxIdx = 0;
    int edgeIdx;
    if(findReverse) {
      // edgeEntriesR gives this vertex's first slot in edgeIdxsR, which maps slots to the indexes
      // of edges ending at the vertex.
      edgeIdxIdx = edgeEntriesR[sourceId];
      edgeIdx = edgeIdxsR[edgeIdxIdx];
    } else {
      edgeIdx = edgeEntries[sourceId];
    }
      
    // A vertex's edges are contiguous, so the scan ends at the first edge whose (possibly swapped)
    // source differs.
    while (edgeSourceIds[edgeIdx] == sourceId) {
      int targetId = edgeTargetIds[edgeIdx];
      if (vertexState[targetId] >= 0) {
        // wrong way: sign bit set, lowest bit clear
        boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;
        // Edge ids with the sign bit set and bit 0 clear are refused unless one-ways are ignored.
        if (!isWrongWay || ignoreOneWays) {          
          double cost = calcEdgeCost(edgeIdx, 0);
          // Negative costs exclude an edge; costs at or above maxCost are never queued.
          if(cost >= 0 && cost < maxCost) {
            pqInsertOrUpdate(edgeIdx, cost, targetId, edgeTargetIds);
          }
        }
      }
      if(findReverse) {
        edgeIdxIdx++;
        edgeIdx = edgeIdxsR[edgeIdxIdx];
      } else {
        edgeIdx++;
      }
    }
  }

  
  /**
   * The heart of the routing.<br/>
   * <i>Expands all outgoing edges for all visited vertices.</i>
   */
  private boolean traverseInternal(int[] targetIds, double maxCost) {
    
    int[] edgeEntries = graph.getEdgeEntries();
    int[] edgeSourceIds = graph.getEdgeSourceIds();
    int[] edgeTargetIds = graph.getEdgeTargetIds();
    int[] edgeIds = graph.getEdgeIds();
    byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();
    
    int[] edgeEntriesR = graph.getEdgeEntriesR();
    int[] edgeIdxsR = graph.getEdgeIdxsR();
    if(findReverse) {
      edgeSourceIds = graph.getEdgeTargetIds();
      edgeTargetIds = graph.getEdgeSourceIds();
      
      // Reverse mode reads the reverse restriction table so its bits match the order in which
      // edgeIdxsR lists edges.
      edgeNoTurnBits = graph.getEdgeNoTurnBitsR();
    }
    
    
    this.targetCostsMap = new IntDoubleHashMap(targetIds.length);
    
    int targetId0 = targetIds[0];
    IntSet targetIdSet = null;
    boolean oneToManyMode = targetIds.length > 1;
    if(oneToManyMode) {
      // Targets not yet settled; each is removed when settled, and the search ends once the set is
      // empty.
      targetIdSet = new IntSet(targetIds.length * 2);
      for(int targetId : targetIds)
        targetIdSet.add(targetId);
    }
    
    while (pqSize > 0) {

      // Pops the smallest total-cost entry into pqrEdgeIdx and pqrCostR.
      this.pqRemove(edgeTargetIds);
      
      final int fromEdgeIdx = this.pqrEdgeIdx;
      
      int targetId = edgeTargetIds[fromEdgeIdx];

      // Settles the vertex with the sign bit set and its settling edge in the lower 31 bits,
      // overwriting the heap position pqRemove left there.
      vertexState[targetId] = fromEdgeIdx | Integer.MIN_VALUE;


      if (oneToManyMode) {
        if(targetIdSet.contains(targetId)) {
          targetIdSet.remove(targetId);
          // Recorded costs are real costs, so A* ordering does not change them.
          targetCostsMap.put(targetId, pqrCostR);            
        }
        if (targetIdSet.getSize() == 0) {
          return true;
        }
      } else {
        if(targetId == targetId0) {
          targetCostsMap.put(targetId, pqrCostR);
          return true;
        }
      }
      
      
      int sourceId = targetId;

      int edgeIdxIdx = 0;
      int edgeIdx;
      if(findReverse) {
        edgeIdxIdx = edgeEntriesR[sourceId];
        edgeIdx = edgeIdxsR[edgeIdxIdx];
      } else {
        edgeIdx = edgeEntries[sourceId];
      }
      
      // Bit k of the arriving edge's restriction byte forbids the k-th edge iterated out of this
      // vertex; noTurnBit shifts in step with edgeIdx.
      int noTurnBits = edgeNoTurnBits[fromEdgeIdx];
      int noTurnBit = 1;
      
      do {

        targetId = edgeTargetIds[edgeIdx];
        if(vertexState[targetId] >= 0) {

          boolean mayTurn = true;
          if(noTurnBits != 0 && !ignoreRestrictions)
            mayTurn &= (noTurnBits & noTurnBit) == 0;
          if(!ignoreOneWays)
            mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;

          if(mayTurn) {

            double cost = calcEdgeCost(edgeIdx, fromEdgeIdx);
            if (cost >= 0) {
              // With resetOnZero a zero-cost edge restarts the total at 0: from a vertex at 5.0
              // the neighbor is queued at 0 instead of 5.0.
              if (cost > 0 || !resetOnZero)
                cost += pqrCostR;
              
              if(cost < maxCost) {
                pqInsertOrUpdate(edgeIdx, cost, targetId, edgeTargetIds);
              }
            }
          }
        }
        
        
        if(findReverse) {
          edgeIdxIdx++;
          edgeIdx = edgeIdxsR[edgeIdxIdx];
        } else {
          edgeIdx++;
        }

        noTurnBit <<= 1;
        
      } while (sourceId == edgeSourceIds[edgeIdx]);
    }
    // The queue emptied before the wanted targets were all settled.
    return false;
  }
  

  /** Heuristic (A*) cost from the given vertex to the target. */
  protected double calcVertexCost(int vertexId) {
    
      // Returns 0 when A* is off; otherwise the coarse Euclidean distance to the target times
      // heuristicFactor.
      double heuristicCosts = 0;
      
      if (heuristicFactor != 0) {
        heuristicCosts = GeoUtils.calcDistanceEuklidCoarse(lats[vertexId], lons[vertexId], targetLat, targetLon);
        heuristicCosts *= heuristicFactor;
      }

      return heuristicCosts;
  }

  
  /**
   * Returns the cost array chosen in initParams whatever fromEdgeIdx is, which is 0 for edges
   * leaving the source; both callers skip an edge whose result is negative.
   */
  protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
        return edgeCosts[edgeIdx];
  }

  /**
   * Increase every array-length of the priority queue arrays by PQ_INITIAL_CAPACITY slots.
   * That means this also creates new copies of the arrays.
   */
  private void pqGrow() {

    pqCapacity += PQ_INITIAL_CAPACITY;
    
    pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
    pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
    pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);

    log.debug("Priority queue capacity increased to "+pqCapacity);

  }

  
  /**
   * Queues targetId with costR if it is unqueued, or lowers its entry if costR is cheaper;
   * otherwise nothing changes. Callers only pass vertices whose state is 0 or positive.
   */
  private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId, int[] edgeTargetIds) {
    
    int pqPos = vertexState[targetId];
    
    
    if(0 == pqPos) { // Not yet inserted

      // Slots start at 1, and growing once pqSize reaches capacity keeps index pqSize inside the
      // arrays.
      pqPos = ++pqSize;
      if(pqSize >= pqCapacity) {
        pqGrow();
      }
      
      pqEdgeIdxs[pqPos] = edgeIdx;
      pqCostsR[pqPos] = costR;
      pqCostsH[pqPos] = costR + calcVertexCost(targetId);
      
      vertexState[targetId] = pqPos;
    } 
    else if(pqCostsR[pqPos] > costR) { // Update if actual costs are lower
      
      // Keeps the vertex's heuristic share: total 12 with real 8 lowered to real 6 becomes total
      // 10.
      double costH = pqCostsH[pqPos] - pqCostsR[pqPos];

      pqEdgeIdxs[pqPos] = edgeIdx;
      pqCostsR[pqPos] = costR;
      pqCostsH[pqPos] = costR + costH;

    } else {
      return;
    }
    
    
    // Only lowered costs get here, so moving the entry up restores heap order.
    pqUpheap(pqPos, edgeTargetIds);

  }

  private void pqRemove(int[] edgeTargetIds) {
    
    this.pqrEdgeIdx = pqEdgeIdxs[1];
    this.pqrCostR = pqCostsR[1];

    // Moves the last entry to the root before shrinking; with one entry, slot 1 swaps with itself.
    pqSwap(1, pqSize, edgeTargetIds);
    
    pqSize--;
    pqDownheap(1, edgeTargetIds);
  }

  /**
   * Exchanges two heap slots and rewrites both vertices' positions in vertexState, so
   * pqInsertOrUpdate finds the right slot.
   */
  private void pqSwap(int pos1, int pos2, int[] edgeTargetIds) {
    
    int edgeIdx1 = pqEdgeIdxs[pos1];
    double costR1 = pqCostsR[pos1];
    double costH1 = pqCostsH[pos1];

    int edgeIdx2 = pqEdgeIdxs[pos2];
    double costR2 = pqCostsR[pos2];
    double costH2 = pqCostsH[pos2];
    
    pqEdgeIdxs[pos1] = edgeIdx2;
    pqCostsR[pos1] = costR2;
    pqCostsH[pos1] = costH2;
    
    pqEdgeIdxs[pos2] = edgeIdx1;
    pqCostsR[pos2] = costR1;
    pqCostsH[pos2] = costH1;
    
    int targetId1 = edgeTargetIds[edgeIdx1];
    int targetId2 = edgeTargetIds[edgeIdx2];
    
    vertexState[targetId1] = pos2;
    vertexState[targetId2] = pos1;
  }

 
  /**
   * Only a strictly cheaper parent stops the loop, so equal costs keep moving upward.
   */
  private void pqUpheap(int pos, int[] edgeTargetIds) {

    int parentPos;

    while(pos != 1) {

      parentPos = pos >> 1;

      if (pqCostsH[parentPos] < pqCostsH[pos])
        break;

      pqSwap(pos, parentPos, edgeTargetIds);

      pos = parentPos;
    }
  }

  /**
   * Sinks the entry below the cheaper of its children at 2*pos and 2*pos+1 until it is strictly
   * cheaper than that child or has none.
   */
  private void pqDownheap(int pos, int[] edgeTargetIds) {

    int childPos = pos << 1; // pos * 2;

    while (childPos <= pqSize) {

      int childRightPos = childPos + 1;

      if (childRightPos <= pqSize && pqCostsH[childRightPos] < pqCostsH[childPos]) {
        childPos = childRightPos;
      }

      if (pqCostsH[pos] < pqCostsH[childPos])
        break;

      pqSwap(pos, childPos, edgeTargetIds);

      pos = childPos;
      childPos = pos << 1; // pos * 2;
    }
  }
}
