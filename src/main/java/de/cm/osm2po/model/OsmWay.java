/*
 * Holds one way record as reusable mutable state and serializes it compactly. The layout is the
 * id, the ref count, the refs, a presence byte, and then the optional clazz, flags, name and kmh
 * in that order. The layout code sits in the final methods writeOsmWay and readOsmWay, so
 * subclasses can append their own data after an identical prefix. writeToStream and readFromStream
 * here add only the call to clear. The one-way direction is stored as two marker bits, and
 * setOneWay folds it to -1, 0 or 1 so those bits can express it.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * A raw way: id, the ordered node refs and the attributes the WayTagResolver gave it.
 */
public class OsmWay implements Var<OsmWay>, OsmObject {

    /**
     * Bits of the presence byte written after id and refs. The low four say which optional
     * fields follow, in bit order; the others are markers with no payload.
     */
    private static final int INTERN_FLAG_HAS_CLAZZ = 1 << 0;
    private static final int INTERN_FLAG_HAS_FLAGS = 1 << 1;
    private static final int INTERN_FLAG_HAS_NAME = 1 << 2;
    private static final int INTERN_FLAG_HAS_KMH = 1 << 3;
    /**
     * ONEWAY marks any one-way way; ONEWAY_REVERSE is set only together with it, when oneWay is
     * -1.
     */
    private static final int INTERN_FLAG_ONEWAY = 1 << 4;
    private static final int INTERN_FLAG_ONEWAY_REVERSE = 1 << 5;
    private static final int INTERN_FLAG_INVALID = 1 << 6;

    /**
     * Shared empty array used instead of null, so refs.length can always be read; having no
     * elements, it is never written into.
     */
    private static final long[] NO_REFS = new long[0];

    private long id;
    private long[] refs = NO_REFS;
    private byte clazz;
    private int flags;
    private VarString name;
    private int kmh;
    private int oneWay;
    private boolean invalid;
    private transient int index;

    public OsmWay() {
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

    public int getRefsSize() {
        return refs.length;
    }

    public long getRef(int i) {
        return refs[i];
    }

    public void setRefs(long[] refs) {
        // The caller's array reference is stored as given, and null becomes NO_REFS.
        this.refs = null == refs ? NO_REFS : refs;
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

    /**
     * @return km/h, 0 or less when unknown
     */
    public int getKmh() {
        return kmh;
    }

    public void setKmh(int kmh) {
        this.kmh = kmh;
    }

    /**
     * @return 0 both directions, 1 one-way along the node order, -1 against it
     */
    public int getOneWay() {
        return oneWay;
    }

    public void setOneWay(int oneWay) {
        // signum folds any value to -1, 0 or 1; for example 5 becomes 1 and -3 becomes -1, which
        // is all the two one-way bits can encode.
        this.oneWay = Integer.signum(oneWay);
    }

    /**
     * True for a way kept only because a relation may still validate it.
     */
    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    @Override
    public Var<?> getCustom() {
        // OsmWay keeps no custom field, so this returns null.
        return null;
    }

    public void clear() {
        id = 0;
        refs = NO_REFS;
        clazz = 0;
        flags = 0;
        name = null;
        kmh = 0;
        oneWay = 0;
        invalid = false;
        index = 0;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Refs:" + refs.length + " Clazz:" + clazz + " Flags:" + flags
                + " Name:" + (name != null ? "'" + name + "'" : "null") + " Kmh:" + kmh
                + " OneWay:" + oneWay + " Invalid:" + invalid;
    }

    /**
     * Writes the OsmWay layout; subclasses append their own fields after it.
     */
    protected final void writeOsmWay(OutStream os) {
        // Zero clazz, flags and kmh get no presence bit and are not written; they read back as 0
        // from the cleared fields.
        int internFlags = 0;
        if (clazz != 0) internFlags |= INTERN_FLAG_HAS_CLAZZ;
        if (flags != 0) internFlags |= INTERN_FLAG_HAS_FLAGS;
        if (name != null) internFlags |= INTERN_FLAG_HAS_NAME;
        if (kmh != 0) internFlags |= INTERN_FLAG_HAS_KMH;
        if (oneWay != 0) internFlags |= INTERN_FLAG_ONEWAY;
        // For oneWay = -1 both bits are set, giving 0x30; for oneWay = 1 only 0x10 is set.
        if (oneWay < 0) internFlags |= INTERN_FLAG_ONEWAY_REVERSE;
        if (invalid) internFlags |= INTERN_FLAG_INVALID;

        VarNum.writeUnsigned(id, os);
        VarNum.writeUnsigned(refs.length, os);
        for (long ref : refs)
            VarNum.writeUnsigned(ref, os);
        os.writeByte((byte) internFlags);
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            os.writeByte(clazz);
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            VarNum.writeUnsigned(flags, os);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0)
            name.writeToStream(os);
        if ((internFlags & INTERN_FLAG_HAS_KMH) != 0)
            VarNum.writeUnsigned(kmh, os);
    }

    /**
     * Reads the OsmWay layout into fields cleared before.
     */
    protected final void readOsmWay(InStream is) {
        // Precondition: the fields are already reset. Absent optional fields are not assigned
        // here, so without a prior clear they keep the previous record's values.
        id = VarNum.readUnsigned(is);
        int n = (int) VarNum.readUnsigned(is);
        // A way with zero refs reuses NO_REFS instead of allocating an empty array.
        refs = 0 == n ? NO_REFS : new long[n];
        for (int i = 0; i < n; i++)
            refs[i] = VarNum.readUnsigned(is);
        // The byte is read as unsigned, in the range 0..255.
        int internFlags = is.readByte() & 0xFF;
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            clazz = is.readByte();
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            flags = (int) VarNum.readUnsigned(is);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0)
            name = new VarString().readFromStream(is);
        if ((internFlags & INTERN_FLAG_HAS_KMH) != 0)
            kmh = (int) VarNum.readUnsigned(is);
        // The reverse bit is consulted only when ONEWAY is set; otherwise oneWay stays at its
        // cleared 0.
        if ((internFlags & INTERN_FLAG_ONEWAY) != 0)
            oneWay = (internFlags & INTERN_FLAG_ONEWAY_REVERSE) != 0 ? -1 : 1;
        invalid = (internFlags & INTERN_FLAG_INVALID) != 0;
    }

    @Override
    public void writeToStream(OutStream os) {
        writeOsmWay(os);
    }

    @Override
    public OsmWay readFromStream(InStream is) {
        // clear must run before readOsmWay because of that method's precondition.
        clear();
        readOsmWay(is);
        return this;
    }
}
