package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.OsmRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Memberships of nodes, ways and relations in the cached relations, looked up by member id after
 * {@link #sort()}.
 */
public class RelationCache {

	private final List<Membership> memberships = new ArrayList<Membership>();
	private final MemberIndex nodeIndex = new MemberIndex();
	private final MemberIndex wayIndex = new MemberIndex();
	private final MemberIndex relationIndex = new MemberIndex();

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
			MemberIndex index = indexOf(rel.getMemberType(i));
			if (null == index) {
				continue;
			}
			index.add(rel.getMemberRef(i), memberships.size());
			memberships.add(new Membership(rel.getMemberRole(i), i, rel));
			added = true;
		}
		return added;
	}

	private MemberIndex indexOf(byte memberType) {
		switch (memberType) {
			case OsmRelation.TYPE_NODE: return nodeIndex;
			case OsmRelation.TYPE_WAY: return wayIndex;
			case OsmRelation.TYPE_RELATION: return relationIndex;
		}
		return null;
	}

	public void sort() {
		nodeIndex.sort();
		wayIndex.sort();
		relationIndex.sort();
	}

	/**
	 * @return the node's memberships, null if there are none
	 */
	public Membership[] lookupNodeMemberships(long nodeId) {
		return nodeIndex.lookup(nodeId);
	}

	/**
	 * @return the way's memberships, null if there are none
	 */
	public Membership[] lookupWayMemberships(long wayId) {
		return wayIndex.lookup(wayId);
	}

	/**
	 * @return the memberships of the relation in its parent relations, null if there are none
	 */
	public Membership[] lookupRelationMemberships(long relationId) {
		return relationIndex.lookup(relationId);
	}

	public void clear() {
		memberships.clear();
		nodeIndex.clear();
		wayIndex.clear();
		relationIndex.clear();
	}

	/**
	 * Member ids paired with membership indexes, sorted by id and index.
	 */
	private class MemberIndex {
		private long[] refs = new long[16];
		private int[] idxs = new int[16];
		private int size;

		void add(long ref, int idx) {
			if (size == refs.length) {
				refs = Arrays.copyOf(refs, size * 2);
				idxs = Arrays.copyOf(idxs, size * 2);
			}
			refs[size] = ref;
			idxs[size++] = idx;
		}

		void clear() {
			refs = new long[16];
			idxs = new int[16];
			size = 0;
		}

		Membership[] lookup(long ref) {
			int lo = 0;
			int hi = size;
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (refs[mid] < ref) lo = mid + 1;
				else hi = mid;
			}
			int end = lo;
			while (end < size && refs[end] == ref) {
				end++;
			}
			if (end == lo) {
				return null;
			}
			Membership[] result = new Membership[end - lo];
			for (int i = lo; i < end; i++) {
				result[i - lo] = memberships.get(idxs[i]);
			}
			return result;
		}

		/**
		 * Heap sort by ref, then by index, so a member keeps the order of its relations.
		 */
		void sort() {
			for (int i = size / 2 - 1; i >= 0; i--) {
				siftDown(i, size);
			}
			for (int end = size - 1; end > 0; end--) {
				swap(0, end);
				siftDown(0, end);
			}
		}

		private int compare(int i, int j) {
			int c = Long.compare(refs[i], refs[j]);
			return c != 0 ? c : Integer.compare(idxs[i], idxs[j]);
		}

		private void swap(int i, int j) {
			long r = refs[i];
			refs[i] = refs[j];
			refs[j] = r;
			int x = idxs[i];
			idxs[i] = idxs[j];
			idxs[j] = x;
		}

		private void siftDown(int i, int n) {
			while (true) {
				int c = 2 * i + 1;
				if (c >= n) return;
				if (c + 1 < n && compare(c, c + 1) < 0) c++;
				if (compare(i, c) >= 0) return;
				swap(i, c);
				i = c;
			}
		}
	}
}
