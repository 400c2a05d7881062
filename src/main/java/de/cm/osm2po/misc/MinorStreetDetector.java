/*
 * Finds which streets of the configured minor clazzes carry through-connections that the other
 * roads cannot replace, in three stages that share the clazz flags. During graph building, onWay
 * maps each segment of a flagged way to the way's OSM id, and onEdgeCreate stores the way clazz in
 * the edge flags. run then splits the flagged edges into connected groups and finds each group's
 * entry vertices toward other roads. For each entry pair that other roads cannot link within a
 * cost limit, it marks the OSM ids on a path through the group as important and writes them to a
 * binary bean file and a text file. As a join filter, open loads an id list and validate keeps
 * flagged-clazz ways only if their id is in it.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.BigLongSet;
import de.cm.osm2po.primitives.IntLongBag;
import de.cm.osm2po.primitives.IntSet;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarLongArray;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.VertexRouter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Identify Minor Streets
 */
public class MinorStreetDetector extends DefaultJoinFilter implements GraphBuildInterceptor, PostProcessor {

   /**
    * key name for bean
    */
   private static final String BEANNAME_SEG2OSMID = "segIdToOsmIdBag";

   /**
    * name of bean file
    */
   private static final String BEANFILE = "minorstreets.bean";

   /**
    * Flags which clazzes are to inspect
    */
   private boolean[] clazzSet = new boolean[128];

   /**
    * SegmentId -&gt; OsmID
    */
   private IntLongBag segIdToOsmIdBag;

   /**
    * Contains important osmIDs
    */
   private BigLongSet idSet = new BigLongSet();

   /**
    * Current way for GraphBuilder
    */
   private SegmentedWay way;

   /**
    * Each comma-separated integer flags one clazz, so "3, 5" sets entries 3 and 5; surrounding
    * spaces are trimmed. A missing property leaves every flag false, text that is not an integer
    * throws NumberFormatException, and a value outside 0..127 overruns the 128-entry array.
    */
   private void initClazzSet(Config config) {
      String clazzes = config.getProperty("minorstreet.clazzes");

      if (clazzes != null) {
         for (String clazz : clazzes.split(",")) {
            int idx = Integer.parseInt(clazz.trim());
            clazzSet[idx] = true;
         }
      }
   }

   /**
    * Ids index the graph's coordinate arrays; getMaxDistance uses the result to size the search
    * limit.
    */
   private static double calcVertexDistance(Graph graph, int sourceId, int targetId) {
      double lat1 = graph.getLats()[sourceId];
      double lon1 = graph.getLons()[sourceId];
      double lat2 = graph.getLats()[targetId];
      double lon2 = graph.getLons()[targetId];
      return GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
   }

   /* * * * * * * * * * * * * * * * * * * * *
    * GraphBuildInterceptor
    * * * * * * * * * * * * * * * * * * * * */

   public void onOpen(Config config) {
      initClazzSet(config);

      segIdToOsmIdBag = new IntLongBag();
      // The bag is registered as a bean so that run can fetch this same mapping later under the
      // same name.
      config.putBean(BEANNAME_SEG2OSMID, new VarBean(segIdToOsmIdBag));
   }

   public void onWay(SegmentedWay way) {
      // Kept because onEdgeCreate receives only the edge and needs the clazz of the way it came
      // from.
      this.way = way;

      // Only flagged ways are recorded, so the bag can resolve only segments of candidate minor
      // streets, which are the only ones run looks up.
      if (clazzSet[way.getClazz()]) {
         for (WaySegment ws : way.getSegments()) {
            segIdToOsmIdBag.add(ws.getId(), way.getId());
         }
      }
   }

