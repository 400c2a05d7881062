package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * Resolves the tags of one way at a time: onTags, onTag/onObj, onTagsComplete, then the getters.
 */
public interface WayTagResolver {

	void open(Config config);

	void close();

	/**
	 * Starts the next way; the getters answer for it only after onTagsComplete.
	 */
	void onTags(long wayRef);

	void onTag(String key, String value);

	void onObj(String key, Object val);

	/**
	 * Ends the tags of the way begun by the last onTags.
	 */
	void onTagsComplete();

	/**
	 * False for ways that nothing may travel on; the tiler keeps them marked invalid.
	 */
	boolean isValid();

	/**
	 * 0..127.
	 */
	byte getClazz();

	int getFlags();

	String getName();

	/**
	 * Speed in km/h, 0 when unknown.
	 */
	int getKmh();

	/**
	 * 0 both directions, 1 one-way along the node order, -1 one-way against it.
	 */
	int getOneWay();

}
