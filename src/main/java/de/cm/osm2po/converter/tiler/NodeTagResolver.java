package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

/**
 * Resolves the tags of one node at a time: onTags, onCoordinate, onAction, onTag/onObj,
 * onTagsComplete, then the getters.
 */
public interface NodeTagResolver {

	void open(Config config);

	void close();

	void onTags(long nodeRef);

	void onCoordinate(double lat, double lon);

	void onAction(String action);

	void onTag(String key, String val);

	void onObj(String key, Object val);

	/**
	 * Ends one node; the getters describe that node until the next onTags.
	 */
	void onTagsComplete();

	boolean isValid();

	byte getClazz();

	int getFlags();

	String getName();

	boolean isBarrier();

	boolean isLevelCrossing();

	Var<?> getCustom();

}
