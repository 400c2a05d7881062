/*
 * Decides which ways pass the join step by testing them against one or more areas read from
 * configuration. open builds the Boundings array from the property once, and validate then only
 * reads it. A way passes when its first or its last node lies inside any area. When the property
 * is absent the array stays null and every way is rejected.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;

/**
 * JoinFilter for Bounding-Areas given in Config property 'joinFilter.boundings'
 */
public class BoundingsJoinFilter implements JoinFilter {

	/**
	 * A prefix given to open is put in front of both keys, so the prefix "a" gives
	 * "a.joinFilter.boundings".
	 */
	protected String PROP_BOUNDINGS = "joinFilter.boundings";
	protected String PROP_LONLAT_ORDER = "joinFilter.boundings.longitudeFirst";
	

	private Boundings[] boundings;
	private Log log;

	@Override
	public void tiledInto(int tileId, boolean written) {
	}
	
	@Override
	public void open(Config config, String prefix) {
		this.log = config.getLog();
		if (null == log) log = Log.empty();
		
		if (prefix != null) {
			PROP_BOUNDINGS = prefix +"."+PROP_BOUNDINGS;			
			PROP_LONLAT_ORDER = prefix +"."+PROP_LONLAT_ORDER;			
		} 
		
		final String strBoundings = config.getProperty(PROP_BOUNDINGS);
		if (strBoundings != null) {
			// Boolean.valueOf gives false for a missing property, so the default is to parse
			// coordinates latitude first.
			final boolean lonFirst = Boolean.valueOf(config.getProperty(PROP_LONLAT_ORDER));
			final String[] sbs = strBoundings.split(";");
			log.info("Parsing "+sbs.length+" boundings, longitudeFirst="+ lonFirst);
			this.boundings = new Boundings[sbs.length];
			for(int i=0; i<sbs.length; i++) {
				Boundings poly = new Boundings(sbs[i], lonFirst);
				boundings[i] = poly;
				log.debug(poly.toString());
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean validate(Way way) {
		if (null == boundings) return false;
		
		//check if at least one endnode is inside
		Node[] nodes = way.getNodes();
		// Only the first and the last node are tested, never the inner ones; for a one-node way
		// both indexes point at the same node.
		int nx1 = 0;
		int nx2 = nodes.length-1;
		
		double lat1 = nodes[nx1].getLat();
		double lon1 = nodes[nx1].getLon();
		double lat2 = nodes[nx2].getLat();
		double lon2 = nodes[nx2].getLon();
		for(int i=0; i<boundings.length; i++) {
			 if (boundings[i].contains(lat1, lon1)) return true;
			 if (boundings[i].contains(lat2, lon2)) return true;
		}
		return false;
	}
}
