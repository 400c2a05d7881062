/*
 * Holds one relation record as reusable mutable state and serializes it to a compact
 * variable-length layout. Members are kept in three parallel arrays that grow together, so index i
 * in memberTypes, memberRefs and memberRoles always describes the same member. writeToStream emits
 * the id, the member count, the members and then a presence byte whose bits say which optional
 * fields follow. readFromStream calls clear and reads the same order back, rebuilding the members
 * through addMember. Since clear resets only the member count, one instance can be reused for many
 * records without reallocating member storage.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.util.Arrays;

/**
 * A relation with its members (type, ref, role) and the attributes the RelationTagResolver gave
 * it. Member types and roles are stored as one byte each; {@link #typeOf(String)} and
 * {@link #roleOf(String)} are the only place where their strings are mapped.
 */
public class OsmRelation implements Var<OsmRelation>, OsmObject {

    /**
     * Member types start at 1, so 0 is left free for a type string that typeOf does not recognise.
     */
    public static final byte TYPE_NODE = 1;
    public static final byte TYPE_WAY = 2;
    public static final byte TYPE_RELATION = 3;

    /** Any role not listed below. */
    public static final byte ROLE_NONE = 0;
    public static final byte ROLE_FROM = 1;
    public static final byte ROLE_VIA = 2;
    public static final byte ROLE_TO = 3;
    public static final byte ROLE_OUTER = 4;
    public static final byte ROLE_INNER = 5;

    /**
     * Bits of the presence byte written after the members. The low four mark which optional fields
     * follow, in bit order, while INTERN_FLAG_INVALID carries the invalid state with no payload;
     * all five fit in one byte.
     */
    private static final int INTERN_FLAG_HAS_CLAZZ = 1 << 0;
    private static final int INTERN_FLAG_HAS_FLAGS = 1 << 1;
    private static final int INTERN_FLAG_HAS_NAME = 1 << 2;
    private static final int INTERN_FLAG_HAS_CUSTOM = 1 << 3;
    private static final int INTERN_FLAG_INVALID = 1 << 4;

    private long id;
    private byte clazz;
    private int flags;
    private VarString name;
    private Var<?> custom;
    private boolean invalid;
    private int nMembers;
    /**
     * Parallel member arrays with a start capacity of 4. Only the first nMembers entries are
     * meaningful; after clear, later entries can still hold values from an earlier record.
     */
    private byte[] memberTypes = new byte[4];
    private long[] memberRefs = new long[4];
    private byte[] memberRoles = new byte[4];
    /**
     * Transient: it is not part of the stream layout, and readFromStream resets it to 0 through
     * clear.
     */
    private transient int index;

    public OsmRelation() {
    }

    /**
     * @return {@link #TYPE_NODE}, {@link #TYPE_WAY}, {@link #TYPE_RELATION} or 0 if unknown
     */
    public static byte typeOf(String type) {
        // Comparing from the literal side makes a null type fall through to 0 instead of throwing.
        if ("node".equals(type)) return TYPE_NODE;
        if ("way".equals(type)) return TYPE_WAY;
        if ("relation".equals(type)) return TYPE_RELATION;
        return 0;
    }

    /**
     * @return one of the ROLE_ constants, {@link #ROLE_NONE} for null or any other role
     */
    public static byte roleOf(String role) {
        // This check is needed because a switch on a null String throws NullPointerException.
        if (null == role) return ROLE_NONE;
        switch (role) {
            case "from": return ROLE_FROM;
            case "via": return ROLE_VIA;
            case "to": return ROLE_TO;
            case "outer": return ROLE_OUTER;
            case "inner": return ROLE_INNER;
            default: return ROLE_NONE;
        }
    }

    /**
     * The strings are mapped once here, so an unknown type is stored as 0 and an unknown role as
     * ROLE_NONE rather than being rejected.
     */
    public void addMember(String type, long ref, String role) {
        addMember(typeOf(type), ref, roleOf(role));
    }

