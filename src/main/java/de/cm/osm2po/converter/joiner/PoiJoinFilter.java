/*
 * Links ways to nearby points of interest and writes those links to an OSM XML file without ever
 * rejecting a way. open reads the configuration, resolves the POI extension bean and prepares the
 * output file and filters. validate is called per way: it grows a bounding box over the nodes of
 * matching ways and, for each POI found near a node, keeps the nearest node seen so far. close
 * then writes the collected node and POI pairs as connecting ways. It also logs how many POIs
 * inside the box never got a link, so close must come after all validate calls.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class PoiJoinFilter implements JoinFilter {

	private static final String VERSION_ATTRIBUTE = "version=\"1\"";
	
	/**
	 * Holds, for one POI, the way node closest to it so far and that distance.
	 */
	private static class NearestNode {
	   OsmNode node;
	   double dist;
	}

	private String PROP_POIBEAN = "joinFilter.poiBean";
	private String PROP_POICLAZZES = "joinFilter.poiClazzes";
	private String PROP_XMLFILE = "joinFilter.xmlFile";
	private String PROP_XMLTAG = "joinFilter.xmlTag";
	private String PROP_DEBUG = "joinFilter.debug";
	private String PROP_CLAZZES = "joinFilter.clazzes";
	private String PROP_FLAGS = "joinFilter.flags";
	private String PROP_OFFSET_POI = "joinFilter.poiIdOffset";
	private String PROP_OFFSET_WAY = "joinFilter.wayIdOffset";
	
	private PoiExtension poiExt;
	private Log log;
	private boolean debugErrors;
	/**
	 * Bounding box of all nodes of ways that matched the way filter, grown in validate and used by
	 * logStatistics to choose which POIs to check.
	 */
	private double lat1, lon1, lat2, lon2;
	private long poiIdOffset, wayIdOffset;
	
	private ClazzFlagPredicate poiFilter;
	private ClazzFlagPredicate wayFilter;
	private File toFile;
	private Map<Integer, NearestNode> nearestNodeMap;
	private String tagKey;
	private String tagValue;
	
	@Override
	public void open(Config config, String prefix) {
		// The box starts inverted (minimum at the largest value, maximum at the smallest), so the
		// first node seen sets all four edges.
		lat1 = 90; lon1 = 180;
		lat2 = -90; lon2 = -180;
		log = config.getLog();
		
		if (prefix != null) {
			PROP_XMLFILE = prefix +"."+PROP_XMLFILE;
			PROP_POIBEAN = prefix +"."+PROP_POIBEAN;
			PROP_XMLTAG = prefix +"."+PROP_XMLTAG;			
			PROP_POICLAZZES = prefix +"."+PROP_POICLAZZES;
			PROP_DEBUG = prefix +"."+PROP_DEBUG;
			PROP_CLAZZES = prefix +"."+PROP_CLAZZES;
			PROP_FLAGS = prefix +"."+PROP_FLAGS;
			PROP_OFFSET_POI = prefix +"."+PROP_OFFSET_POI;
			PROP_OFFSET_WAY = prefix +"."+PROP_OFFSET_WAY;
		}
		
		poiIdOffset = Long.parseLong(config.getProperty(PROP_OFFSET_POI, "0"));
		wayIdOffset = Long.parseLong(config.getProperty(PROP_OFFSET_WAY, "0"));

		String strFlags = config.getProperty(PROP_FLAGS);
		String strClazzes = config.getProperty(PROP_CLAZZES);
		wayFilter = new ClazzFlagPredicate(strFlags, strClazzes);
		
		String beanName = config.getProperty(PROP_POIBEAN);
		VarBean varBean = config.getBean(beanName);
		if (null == varBean) {
			throw new RuntimeException("No Bean set for "+this.getClass().getSimpleName());
		}
		log.debug("Using Bean '" + beanName + "'");
		
		poiExt = (PoiExtension)varBean.get();

		String xmlFilePath = config.getProperty(PROP_XMLFILE);
		String osmTag = config.getProperty(PROP_XMLTAG);
		debugErrors = Boolean.valueOf(config.getProperty(PROP_DEBUG));

		// Without a path the file is "<prefix>_poi.osm" in the work directory; a bare file name
		// without a directory is also placed there.
		if (null == xmlFilePath) {
			toFile = new File(config.getWorkDir(), config.getPrefix()+"_poi.osm");
		} else {
			toFile  = new File(xmlFilePath);
			if (null == toFile.getParent()) {
				toFile = new File(config.getWorkDir(), toFile.getName()); 
			}
		}
		
		if (osmTag != null) {
			// The value must have exactly one '/', so " route / poi " gives key "route" and value
			// "poi"; any other form only logs a warning and no extra tag is written.
			String [] tagKV = osmTag.split("/");
			if (tagKV.length == 2) {
				tagKey = tagKV[0].trim();
				tagValue = tagKV[1].trim();
			}
			else {
				log.warn("Use '/' to separate key and value of '" +osmTag+ "'");
			}
		}
		
		poiFilter = new ClazzFlagPredicate(null, config.getProperty(PROP_POICLAZZES));
		nearestNodeMap = new HashMap<Integer, NearestNode>(4096);
	}

	@Override
	public void close() {
		writeOsmXml();
		logStatistics();
	}
	
	@Override
	public void tiledInto(int tileId, boolean written) { }
	
	@Override
	public boolean validate(Way way) {

		// Ways that fail the way filter are left out of the box and the POI search but still
		// accepted.
		if (wayFilter.matches(way)) {
			for(Node node : way.getNodes()) {
				
				double lat = node.getLat();
				double lon = node.getLon();
				if (lat < lat1) lat1 = lat;
				if (lat > lat2) lat2 = lat;
				if (lon < lon1) lon1 = lon;
				if (lon > lon2) lon2 = lon;
				
				// find CLOSEST POI of all near POIs
				PoiExtension.PoiIndexAndDistance closestPoi = poiExt.findCloserPoiByCoordinate(lat, lon, poiFilter, 150.0, false);
				
				if (null != closestPoi) {
					// selecting nearest node if more than one
					NearestNode nearestNode = nearestNodeMap.get(closestPoi.index);
					// The map is keyed by POI index, so each POI keeps only the single nearest way
					// node; a later node replaces it only when strictly closer.
					if (null == nearestNode) {
						nearestNode = new NearestNode();
						nearestNode.node = node;
						nearestNode.dist = closestPoi.distance;
						nearestNodeMap.put(closestPoi.index, nearestNode);
					} else
					if (closestPoi.distance < nearestNode.dist) {
						nearestNode.dist = closestPoi.distance;
						nearestNode.node = node;
					}
				}
			}
		}
		
		// Always true: this filter only gathers data and never removes a way.
		return true;
	}

	private void writeNodeXml(Writer xml, OsmNode osmNode, boolean isPoi) throws Exception {
		byte clazz = osmNode.getClazz();
		int flags = osmNode.getFlags();
		VarString vName = osmNode.getName();
		String name = null == vName ? null : Utils.stringToXmlUTF8(vName.toString());

        long nodeId = osmNode.getId();
        // Only POI ids get the offset, so their ids stay apart from way node ids; the way node
        // refs written later rely on this same rule.
        if (isPoi) nodeId += poiIdOffset;
    			
		xml.write("\n  <node id=\""+nodeId+"\" lat=\""+
			osmNode.getLat()+"\" lon=\""+
			osmNode.getLon()+"\" "+VERSION_ATTRIBUTE+">");
		xml.write("\n    <tag k=\"ispoi\" v=\""+
			isPoi+"\"/>");
		if (name != null) {
			xml.write("\n    <tag k=\"name\" v=\""+
				name+"\"/>");
		}

		if (tagKey != null) {
			xml.write("\n    <tag k=\""+
				tagKey+"\" v=\""+
				tagValue+"\"/>");
		}
		if (clazz != 0) {
			xml.write("\n    <tag k=\"clazz\" v=\""+
				clazz+"\"/>");
		}
		if (flags != 0) {
			xml.write("\n    <tag k=\"flags\" v=\""+
				flags+"\"/>");
		}
		xml.write("\n  </node>");
	}

	private void writeOsmXml() {
		
		try {
			if (toFile.getParentFile() != null) {
				toFile.getParentFile().mkdirs();
			}
			Writer xml = new PrintWriter(toFile, Utils.UTF8);
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xml.append("<osm version=\"0.6\" generator=\"OSM2PO\">");
			
			// Writes each pair as two nodes, first the way node, then the POI reloaded by index
			// with its offset id.
			for(Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
				
				int poiIdx = entry.getKey();
				
				// load the POI into a fresh node
				OsmNode poiNode = poiExt.findByIndex(poiIdx, new OsmNode());
				OsmNode osmNode = entry.getValue().node;

				writeNodeXml(xml, osmNode, false);
				writeNodeXml(xml, poiNode, true);
			}

			// Way ids are counted up from the offset, so an offset of 1000 with three pairs gives
			// ids 1001, 1002 and 1003.
			long wayId = wayIdOffset;
			// The map is not changed between the two loops, so this pass visits the entries in the
			// same order as the node pass.
			for(Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
				
				wayId++;
				
				int poiIdx = entry.getKey();
				
				// load the POI into a fresh node
				OsmNode poiNode = poiExt.findByIndex(poiIdx, new OsmNode());
				OsmNode osmNode = entry.getValue().node;

				final VarString vPoiName = poiNode.getName();
				final String poiName = null == vPoiName ? null : Utils.stringToXmlUTF8(vPoiName.toString());
				long poiId = poiNode.getId()+poiIdOffset;

				xml.write("\n  <way id=\""+wayId+"\" "+VERSION_ATTRIBUTE+">");
				xml.write("\n    <nd ref=\""+osmNode.getId()+"\"/>");
				xml.write("\n    <nd ref=\""+poiId+"\"/>");
				xml.write("\n    <tag k=\"distance\" v=\""+entry.getValue().dist+"\"/>");
				if (poiName != null) {
					xml.write("\n    <tag k=\"name\" v=\""+poiName+"\"/>");
				}
				if (tagKey != null) {
					xml.write("\n    <tag k=\""+tagKey+"\" v=\""+tagValue+"\"/>");
				}
				xml.write("\n  </way>");
			}
			
			xml.write("\n</osm>");
			xml.close();
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void logStatistics() {
		
		int nMissing = 0;
		int nPois = 0;
		OsmNode poi;
		int poiIdx = 0;
		
		Bounding bounding = new Bounding(lat1,lon1, lat2, lon2);
		
		log.info("Checking missing connections in "+toFile.getName() +"\n" +
				 "inside "+bounding.toString());
		
		// Walks POI indexes from 0 until findByIndex returns null, counting POIs that pass the POI
		// filter and lie in the box, and counting as missing those without an entry in
		// nearestNodeMap.
		while(null != (poi = poiExt.findByIndex(poiIdx, new OsmNode()))) {
			
			if (poiFilter.matches(poi)) {
				if (bounding.contains(poi)) {
					if (null == nearestNodeMap.get(poiIdx)) { 
						nMissing++;
						if (debugErrors) {
							log.debug(poi.getName() + " NOT connected: " +poi);
						}
					}
					nPois++;
				}
			}
			poiIdx++;
		}
		
		if (0 == nMissing) {
			log.info(Utils.DF(nPois) + " POIs checked, all connected.");
		} else {
			String msg = Utils.DF(nPois) + " POIs checked, "+ Utils.DF(nMissing) + " connections missing.";
			if (debugErrors) {
				msg += "\nDetailed Logs on Debug-Level.";
			} else {
				msg += "\nSet "+PROP_DEBUG+"=true to see details.";
			}
			log.warn(msg);
		}
	}
}
