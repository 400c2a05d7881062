package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

/**
 * A way joined with its nodes and memberships. {@link #writeToOsmWayStream(OutStream)} and
 * {@link #readFromOsmWayStream(InStream)} use the plain {@link OsmWay} layout; the own layout
 * appends a presence byte, the nodes and the memberships.
 */
public class Way extends OsmWay {

    /**
     * Bits of a second presence byte, written after the whole OsmWay layout and separate from
     * OsmWay's own flags.
     */
    private static final int INTERN_FLAG_ROUTEMEMBER = 1 << 0;
    private static final int INTERN_FLAG_HAS_NODES = 1 << 1;
    private static final int INTERN_FLAG_HAS_MEMBERSHIPS = 1 << 2;

    private Node[] nodes;
    private Membership[] memberships;
    private boolean routeMember;

    public Way() {
    }

    /**
     * @return the nodes in ref order, null before they are resolved
     */
    public Node[] getNodes() {
        return nodes;
    }

    public void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    /**
     * @return null when the way belongs to no relation
     */
    public Membership[] getMemberships() {
        return memberships;
    }

    public void setMemberships(Membership[] memberships) {
        this.memberships = memberships;
    }

    public boolean isRouteMember() {
        return routeMember;
    }

    public void setRouteMember(boolean routeMember) {
        this.routeMember = routeMember;
    }

    @Override
    public void clear() {
        super.clear();
        nodes = null;
        memberships = null;
        routeMember = false;
    }

    @Override
    public String toString() {
        return super.toString() + " Nodes:" + (null == nodes ? 0 : nodes.length)
                + " Memberships:" + (null == memberships ? 0 : memberships.length) + " RouteMember:" + routeMember;
    }

    /**
     * Reads an OsmWay record; nodes, memberships and the route-member flag are reset.
     */
    public Way readFromOsmWayStream(InStream is) {
        // Clearing first drops any nodes, memberships and route-member flag left over from an
        // earlier read.
        clear();
        readOsmWay(is);
        return this;
    }

    public void writeToOsmWayStream(OutStream os) {
        writeOsmWay(os);
    }

    @Override
    public void writeToStream(OutStream os) {
        writeOsmWay(os);
        int internFlags = 0;
        if (routeMember) internFlags |= INTERN_FLAG_ROUTEMEMBER;
        // An empty nodes array is still flagged, so null and empty survive a round trip as
        // different values.
        if (nodes != null) internFlags |= INTERN_FLAG_HAS_NODES;
        // An empty memberships array is not flagged, so it reads back as null.
        if (memberships != null && memberships.length != 0) internFlags |= INTERN_FLAG_HAS_MEMBERSHIPS;
        os.writeByte((byte) internFlags);
        if (nodes != null) {
            VarNum.writeUnsigned(nodes.length, os);
            for (Node node : nodes)
                node.writeToStream(os);
        }
        if ((internFlags & INTERN_FLAG_HAS_MEMBERSHIPS) != 0)
            Node.writeMemberships(memberships, os);
    }

    @Override
    public Way readFromStream(InStream is) {
        // readOsmWay and the code below only assign what is present, so the clear() call must come
        // first.
        clear();
        readOsmWay(is);
        // Masking with 0xFF keeps a byte with its top bit set from sign-extending.
        int internFlags = is.readByte() & 0xFF;
        routeMember = (internFlags & INTERN_FLAG_ROUTEMEMBER) != 0;
        if ((internFlags & INTERN_FLAG_HAS_NODES) != 0) {
            int n = (int) VarNum.readUnsigned(is);
            nodes = new Node[n];
            for (int i = 0; i < n; i++)
                nodes[i] = new Node().readFromStream(is);
        }
        if ((internFlags & INTERN_FLAG_HAS_MEMBERSHIPS) != 0)
            memberships = Node.readMemberships(is);
        return this;
    }
}