    public void addMember(byte type, long ref, byte role) {
        // All three arrays grow together when full, for example from length 4 to 8 on the fifth
        // member. The capacity is checked on memberRefs alone because the three always share one
        // length.
        if (nMembers == memberRefs.length) {
            memberTypes = Arrays.copyOf(memberTypes, nMembers * 2);
            memberRefs = Arrays.copyOf(memberRefs, nMembers * 2);
            memberRoles = Arrays.copyOf(memberRoles, nMembers * 2);
        }
        memberTypes[nMembers] = type;
        memberRefs[nMembers] = ref;
        // nMembers is incremented only after all three arrays hold the new member.
        memberRoles[nMembers++] = role;
    }

    public int getMembersSize() {
        return nMembers;
    }

    /**
     * Callers must keep i below getMembersSize(); no bound is checked here beyond the array
     * length.
     */
    public byte getMemberType(int i) {
        return memberTypes[i];
    }

    public long getMemberRef(int i) {
        return memberRefs[i];
    }

    public byte getMemberRole(int i) {
        return memberRoles[i];
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    @Override
    public Var<?> getCustom() {
        return custom;
    }

    public void setCustom(Var<?> custom) {
        this.custom = custom;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * The member arrays stay allocated; only nMembers is reset, so the next addMember overwrites
     * from index 0.
     */
    public void clear() {
        id = 0;
        clazz = 0;
        flags = 0;
        name = null;
        custom = null;
        invalid = false;
        nMembers = 0;
        index = 0;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Clazz:" + clazz + " Flags:" + flags
                + " Name:" + (name != null ? "'" + name + "'" : "null") + " Members:" + nMembers
                + " Invalid:" + invalid + " Custom:" + custom;
    }

    @Override
    public void writeToStream(OutStream os) {
        // Only non-default fields get a presence bit. A relation with clazz 0, flags 0, no name,
        // no custom and not invalid therefore costs a single 0 byte after its members.
        int internFlags = 0;
        if (clazz != 0) internFlags |= INTERN_FLAG_HAS_CLAZZ;
        if (flags != 0) internFlags |= INTERN_FLAG_HAS_FLAGS;
        if (name != null) internFlags |= INTERN_FLAG_HAS_NAME;
        if (custom != null) internFlags |= INTERN_FLAG_HAS_CUSTOM;
        if (invalid) internFlags |= INTERN_FLAG_INVALID;

        // The order is fixed: id, member count, then per member a type byte, the ref and a role
        // byte. readFromStream must read in exactly this order.
        VarNum.writeUnsigned(id, os);
        VarNum.writeUnsigned(nMembers, os);
        for (int i = 0; i < nMembers; i++) {
            os.writeByte(memberTypes[i]);
            VarNum.writeUnsigned(memberRefs[i], os);
            os.writeByte(memberRoles[i]);
        }
        // The presence byte follows the members, so a reader learns the member count before the
        // optional fields.
        os.writeByte((byte) internFlags);
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            os.writeByte(clazz);
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            VarNum.writeUnsigned(flags, os);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0)
            name.writeToStream(os);
        if ((internFlags & INTERN_FLAG_HAS_CUSTOM) != 0) {
            // The custom value is preceded by its VarTypeDesk type id, so readFromStream can
            // create an instance of the right class before reading its payload.
            os.writeByte(VarTypeDesk.typeIdOf(custom));
            custom.writeToStream(os);
        }
    }

    @Override
    public OsmRelation readFromStream(InStream is) {
        // clear runs first, so fields whose presence bit is unset end at their defaults instead of
        // the previous record's values.
        clear();
        id = VarNum.readUnsigned(is);
        int n = (int) VarNum.readUnsigned(is);
        for (int i = 0; i < n; i++) {
            byte type = is.readByte();
            long ref = VarNum.readUnsigned(is);
            addMember(type, ref, is.readByte());
        }
        // The byte is read as unsigned, in the range 0..255.
        int internFlags = is.readByte() & 0xFF;
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            clazz = is.readByte();
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            flags = (int) VarNum.readUnsigned(is);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0)
            name = new VarString().readFromStream(is);
        if ((internFlags & INTERN_FLAG_HAS_CUSTOM) != 0) {
            custom = VarTypeDesk.newInstanceOf(is.readByte());
            custom.readFromStream(is);
        }
        // INVALID has no payload, so its bit alone sets the field.
        invalid = (internFlags & INTERN_FLAG_INVALID) != 0;
        return this;
    }
}
