package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

import java.util.Arrays;

/**
 * An {@link OsmNode} of a joined way, with its memberships in relations. The layout is OsmNode's,
 * followed by the number of memberships (0 for none) and the memberships.
 */
public class Node extends OsmNode {

    /**
     * Null stands for no membership. Null and an empty array write the same, and reading gives
     * back null.
     */
    private Membership[] memberships;

    public Node() {
    }

    public Membership[] getMemberships() {
        return memberships;
    }

    /**
     * @param memberships null when the node belongs to no relation
     */
    public void setMemberships(Membership[] memberships) {
        this.memberships = memberships;
    }

    @Override
    public void clear() {
        super.clear();
        // Reset as well, so a reused Node does not keep the previous node's memberships.
        memberships = null;
    }

    @Override
    public String toString() {
        return super.toString() + " Memberships:" + Arrays.toString(memberships);
    }

    @Override
    public void writeToStream(OutStream os) {
        super.writeToStream(os);
        // OsmNode's fields come first and the memberships after; readFromStream follows the same
        // order.
        writeMemberships(memberships, os);
    }

    /**
     * Writes a count, 0 for null, then the memberships; shared with {@link Way}.
     */
    static void writeMemberships(Membership[] memberships, OutStream os) {
        int n = null == memberships ? 0 : memberships.length;
        VarNum.writeUnsigned(n, os);
        for (int i = 0; i < n; i++)
            memberships[i].writeToStream(os);
    }

    static Membership[] readMemberships(InStream is) {
        int n = (int) VarNum.readUnsigned(is);
        if (0 == n)
            return null;
        Membership[] memberships = new Membership[n];
        for (int i = 0; i < n; i++)
            memberships[i] = new Membership().readFromStream(is);
        return memberships;
    }

    @Override
    public Node readFromStream(InStream is) {
        super.readFromStream(is);
        memberships = readMemberships(is);
        return this;
    }
}
