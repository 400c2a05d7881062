/*
 * Decides per way whether it stays, using the way's relation memberships and a configurable set of
 * way clazzes, and rewrites route members along the way. Each membership whose relation clazz has
 * the route upper bits marks the way as a route member. It also renames the way after the first
 * named route and fills in a missing speed. open must run first, because it sets the fallback
 * speed and the optional clazz set that validate reads.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarString;

import java.util.HashSet;
import java.util.Set;

public class DefaultJoinFilter implements JoinFilter {

	/**
	 * Fallback speed for route members without maxspeed.
	 */
	protected String PROP_DEFAULT_SPEED = "joinFilter.defaultSpeed";
	
	protected String PROP_ROUTEWAYCLAZZES = "joinFilter.routeWayClazzes";
	
	private Log log;
	private int defaultSpeed;
	private Set<Byte> routeWayClazzSet;
	
	@Override
	public void tiledInto(int tileId, boolean written) {}

	@Override
	public void open(Config config, String prefix) {
		this.log = config.getLog();
		if (null == log) log = Log.empty();

		if (prefix != null) {
			PROP_DEFAULT_SPEED = prefix +"."+PROP_DEFAULT_SPEED;
			PROP_ROUTEWAYCLAZZES = prefix +"."+PROP_ROUTEWAYCLAZZES;
		} 
		
		// Falls back to 30 when the property is missing; a non-numeric value makes parseInt throw
		// and open fail.
		defaultSpeed = Integer.parseInt(config.getProperty(PROP_DEFAULT_SPEED, "30"));
		
		final String routeWayClazzes = config.getProperty(PROP_ROUTEWAYCLAZZES);
		if (routeWayClazzes != null) {
			routeWayClazzSet = new HashSet<Byte>();
			for(final String strClazz : routeWayClazzes.split(",")) {
				routeWayClazzSet.add(Byte.valueOf(strClazz.trim()));
			}
		}
	}
	
	@Override
	public void close() {}

	@Override
	public boolean validate(Way way) {

		boolean validByRelation = false;
		
		if (way.getMemberships() != null) {

			boolean wayNameModified = false;
			for (Membership membership : way.getMemberships()) {

				byte relationClazz = membership.getClazz();

				// upper bits of the relation clazz: -128 (0x80) is unknown, -112 (0x90) is route
				// validate membership by any known relation clazz
				if (-128 != (~0xf & relationClazz)) { 
					validByRelation = true;
				}
				
				// route
				if (-112 == (~0xf & relationClazz)) {
					way.setRouteMember(true);

					// setting roadnames of routes
					VarString relationName = membership.findDistinctParentOrSelf().getName();
					
					if (null == relationName) {
						relationName = membership.getName();
					}

					// only the first named route renames the way
					if (relationName != null && !wayNameModified) {
      					// A relation named "R1" on a way named "Main" gives "R1 (Main)"; a way
      					// without a name simply takes "R1".
      					final VarString wayName = way.getName();
     					String joinedName = relationName.toString();
						if (wayName != null) {
							joinedName = joinedName +" ("+wayName.toString()+")";
						}
						way.setName(new VarString(joinedName));
						wayNameModified = true;
					}
					
					// keep maxspeed if defined, otherwise take default
					if (way.getKmh() <= 0) {
						way.setKmh(defaultSpeed);
					}
				}
			}
		}

		// Without a known relation, a way is dropped if it is marked invalid, or if it is not a
		// route member and its clazz is in the configured set; every other way is kept.
		if (!validByRelation) {
			if (way.isInvalid()) { return false; }
			if (!way.isRouteMember()) {
				if (null != routeWayClazzSet) {
					if (routeWayClazzSet.contains(way.getClazz())) return false;
				}
			}
		}
		
		return true;
	}
}
