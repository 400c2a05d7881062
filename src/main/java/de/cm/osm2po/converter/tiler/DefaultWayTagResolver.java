/*
 * Turns the tags of one way at a time into a road class, access flags, a speed in km/h, a one-way
 * direction and a name. onTags clears all per-way state, onTag collects the relevant raw values in
 * any order, and onTagsComplete derives the results from the road type table. The getters are
 * meaningful only after that. Because the state lives in fields, one instance handles ways one
 * after another, not concurrently.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves highway (or route=ferry), maxspeed, oneway, junction and name tags of a way. Ways that
 * are no road vehicles or people can travel are invalid.
 */
public class DefaultWayTagResolver implements WayTagResolver {

	/**
	 * Flag bits: who may travel the way.
	 */
	public static final int FLAG_CAR = 1;
	public static final int FLAG_BIKE = 2;
	public static final int FLAG_FOOT = 4;

	/**
	 * All three modes; the ferry and every type from primary to track carry this set.
	 */
	private static final int ALL = FLAG_CAR | FLAG_BIKE | FLAG_FOOT;

	/**
	 * Road type: clazz, default km/h, flags, implied one-way.
	 */
	private static final class RoadType {
		final byte clazz;
		final int kmh;
		final int flags;
		final boolean oneWay;

		RoadType(int clazz, int kmh, int flags, boolean oneWay) {
			this.clazz = (byte) clazz;
			this.kmh = kmh;
			this.flags = flags;
			this.oneWay = oneWay;
		}
	}

	/**
	 * Keyed by the highway value; a value missing from the table leaves the way without a road
	 * type, which makes it invalid.
	 */
	private static final Map<String, RoadType> HIGHWAYS = new HashMap<String, RoadType>();
	/**
	 * Ferries get class 30 and 10 km/h, and are two-way unless a oneway tag says otherwise.
	 */
	private static final RoadType FERRY = new RoadType(30, 10, ALL, false);

	static {
		HIGHWAYS.put("motorway", new RoadType(1, 120, FLAG_CAR, true));
		HIGHWAYS.put("motorway_link", new RoadType(2, 60, FLAG_CAR, true));
		HIGHWAYS.put("trunk", new RoadType(3, 100, FLAG_CAR, false));
		HIGHWAYS.put("trunk_link", new RoadType(4, 50, FLAG_CAR, false));
		HIGHWAYS.put("primary", new RoadType(5, 80, ALL, false));
		HIGHWAYS.put("primary_link", new RoadType(6, 50, ALL, false));
		HIGHWAYS.put("secondary", new RoadType(7, 70, ALL, false));
		HIGHWAYS.put("secondary_link", new RoadType(8, 50, ALL, false));
		HIGHWAYS.put("tertiary", new RoadType(9, 60, ALL, false));
		HIGHWAYS.put("tertiary_link", new RoadType(10, 40, ALL, false));
		HIGHWAYS.put("unclassified", new RoadType(11, 50, ALL, false));
		HIGHWAYS.put("road", new RoadType(12, 50, ALL, false));
		HIGHWAYS.put("residential", new RoadType(13, 30, ALL, false));
		HIGHWAYS.put("living_street", new RoadType(14, 7, ALL, false));
		HIGHWAYS.put("service", new RoadType(15, 20, ALL, false));
		HIGHWAYS.put("track", new RoadType(16, 15, ALL, false));
		HIGHWAYS.put("pedestrian", new RoadType(20, 5, FLAG_FOOT, false));
		HIGHWAYS.put("cycleway", new RoadType(21, 15, FLAG_BIKE, false));
		HIGHWAYS.put("path", new RoadType(22, 5, FLAG_BIKE | FLAG_FOOT, false));
		HIGHWAYS.put("footway", new RoadType(23, 5, FLAG_FOOT, false));
		HIGHWAYS.put("bridleway", new RoadType(24, 5, FLAG_FOOT, false));
		HIGHWAYS.put("steps", new RoadType(25, 3, FLAG_FOOT, false));
	}

	/**
	 * Raw values collected by onTag; for a repeated key only the last value counts.
	 */
	private RoadType roadType;
	private String name;
	private String ref;
	private String maxSpeed;
	private String oneWayTag;
	private boolean roundabout;

	/**
	 * Results computed by onTagsComplete.
	 */
	private boolean valid;
	private byte clazz;
	private int flags;
	private int kmh;
	private int oneWay;

	@Override
	public void open(Config config) {
	}

	@Override
	public void close() {
	}

