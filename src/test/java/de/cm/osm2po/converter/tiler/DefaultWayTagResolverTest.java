/*
 * Feeds tag lists to one shared DefaultWayTagResolver through onTags, onTag and onTagsComplete. It
 * checks the resolved one-way direction, km/h, validity, name, flags and clazz.
 */
package de.cm.osm2po.converter.tiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultWayTagResolverTest {

	private final DefaultWayTagResolver wtr = new DefaultWayTagResolver();

	/**
	 * Takes key, value pairs. Because the same resolver is reused, each call starts a new tag set
	 * with onTags and ends it with onTagsComplete before the results are read.
	 */
	private DefaultWayTagResolver resolve(String... kvs) {
		wtr.onTags(1);
		for (int i = 0; i < kvs.length; i += 2) {
			wtr.onTag(kvs[i], kvs[i + 1]);
		}
		wtr.onTagsComplete();
		return wtr;
	}

	@Test
	public void oneWayVariants() {
		for (String yes : new String[] {"yes", "true", "1"}) {
			assertEquals(yes, 1, resolve("highway", "residential", "oneway", yes).getOneWay());
		}
		assertEquals(-1, resolve("highway", "residential", "oneway", "-1").getOneWay());
		assertEquals(0, resolve("highway", "residential").getOneWay());
		// implied by the road type or a roundabout, unless the tag says no
		assertEquals(1, resolve("highway", "motorway").getOneWay());
		assertEquals(1, resolve("highway", "tertiary", "junction", "roundabout").getOneWay());
		assertEquals(0, resolve("highway", "motorway", "oneway", "no").getOneWay());
	}

	@Test
	public void maxSpeedForms() {
		// 30 mph becomes 48 km/h (30 × 1.609 ≈ 48.3). Of "60;80" the first value counts, and
		// "none" gives 80.
		String[][] cases = {{"30 km/h", "30"}, {"30 mph", "48"}, {"DE:urban", "50"}, {"DE:rural", "90"},
				{"DE:zone:20", "20"}, {"walk", "7"}, {"60;80", "60"}, {"none", "80"}};
		for (String[] c : cases) {
			assertEquals(c[0], Integer.parseInt(c[1]), resolve("highway", "primary", "maxspeed", c[0]).getKmh());
		}
		// A residential way without maxspeed falls back to 30.
		assertEquals(30, resolve("highway", "residential").getKmh());
	}

	@Test
	public void invalidWays() {
		String[][] invalid = {{"highway", "construction"}, {"name", "Nowhere"}};
		for (String[] kv : invalid) {
			assertFalse(kv[1], resolve(kv).isValid());
			// Invalid ways keep clazz 0, but their name is still read, as the assert after the
			// loop shows.
			assertEquals(0, wtr.getClazz());
		}
		assertEquals("Nowhere", wtr.getName());
		assertTrue(resolve("route", "ferry").isValid());
		// A ref serves as the name when no name tag is given.
		DefaultWayTagResolver road = resolve("highway", "footway", "ref", "F1");
		assertTrue(road.isValid());
		assertEquals("F1", road.getName());
		assertEquals(DefaultWayTagResolver.FLAG_FOOT, road.getFlags());
		assertTrue(road.getClazz() > 0);
	}
}
