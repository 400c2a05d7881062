package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.primitives.LongIntBag;

import java.util.ArrayList;
import java.util.List;

/**
 * Memberships of nodes, ways and relations in the cached relations, looked up by member id after
 * {@link #sort()}.
 */
public class RelationCache {

	private final List<Membership> memberships = new ArrayList<Membership>();
	private final LongIntBag nodeIndex = new LongIntBag();
	private final LongIntBag wayIndex = new LongIntBag();
	private final LongIntBag relationIndex = new LongIntBag();

	public RelationCache() {
	}

	/**
	 * Registers a membership for each node, way or relation member.
	 *
	 * @return false if the relation has no such member
	 */
	public boolean add(OsmRelation rel) {
		int nMembers = rel.getMembersSize();
		boolean added = false;
		for (int i = 0; i < nMembers; i++) {
			// Members of any other type are skipped and do not make add return true.
			LongIntBag index = indexOf(rel.getMemberType(i));
			if (null == index) {
				continue;
			}
			// The membership's position is the list size before it is appended, so the index entry
			// must be added before the list grows.
			index.add(rel.getMemberRef(i), memberships.size());
			memberships.add(new Membership(rel.getMemberRole(i), i, rel));
			added = true;
		}
		return added;
	}

	private LongIntBag indexOf(byte memberType) {
		switch (memberType) {
			case OsmRelation.TYPE_NODE: return nodeIndex;
			case OsmRelation.TYPE_WAY: return wayIndex;
			case OsmRelation.TYPE_RELATION: return relationIndex;
		}
		return null;
	}

	/**
	 * Call after the last add and before any lookup.
	 */
	public void sort() {
		nodeIndex.sort();
		wayIndex.sort();
		relationIndex.sort();
	}

	/**
	 * @return the node's memberships, null if there are none
	 */
	public Membership[] lookupNodeMemberships(long nodeId) {
		return lookup(nodeIndex, nodeId);
	}

	/**
	 * @return the way's memberships, null if there are none
	 */
	public Membership[] lookupWayMemberships(long wayId) {
		return lookup(wayIndex, wayId);
	}

	/**
	 * @return the memberships of the relation in its parent relations, null if there are none
	 */
	public Membership[] lookupRelationMemberships(long relationId) {
		return lookup(relationIndex, relationId);
	}

	/**
	 * Index entries hold list positions, so the list and all three indexes are cleared together.
	 */
	public void clear() {
		memberships.clear();
		nodeIndex.clear();
		wayIndex.clear();
		relationIndex.clear();
	}

	private Membership[] lookup(LongIntBag index, long ref) {
		// A relation that lists the same member twice yields two memberships, one per member
		// position.
		int[] idxs = index.getAll(ref);
		if (null == idxs) {
			return null;
		}
		Membership[] result = new Membership[idxs.length];
		for (int i = 0; i < idxs.length; i++) {
			result[i] = memberships.get(idxs[i]);
		}
		return result;
	}
}