   public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse) {
      // The mask keeps the clazz in the low byte of the flags, and later reads recover it with a
      // (byte) cast.
      int wayClazz = way.getClazz() & 0xff;

      edge.setFlags(wayClazz);
   }

   public void onVertex(Vertex vertex) {
   }

   public void onEdgePosition(int edgeIdx, Edge edge) {
   }

   public void onClose(File graphFile) {
   }

   @SuppressWarnings("resource")
   public void run(Config config, int index) throws Exception {
      File graphFile = config.findGraphFile();
      // Without a graph file there is nothing to analyse, so no output file is written.
      if (null == graphFile) {
         return;
      }
      Log log = config.getLog();
      initClazzSet(config);
      segIdToOsmIdBag = (IntLongBag) config.getBean(BEANNAME_SEG2OSMID).get();
      segIdToOsmIdBag.sort();
      Graph graph = new Graph(graphFile, log, 3, false, config.getProps());
      BigLongSet osmIdSet = new BigLongSet(1 << 16);
      int[] edgeFlags = graph.getEdgeFlags();
      int[] edgeIds = graph.getEdgeIds();
      int[] edgeSourceIds = graph.getEdgeSourceIds();
      MSDRouter router = new MSDRouter(graph, log, clazzSet);
      // Records segments already covered by a span tree, so each connected group of flagged edges
      // is analysed once, whichever of its edges is met first.
      IntSet segIdSet = new IntSet(edgeFlags.length / 10);
      long vidsAvgSum = 0;
      long vidsAvgN = 0;
      log.info("Starting ManyToMany-Locality analysis for Clazzes " + config.getProperty("minorstreet.clazzes"));
      for (int i = 0; i < edgeFlags.length; i++) {
         if (i % 50000 == 0) {
            log.progress(i + " of " + edgeFlags.length + " read. " + segIdSet.getSize() + " found. " + osmIdSet.getSize()
                  + " important");
         }
         int segmentId = Graph.toSegmentId(edgeIds[i]);
         // The clazz flag is read first, so the set lookup is done only for flagged edges.
         if (clazzSet[(byte) edgeFlags[i]] && !segIdSet.contains(segmentId)) {
            int[] segIds = router.spanTree(edgeSourceIds[i]);
            for (int segId : segIds) {
               segIdSet.add(segId);
            }
            // Entry vertices are the group's vertices with at least one outgoing edge of an
            // unflagged clazz.
            IntSet vidSet = getEntryVids(graph, clazzSet, segIds);
            int nVids = vidSet.getSize();
            // With fewer than two entry vertices there is no pair to connect, so the group adds no
            // ids.
            if (nVids > 1) {
               vidsAvgSum += nVids;
               vidsAvgN++;

               int[] vids = vidSet.toArray();
               // Swapping position x into front makes each vertex the source exactly once: [a,b,c]
               // gives sources a, then b with [b,a,c], then c with [c,a,b].
               for (int x = 0; x < vids.length; x++) {
                  // move the current source vertex to the front, the rest are targets
                  int swap = vids[0];
                  vids[0] = vids[x];
                  vids[x] = swap;

                  int sourceId = vids[0];
                  int[] targetIds = Arrays.copyOfRange(vids, 1, vids.length);
                  router.traverseAlternativeRoutes(sourceId, targetIds);
                  for (int targetId : targetIds) {
                     // A target the unflagged-only search failed to reach can only be joined
                     // through the group, so the flagged edges of that path become important.
                     if (!router.isVisited(targetId)) {
                        int[] path = router.findMinorStreetRoute(sourceId, targetId);
                        if (path != null) {
                           for (int edgeIdx : path) {
                              byte clazz = (byte) edgeFlags[edgeIdx];
                              if (clazzSet[clazz]) {
                                 int segId = Graph.toSegmentId(edgeIds[edgeIdx]);
                                 long osmId = segIdToOsmIdBag.get(segId);
                                 // The code treats this value as "no mapping" for the segment,
                                 // logs it and records nothing.
                                 if (Long.MIN_VALUE == osmId) {
                                    log.error("Upps! This must be wrong: SegmentId:" + segId);
                                 } else {
                                    osmIdSet.add(osmId);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      graph.close();

      // If no group had two entry vertices, N is 0 and the average prints as NaN.
      log.debug("N=" + vidsAvgN + " AVG=" + (double) vidsAvgSum / vidsAvgN);

      String beanFilePath =
            config.getProperty("minorstreet.detection.bean.file", config.getWorkDir().getAbsolutePath() + File.separator
                  + BEANFILE);
      long[] keys = osmIdSet.getKeys();
      // Sorted so both output files list the ids in ascending order.
      Arrays.sort(keys);
      File beanFile = new File(beanFilePath);
      log.info("Writing " + keys.length + " important osm-IDs to internal " + beanFile);
      OutStream os = new OutStreamDisk(beanFile);
      VarBean vb = new VarBean(new VarLongArray(keys));
      vb.writeToStream(os);
      os.close();
      // A text copy beside the binary file holds one id per line.
      File beanFileTxt = new File(beanFilePath + ".txt");
      log.info("Writing " + keys.length + " important osm-IDs to readable " + beanFileTxt);
      OutputStream osTxt = new FileOutputStream(beanFileTxt);
      for (long osmId : keys) {
         osTxt.write((String.valueOf(osmId) + '\n').getBytes());
      }
      osTxt.close();
   }

   /**
    * Checks the source vertex of the first segment and the target vertex of every segment, each
    * through its forward edge. A vertex joins the set once it has any outgoing edge whose clazz is
    * not flagged.
    */
   private IntSet getEntryVids(Graph graph, boolean[] clazzSet, int[] segIds) {
      IntSet vertexIdSet = new IntSet(1 << 8);

      int[] edgeFlags = graph.getEdgeFlags();
      int[] edgeSourceIds = graph.getEdgeSourceIds();
      int[] edgeTargetIds = graph.getEdgeTargetIds();

      for (int i = 0; i < segIds.length; i++) {
         int segId = segIds[i];
         int edgeId = Graph.toEdgeId(segId, false);
         int edgeIdx = graph.getEdgeIdxForId(edgeId);
         byte clazz = (byte) edgeFlags[edgeIdx];

         // The segments come from a span tree that only collects flagged edges, so an unflagged
         // one here breaks that rule.
         if (!clazzSet[clazz]) {
            throw new RuntimeException();
         }

         if (i == 0) {
            int outVertexId = edgeSourceIds[edgeIdx];
            for (int outEdgeIdx : graph.findOutgoingEdges(outVertexId)) {
               byte outClazz = (byte) edgeFlags[outEdgeIdx];
               if (!clazzSet[outClazz]) {
                  vertexIdSet.add(outVertexId);
               }
            }
         }

         int outVertexId = edgeTargetIds[edgeIdx];
         for (int outEdgeIdx : graph.findOutgoingEdges(outVertexId)) {
            byte outClazz = (byte) edgeFlags[outEdgeIdx];
            if (!clazzSet[outClazz]) {
               vertexIdSet.add(outVertexId);
            }
         }
      }
      return vertexIdSet;
   }

   /**
    * Extension of VertexRouter to think about edge clazzes
    */
   private static class MSDRouter extends VertexRouter {

      /**
       * The phase field selects which edges calcEdgeCost lets through, so each public method sets
       * it before it starts its search.
       */
      private static final int PHASE_SPANTREE = 1;
      private static final int PHASE_ALTERNATIVE_SEARCH = 2;
      private static final int PHASE_IMPORTANT_RESULT = 3;

      /**
       * Shortest path with one-ways honoured and turn restrictions ignored is used in all three
       * phases.
       */
      private RouterParameters routerParams =
            new RouterParameters().setFindShortestPath(true).setIgnoreOneWays(false).setIgnoreRestrictions(true);

      private boolean[] clazzSet;
      private int[] edgeFlags;
      private int[] edgeIds;
      private int phase;

      int nSegIds = 0;
      /**
       * Filled by calcEdgeCost during spanTree; nSegIds is reset at its start, and a copy is
       * returned, so the buffer can be reused.
       */
      int[] segIds = new int[16];

      public MSDRouter(Graph graph, Log log, boolean[] clazzSet) {
         super(graph, log);
         this.clazzSet = clazzSet;
         edgeFlags = graph.getEdgeFlags();
         edgeIds = graph.getEdgeIds();
      }

      public synchronized final int[] spanTree(int sourceId) {
         phase = PHASE_SPANTREE;
         nSegIds = 0;
         traverseFully(sourceId, routerParams);
         return Arrays.copyOf(segIds, nSegIds);
      }

      public synchronized final void traverseAlternativeRoutes(int sourceId, int[] targetIds) {
         phase = PHASE_ALTERNATIVE_SEARCH;
         // The limit is ten times the distance to the farthest target, at least 10. A farthest
         // target at 300 gives 3000, and one at 0.5 gives 5, which is raised to 10.
         float maxCost = getMaxDistance(sourceId, targetIds) * 10f;
         if (maxCost < 10f) {
            maxCost = 10f;
         }
         traverse(sourceId, new RouterConstraints(maxCost, targetIds), routerParams);
      }

      public synchronized final int[] findMinorStreetRoute(int sourceId, int targetId) {
         phase = PHASE_IMPORTANT_RESULT;
         return findPath(sourceId, targetId, 0d, routerParams);
      }

      @Override
      protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
         byte clazz = (byte) edgeFlags[edgeIdx];
         // Each phase returns -1 instead of the inherited cost for excluded edges. Span tree and
         // final route accept only flagged clazzes, and the alternative search only unflagged
         // ones.
         switch (phase) {
            case PHASE_SPANTREE:
               if (!clazzSet[clazz]) {
                  return -1d;
               }
               int segId = Graph.toSegmentId(edgeIds[edgeIdx]);
               // Each flagged edge the traversal prices is logged here. The buffer doubles once
               // full, so the next write always fits.
               segIds[nSegIds++] = segId;
               if (nSegIds >= segIds.length) {
                  segIds = Arrays.copyOf(segIds, nSegIds * 2);
               }
               break;
            case PHASE_ALTERNATIVE_SEARCH:
               if (clazzSet[clazz]) {
                  return -1d;
               }
               break;
            case PHASE_IMPORTANT_RESULT:
               if (!clazzSet[clazz]) {
                  return -1d;
               }
               break;
         }
         return super.calcEdgeCost(edgeIdx, fromEdgeIdx);

      }

      private float getMaxDistance(int sourceId, int[] targetIds) {
         float maxDist = 0f;
         for (int targetId : targetIds) {
            float dist = (float) calcVertexDistance(graph, sourceId, targetId);
            if (maxDist < dist) {
               maxDist = dist;
            }
         }
         return maxDist;
      }

   }

   @Override
   public void open(Config config, String prefix) {
      super.open(config, prefix);
      initClazzSet(config);
      // Ids from the "minorstreets" bean fill idSet. Without that bean the set stays empty.
      VarBean bean = config.getBean("minorstreets");
      if (bean != null) {
         VarLongArray arr = (VarLongArray) bean.get();
         for (long l : arr.getLongs()) {
            idSet.add(l);
         }
      }
   }

   @Override
   public boolean validate(Way way) {
      boolean valid = super.validate(way);
      byte clazz = way.getClazz();
      // Ways of unflagged clazz keep the inherited verdict. Flagged ones also need their OSM id in
      // idSet, so with an empty set all of them are rejected.
      if (valid && clazzSet[clazz]) {
         valid = idSet.contains(way.getId());
      }
      return valid;
   }

}
