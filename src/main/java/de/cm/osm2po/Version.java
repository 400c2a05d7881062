/*
 * Keeps the core library's fixed name, version, licence and created strings as private constants,
 * exposed only through static getters; the private constructor blocks instantiation.
 */
package de.cm.osm2po;

public class Version {

	private static final String __name__ = "osm2po-core";
	private static final String __version__ = "5.5.10";
	private static final String __licence__ = "free";
	private static final String __created__ = "202310052156";

	private Version() {
	}

	public static String getVersion() {
		return __version__;
	}

	public static String getName() {
		return __name__;
	}

	public static String getLicence() {
		return __licence__;
	}

	public static String getCreated() {
		return __created__;
	}

}
