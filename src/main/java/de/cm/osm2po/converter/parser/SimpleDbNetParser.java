/*
 * Feeds an OsmParserHandler from a database instead of an OSM file. Nodes come from one SQL query
 * whose second column holds a hex-encoded WKB point. Edges come either from a second query
 * returning id, source and target, or, in cartesian mode, from every unordered pair of nodes. open
 * reads the queries, the mode and extra constant tags and opens the connection; parse drives the
 * handler through all nodes, then all edges, closing each phase; close releases the connection.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.WkbUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.primitives.LongArray;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * DbNetParser reading nodes with WKB point geometries from a database.
 * 
 * This parser houses two modes:<br/>
 * 1. Routingnet from nodes and edges.<br/>
 * 2. Undirected cartesian network from nodes.<br/>
 * <p/>
 */
public class SimpleDbNetParser implements OsmParser {

    public final static String PROP = "parser.";

    private Log log;
    private OsmParserHandler handler;
    private Connection dbCon;
    private String sqlNodes;
    private String sqlEdges;
    private boolean cartesian;
    /**
     * Filled only in cartesian mode, in query order, as the input for pairing nodes.
     */
    private LongArray nodeIds;
    /**
     * Constant key/value tags from the config, added to every edge and node after the column tags.
     */
    private Map<String, String> edgeTagsMap;
    private Map<String, String> nodeTagsMap;

    @Override
    public void open(InputStream inputStream, OsmParserHandler osmParserHandler, Config config) {
        this.log = config.getLog();
        this.handler = osmParserHandler;
        nodeTagsMap = new HashMap<String, String>();
        edgeTagsMap = new HashMap<String, String>();
        cartesian = Boolean.valueOf(config.getProperty("parser.cartesian", "false"));
        nodeIds = new LongArray();
        sqlNodes = config.getProperty("parser.sql.nodes", "SELECT id, geom FROM nodes");
        sqlEdges = config.getProperty("parser.sql.edges", "SELECT id, source, target FROM edges");
        // A comma-separated list of key/value pairs, e.g. highway/road, oneway/no gives
        // highway=road and oneway=no; any entry that does not split into exactly two parts on '/'
        // is skipped with a warning.
        String edgeTags = config.getProperty("parser.tag.edges");
        if (edgeTags != null)
            for (String tag : edgeTags.split(",")) {
                String[] kv = tag.split("/");
                if (kv.length == 2)
                    edgeTagsMap.put(kv[0].trim(), kv[1].trim());
                else
                    log.warn("Use '/' to separate key and value of '" + tag + "'");
            }
        String nodeTags = config.getProperty("parser.tag.nodes");
        if (nodeTags != null)
            for (String tag : nodeTags.split(",")) {
                String[] kv = tag.split("/");
                if (kv.length == 2)
                    nodeTagsMap.put(kv[0].trim(), kv[1].trim());
                else
                    log.warn("Use '/' to separate key and value of '" + tag + "'");
            }
        try {
            String dbPrefix = config.getProperty("parser.db", "db");
            dbCon = config.openDbConnection(dbPrefix);
            // Drivers such as PostgreSQL's honour the fetch size used below only when autocommit
            // is off, and then stream rows instead of loading them all at once.
            dbCon.setAutoCommit(false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            dbCon.close();
        } catch (Throwable t) {
            log.fatal(t);
        }
    }

    @Override
    public void parse() {
        // All nodes reach the handler before any edge, because handlers such as QuickNet reject
        // refs to nodes they have not seen.
        try {
            parseNodes();
            handler.closeNodeProcessing();
            if (cartesian) {
                buildCartesianEdges();
            } else {
                parseEdges();
            }
            handler.closeWayProcessing();
        } catch (Throwable e) {
            // Any failure, including checked SQL exceptions, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private void parseNodes() throws Exception {
        Statement stm = dbCon.createStatement();
        stm.setFetchSize(1024);
        ResultSet rst = stm.executeQuery(sqlNodes);
        try {
            int col, nCols = rst.getMetaData().getColumnCount();
            log.debug("Parsing '" + sqlNodes + "'");
            while (rst.next()) {
                // Column 1 is the node id and column 2 the hex WKB geometry; columns from 3 on
                // become tags named after the column.
                long id = rst.getLong(1);
                String geomHex = rst.getString(2);
                LatLon point = WkbUtils.fromWkbPoint(Utils.hexToBytes(geomHex));
                handler.onNode(id, point.getLat(), point.getLon());
                for (col = 3; col <= nCols; col++) {
                    Object colVal = rst.getObject(col);
                    // Null columns are skipped, so the number of tags can vary per node. Each
                    // value goes to the handler both as a string tag and as the raw object.
                    if (colVal != null) {
                        String colName = rst.getMetaData().getColumnName(col);
                        handler.onNodeTag(colName, colVal.toString());
                        handler.onNodeObj(colName, colVal);
                    }
                }
                for (Map.Entry<String, String> tag : nodeTagsMap.entrySet())
                    handler.onNodeTag(tag.getKey(), tag.getValue());
                handler.onNodeComplete();
                // Ids are remembered only when needed for building the pairs.
                if (cartesian)
                    nodeIds.push(id);
            }
        } finally {
            rst.close();
            stm.close();
        }
    }

    /**
     * Emits one two-node way for each index pair i<j, numbered from 1. n nodes give n(n-1)/2 ways,
     * e.g. 4 nodes give 6 ways for the pairs 0-1, 0-2, 0-3, 1-2, 1-3 and 2-3.
     */
    private void buildCartesianEdges() {
        long nNodes = nodeIds.getSize();
        log.debug("Building undirected cartesian product of edges for " + nNodes + " nodes.");
        for (long i = 0, wayId = 1; i < nNodes; i++) {
            long fromNodeId = nodeIds.get(i);
            for (long j = i + 1; j < nNodes; j++) {
                long toNodeId = nodeIds.get(j);
                handler.onWay(wayId++);
                handler.onWayNdRef(fromNodeId);
                handler.onWayNdRef(toNodeId);
                for (Map.Entry<String, String> tag : edgeTagsMap.entrySet())
                    handler.onWayTag(tag.getKey(), tag.getValue());
                handler.onWayComplete();
            }
        }
    }

    private void parseEdges() throws Exception {
        Statement stm = dbCon.createStatement();
        stm.setFetchSize(1024);
        ResultSet rst = stm.executeQuery(sqlEdges);
        try {
            int col, nCols = rst.getMetaData().getColumnCount();
            log.debug("Parsing '" + sqlEdges + "'");
            while (rst.next()) {
                // Column 1 is the edge id, and columns 2 and 3 are the source and target node ids
                // in that order; further non-null columns become tags.
                handler.onWay(rst.getLong(1));
                handler.onWayNdRef(rst.getLong(2));
                handler.onWayNdRef(rst.getLong(3));
                for (col = 4; col <= nCols; col++) {
                    Object colVal = rst.getObject(col);
                    if (colVal != null) {
                        String colName = rst.getMetaData().getColumnName(col);
                        handler.onWayTag(colName, colVal.toString());
                        handler.onWayObj(colName, colVal);
                    }
                }
                for (Map.Entry<String, String> tag : edgeTagsMap.entrySet())
                    handler.onWayTag(tag.getKey(), tag.getValue());
                handler.onWayComplete();
            }
        } finally {
            rst.close();
            stm.close();
        }
    }

}