	@Override
	public void onTags(long wayRef) {
		roadType = null;
		name = null;
		ref = null;
		maxSpeed = null;
		oneWayTag = null;
		roundabout = false;
		valid = false;
		clazz = 0;
		flags = 0;
		kmh = 0;
		oneWay = 0;
	}

	@Override
	public void onTag(String key, String value) {
		if ("highway".equals(key)) {
			// A highway value not in the table sets null and drops a ferry seen before it, but a
			// later route=ferry still fills in.
			roadType = HIGHWAYS.get(value);
		} else if ("route".equals(key)) {
			// a highway tag wins over the ferry
			if ("ferry".equals(value) && null == roadType) {
				roadType = FERRY;
			}
		} else if ("name".equals(key)) {
			name = value;
		} else if ("ref".equals(key)) {
			ref = value;
		} else if ("maxspeed".equals(key)) {
			maxSpeed = value;
		} else if ("oneway".equals(key)) {
			oneWayTag = value;
		} else if ("junction".equals(key)) {
			// A later junction tag with another value clears the flag again.
			roundabout = "roundabout".equals(value) || "circular".equals(value);
		}
	}

	@Override
	public void onObj(String key, Object val) {
	}

	@Override
	public void onTagsComplete() {
		if (null == name) {
			// The ref stands in for a missing name, even on ways that turn out invalid.
			name = ref;
		}
		valid = roadType != null;
		if (!valid) {
			return;
		}
		clazz = roadType.clazz;
		flags = roadType.flags;
		int speed = parseMaxSpeed(maxSpeed);
		// A zero or unreadable maxspeed falls back to the type default; for example, residential
		// with maxspeed=none gets 30.
		kmh = speed > 0 ? speed : roadType.kmh;
		// Roundabouts imply one-way along the way, as motorways do; an explicit oneway=no still
		// overrides that.
		oneWay = parseOneWay(oneWayTag, roadType.oneWay || roundabout);
	}

	/**
	 * @return km/h, or 0 when the value gives none (e.g. "signals", "none").
	 */
	static int parseMaxSpeed(String value) {
		if (null == value) {
			return 0;
		}
		String s = value.trim().toLowerCase();
		// "50;30" or "50|30": the first value counts
		int sep = s.indexOf(';');
		if (sep < 0) sep = s.indexOf('|');
		// Example: "50;30" becomes "50".
		if (sep >= 0) s = s.substring(0, sep).trim();
		if ("walk".equals(s) || s.endsWith("living_street")) {
			return 7;
		}
		// Suffix forms such as "de:urban" give fixed values and skip number parsing.
		if (s.endsWith(":urban")) return 50;
		if (s.endsWith(":rural")) return 90;
		if (s.endsWith(":motorway") || s.endsWith(":trunk")) return 120;
		// leading number, else the number of a zone like "de:zone30" or "de:zone:30"
		int i = 0;
		while (i < s.length() && !Character.isDigit(s.charAt(i))) {
			i++;
		}
		// Text before the digits without "zone" gives no value. For example, "none" ends with i =
		// 4 and returns 0.
		if (i > 0 && !s.contains("zone")) {
			return 0;
		}
		int j = i;
		while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
			j++;
		}
		if (i == j) {
			return 0;
		}
		double speed;
		try {
			speed = Double.parseDouble(s.substring(i, j));
		} catch (NumberFormatException e) {
			return 0;
		}
		// Example: "30 mph" gives 48.28, rounded to 48. "10 knots" gives 18.52, rounded to 19.
		if (s.substring(j).contains("mph")) {
			speed *= 1.609344;
		} else if (s.substring(j).contains("knots")) {
			speed *= 1.852;
		}
		return (int) Math.round(speed);
	}

	/**
	 * @return 1 along the way, -1 against it, 0 both ways; without a oneway tag as implied.
	 */
	static int parseOneWay(String value, boolean implied) {
		if (null == value) {
			return implied ? 1 : 0;
		}
		String s = value.trim().toLowerCase();
		// Only these exact forms, after trimming and lower-casing, mean along the way.
		if ("yes".equals(s) || "true".equals(s) || "1".equals(s)) {
			return 1;
		}
		if ("-1".equals(s) || "reverse".equals(s)) {
			return -1;
		}
		if ("no".equals(s) || "false".equals(s) || "0".equals(s)) {
			return 0;
		}
		// Any other value, such as "yes;no", falls back to the implied direction.
		return implied ? 1 : 0;
	}

	/**
	 * For an invalid way the other getters return the zeros set by onTags, while getName may still
	 * hold the name or ref.
	 */
	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getKmh() {
		return kmh;
	}

	@Override
	public int getOneWay() {
		return oneWay;
	}
}
