package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * One step of the converter pipeline, driven as init, run, close.
 */
public interface Processor {

	/**
	 * Called once before run; Main calls close only after run returns normally.
	 */
	void init(Config config);

	void run();

	void close();

}
