package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Decides which resolved ways the Joiner writes. Tile id -1 means the shared ways file, -2 rescued
 * ways.
 */
public interface JoinFilter {

	void open(Config config, String prefix);

	/**
	 * Called per resolved way; the Joiner writes only ways that pass.
	 */
	boolean validate(Way way);

	void tiledInto(int tileId, boolean written);

	void close();

}
