/*
 * Keeps only ways that come near a point of interest. open resolves the POI extension bean, the
 * search distance and two filters, one for POIs and one for ways. validate asks the extension,
 * node by node, whether a filtered POI lies within that distance, and accepts the way on the first
 * hit. Ways that fail the way filter, or have no node near a POI, are rejected.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

/**
 * JoinFilter for Ways with at least one Node whithin a given distance to a POI.
 */
public class ProximityJoinFilter implements JoinFilter {

	private String PROP_POIDIST = "joinFilter.poiDistance";
	private String PROP_POIBEAN = "joinFilter.poiBean";

	private String PROP_POICLAZZES = "joinFilter.poiClazzes";
	private String PROP_CLAZZES = "joinFilter.clazzes";
	private String PROP_FLAGS = "joinFilter.flags";

	private PoiExtension poiExt;
	private double perimeter;

	private ClazzFlagPredicate poiFilter;
	private ClazzFlagPredicate wayFilter;

	private Log log;

	@Override
	public void open(Config config, String prefix) {
		log = config.getLog();
		
		if (prefix != null) {
			PROP_POIBEAN = prefix +"."+PROP_POIBEAN;
			PROP_POIDIST = prefix +"."+PROP_POIDIST;
			PROP_POICLAZZES = prefix +"."+PROP_POICLAZZES;
			PROP_CLAZZES = prefix +"."+PROP_CLAZZES;
			PROP_FLAGS = prefix +"."+PROP_FLAGS;
		}
		
		String strFlags = config.getProperty(PROP_FLAGS);
		String strClazzes = config.getProperty(PROP_CLAZZES);
		wayFilter = new ClazzFlagPredicate(strFlags, strClazzes);
		
		// The search distance defaults to 5 when the property is missing.
		perimeter = Double.valueOf(config.getProperty(PROP_POIDIST, "5"));
		
		String beanName = config.getProperty(PROP_POIBEAN);
		VarBean varBean = config.getBean(beanName);
		if (null == varBean) {
			throw new RuntimeException("No Bean set for "+this.getClass().getSimpleName());
		}
	
		log.note("Using Nodes of Bean '" + beanName + "'");
		
		poiExt = (PoiExtension)varBean.get();		
		poiFilter = new ClazzFlagPredicate(null, config.getProperty(PROP_POICLAZZES));
	}

	@Override
	public boolean validate(Way way) {

		if (wayFilter.matches(way)) {
			Node[] nodes = way.getNodes();
			int nNodes = nodes.length;
			// Stops at the first node with a POI in range, so the remaining nodes of that way are
			// not searched.
			for(int i=0; i<nNodes; i++) {
				Node node = nodes[i];
				if (null != poiExt.findCloserPoiByCoordinate( 
						node.getLat(), 
						node.getLon(), 
						poiFilter, perimeter, true)) {
					return true;
				}
			}
		}
		// Reached both by ways that fail the way filter and by ways with no node near a matching
		// POI.
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public void tiledInto(int tileId, boolean written) {
	}
}
