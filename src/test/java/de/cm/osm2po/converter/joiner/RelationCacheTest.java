package de.cm.osm2po.converter.joiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.primitives.VarString;

import org.junit.Test;

public class RelationCacheTest {

	private static OsmRelation relation(long id, int clazz, String name, Object... members) {
		OsmRelation rel = new OsmRelation();
		rel.setId(id);
		rel.setClazz((byte) clazz);
		rel.setName(null == name ? null : new VarString(name));
		for (int i = 0; i < members.length; i += 3) {
			rel.addMember((String) members[i], (Long) members[i + 1], (String) members[i + 2]);
		}
		return rel;
	}

	@Test
	public void looksUpNodeWayAndParentMemberships() {
		RelationCache cache = new RelationCache();
		// added in an order that the sort must repair
		cache.add(relation(30, 0x91, "Line 7", "relation", 21L, ""));
		cache.add(relation(21, 0x91, "Bus 7", "way", 10L, "", "way", 11L, ""));
		cache.add(relation(20, 0x83, null, "way", 11L, "from", "node", 2L, "via", "way", 10L, "to"));
		cache.sort();

		Membership[] way10 = cache.lookupWayMemberships(10);
		assertEquals(2, way10.length);
		assertEquals(21, way10[0].getId());
		assertEquals(20, way10[1].getId());
		assertEquals(OsmRelation.ROLE_TO, way10[1].getRole());
		Membership[] way11 = cache.lookupWayMemberships(11);
		assertEquals(21, way11[0].getId());
		assertEquals(20, way11[1].getId());
		assertEquals(OsmRelation.ROLE_FROM, way11[1].getRole());
		assertEquals(0, way11[1].getOrder());

		Membership[] node2 = cache.lookupNodeMemberships(2);
		assertEquals(1, node2.length);
		assertEquals((byte) 0x83, node2[0].getClazz());
		assertEquals(OsmRelation.ROLE_VIA, node2[0].getRole());
		assertEquals(1, node2[0].getOrder());

		Membership[] parents = cache.lookupRelationMemberships(21);
		assertEquals(1, parents.length);
		assertEquals(30, parents[0].getId());
		assertEquals("Line 7", parents[0].getName().toString());

		assertNull(cache.lookupWayMemberships(2));
		assertNull(cache.lookupNodeMemberships(10));
		assertNull(cache.lookupRelationMemberships(30));
		cache.clear();
		assertNull(cache.lookupWayMemberships(10));
	}
}
