/*
 * Holds one relation membership (id, role, order, class, flags, an optional name and optional
 * parent memberships) and stores it in a compact stream form. writeToStream puts id and order
 * first as unsigned variable-length numbers, then one header byte whose bits say which of clazz,
 * role, flags, name and parents follow. readFromStream clears the instance and reads the same
 * layout back, so the two methods must keep field order and bit meanings in step. Parents are
 * written recursively as complete memberships, so a whole parent chain is embedded in each child.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A persistable container to describe a membership in an {@link OsmRelation}
 */
public class Membership implements Var<Membership> {

    /**
     * Bits of the single header byte written after id and order; a set bit means the matching
     * field follows in the stream.
     */
    private static final int INTERN_FLAG_HASCLAZZ = 1 << 0;
    private static final int INTERN_FLAG_HASROLE = 1 << 1;
    private static final int INTERN_FLAG_HASFLAGS = 1 << 2;
    private static final int INTERN_FLAG_HASNAME = 1 << 3;
    private static final int INTERN_FLAG_HASPARENTS = 1 << 4;

    private long id;
    private byte clazz;
    private byte role;
    private int order;
    private int flags;
    private VarString name;
    /**
     * May be null; each element is a full membership that can carry parents of its own.
     */
    private Membership[] parents;

    public long getId() {
        return id;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    public Membership[] getParents() {
        return parents;
    }

    public VarString getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public byte getRole() {
        return role;
    }

    /**
     * Used by {@link de.cm.osm2po.model.Membership#readFromStream(InStream)}.
     */
    public Membership() {
    }

    /**
     * Constructs an instance from a given {@link OsmRelation}, {@code OSM Role} and {@code order}.
     *
     * @param role   The {@code role} within the relation.
     * @param order  The {@code order} of this {@link Membership} within the relation.
     * @param member {@link OsmRelation} providing id, clazz, flags and name
     */
    public Membership(byte role, int order, OsmRelation member) {
        this.id = member.getId();
        this.role = role;
        this.order = order;
        this.clazz = member.getClazz();
        this.flags = member.getFlags();
        // A null relation name leaves name null, and writeToStream then leaves the name bit unset.
        VarString name = member.getName();
        if (name != null)
            this.name = name.copy();
    }

    public void setParents(Membership[] parents) {
        this.parents = parents;
    }

    /**
     * Walks upward while the current membership has exactly one parent, and stops at the first one
     * with no parents or several. Example: A has parents [B] and B has parents [C, D], so the
     * result is B; with no parents the result is this.
     */
    public Membership findDistinctParentOrSelf() {
        Membership m = this;
        while (m.parents != null && m.parents.length == 1)
            m = m.parents[0];
        return m;
    }

    /**
     * Fields whose header bit is absent are never assigned by readFromStream, so they keep these
     * zero and null values.
     */
    public void clear() {
        this.id = 0;
        this.role = 0;
        this.order = 0;
        this.clazz = 0;
        this.flags = 0;
        this.name = null;
        this.parents = null;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Name:" + (null == name ? "null" : "\"" + name + "\"") + " Clazz:" + clazz + " Order:" + order + " Role:" + role + " Flags:" + flags + " Parents:" + Arrays.toString(parents);
    }

    @Override
    public Membership readFromStream(InStream is) {
        // Clearing first matters because optional fields are only set when their bit is present
        // and would otherwise keep values from an earlier read.
        clear();
        id = VarNum.readUnsigned(is);
        order = (int) VarNum.readUnsigned(is);
        // The mask reads the header byte as 0..255 instead of a sign-extended value.
        int internFlags = is.readByte() & 0xFF;
        if ((internFlags & INTERN_FLAG_HASCLAZZ) != 0)
            this.clazz = is.readByte();
        if ((internFlags & INTERN_FLAG_HASROLE) != 0)
            this.role = is.readByte();
        if ((internFlags & INTERN_FLAG_HASFLAGS) != 0)
            this.flags = (int) VarNum.readUnsigned(is);
        if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
            this.name = new VarString();
            this.name.readFromStream(is);
        }
        if ((internFlags & INTERN_FLAG_HASPARENTS) != 0) {
            int nParents = (int) VarNum.readUnsigned(is);
            this.parents = new Membership[nParents];
            for (int i = 0; i < nParents; i++)
                this.parents[i] = new Membership().readFromStream(is);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream os) {
        int internFlags = 0;
        // Presence is decided by non-zero values, so a zero clazz, role or flags costs no bytes
        // and reads back as zero.
        boolean hasClazz = this.clazz != 0;
        if (hasClazz) internFlags |= INTERN_FLAG_HASCLAZZ;
        boolean hasRole = this.role != 0;
        if (hasRole) internFlags |= INTERN_FLAG_HASROLE;
        boolean hasFlags = this.flags != 0;
        if (hasFlags) internFlags |= INTERN_FLAG_HASFLAGS;
        // An empty name counts as absent, so it reads back as null rather than empty.
        boolean hasName = name != null && !name.isEmpty();
        if (hasName) internFlags |= INTERN_FLAG_HASNAME;
        // An empty parent array is not written and reads back as null.
        boolean hasParents = this.parents != null && this.parents.length != 0;
        if (hasParents) internFlags |= INTERN_FLAG_HASPARENTS;

        // Id and order have no header bit and always come first; readFromStream expects them
        // there.
        VarNum.writeUnsigned(this.id, os);
        VarNum.writeUnsigned(this.order, os);
        os.writeByte((byte) internFlags);
        if (hasClazz)
            os.writeByte(this.clazz);
        if (hasRole)
            os.writeByte(this.role);
        if (hasFlags)
            VarNum.writeUnsigned(this.flags, os);
        if (hasName)
            this.name.writeToStream(os);
        if (hasParents) {
            int nParents = this.parents.length;
            VarNum.writeUnsigned(nParents, os);
            for (int i = 0; i < nParents; i++)
                this.parents[i].writeToStream(os);
        }
    }
}
