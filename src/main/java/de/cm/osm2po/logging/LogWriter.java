package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * A target of the {@link Log}. Each writer filters by its own level.
 */
public interface LogWriter {

	/**
	 * @param config the settings, read from the keys log.&lt;id&gt;.*; may be null
	 * @param id the slot number of log.&lt;id&gt;.class
	 */
	LogWriter open(Config config, int id);

	/**
	 * Sets the lowest level that this writer still writes.
	 */
	LogWriter setLogLevel(int logLevel);

	int getLogLevel();

	/**
	 * Writes the message unless logLevel is below the writer's own level.
	 */
	void log(String message, int logLevel);

	/**
	 * The file writer drops every message logged after this.
	 */
	void close();

}
