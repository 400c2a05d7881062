/*
 * Records, for one node at a time, whether it is tagged as a railway level crossing or a bollard
 * barrier, and keeps any Var handed in under the key "custom". onTags clears all three before a
 * node's tags arrive, onTag and onObj set them, and the getters report them; the remaining
 * callbacks ignore their input and the class, flags and name getters return constants.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

public class DefaultNodeTagResolver implements NodeTagResolver {

	private boolean isBarrier;
	private boolean isLevelCrossing;
	private Var<?> custom;
	
	@Override
	public void onAction(String action) {
	}

	@Override
	public void onCoordinate(double lat, double lon) {
	}

	@Override
	public void onObj(String key, Object val) {
		if("custom".equals(key)) {
			if(val instanceof Var<?>) {
				custom = (Var<?>)val;
			}
		}
	}

	@Override
	public void onTags(long nodeRef) {
		// Without this reset a node lacking these tags would report the values of the node before
		// it.
		isBarrier = false;
		isLevelCrossing = false;
		custom = null;
	}

	@Override
	public void onTag(String key, String val) {
		if("railway".equals(key)) {
			if("level_crossing".equals(val)) {
				isLevelCrossing = true;
			}
		}
		else if("barrier".equals(key)) {
			if("bollard".equals(val)) {
				isBarrier = true;
			}
		}
	}

	@Override
	public void onTagsComplete() {
	}

	@Override
	public void open(Config config) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public byte getClazz() {
		return 0;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}


	@Override
	public boolean isBarrier() {
		return isBarrier;
	}

	@Override
	public boolean isLevelCrossing() {
		return isLevelCrossing;
	}

	@Override
	public Var<?> getCustom() {
		return custom;
	}
}
