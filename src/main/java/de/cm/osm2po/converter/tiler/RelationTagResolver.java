package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

/**
 * Resolves the tags of one relation at a time: onTags, onTag/onObj, onTagsComplete, then the
 * getters.
 */
public interface RelationTagResolver {

	void open(Config config);

	void close();

	void onTags(long relRef);

	void onTag(String key, String value);

	void onObj(String key, Object val);

	/**
	 * Ends one relation; the getters describe it until the next onTags.
	 */
	void onTagsComplete();

	boolean isValid();

	byte getClazz();

	int getFlags();

	String getName();

	Var<?> getCustom();

}
