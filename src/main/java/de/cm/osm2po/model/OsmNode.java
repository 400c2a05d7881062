/*
 * Represents a node as a packed coordinate inherited from LatLon plus an optional id, class,
 * flags, name and custom value, and stores it in a stream. Each setter keeps internFlags in step
 * with its field, setting the presence bit for a non-zero or non-null value and clearing it
 * otherwise. writeToStream decides what to write only from those bits, never from the fields
 * themselves. Two further bits in the same byte hold level-crossing and barrier markers and are
 * persisted with the presence bits. The stream form is the 8-byte coord, the flag byte, then the
 * present fields in fixed order, and readFromStream clears the node and reads that order back;
 * index is never written.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * An OsmNode with an Id, Coordinates, Flags and, optionally, Name and a custom {@link Var}.
 */
public class OsmNode extends LatLon implements OsmObject {

    protected static final int INTERN_FLAG_NULL = 0;  // for doc and aesthetics only

    /**
     * Presence bits: each one, when set, means the matching field is written after the flag byte.
     */
    protected static final int INTERN_FLAG_HAS_ID = 1 << 0;
    protected static final int INTERN_FLAG_HAS_CLAZZ = 1 << 1;
    protected static final int INTERN_FLAG_HAS_FLAGS = 1 << 2;
    protected static final int INTERN_FLAG_HAS_NAME = 1 << 3;
    protected static final int INTERN_FLAG_HAS_CUSTOM = 1 << 4;

    /**
     * Marker bits rather than presence bits; they share the persisted byte, so all seven bits fit
     * into the single byte written by writeToStream.
     */
    protected static final int INTERN_FLAG_LEVELCROSSING = 1 << 5;
    protected static final int INTERN_FLAG_BARRIER = 1 << 6;

    private long id;
    private byte clazz;
    private int flags;
    /**
     * Holds both the presence bits and the marker bits; it is changed only through the setters,
     * clear and readFromStream.
     */
    private int internFlags;
    private VarString name;
    private Var<?> custom;
    private transient int index;

    /**
     * Used by {@link OsmNode#readFromStream(InStream)}.
     */
    public OsmNode() {
    }

    /**
     * Constructs an initialized {@link OsmNode#OsmNode() instance}.
     *
     * @param lat Latitude
     * @param lon Longitude
     */
    public OsmNode(double lat, double lon) {
        // The flag byte is not touched here, so a node built this way has no presence bits until
        // setters are called.
        setLatLon(lat, lon);
        this.clazz = 0;
        this.flags = 0;
    }

    /**
     * A node's positional index, not persisted.
     *
     * @return the index
     */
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

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public VarString getName() {
        return name;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public Var<?> getCustom() {
        return custom;
    }

    public boolean isLevelCrossing() {
        return (this.internFlags & INTERN_FLAG_LEVELCROSSING) != 0;
    }

    public boolean isBarrier() {
        return (this.internFlags & INTERN_FLAG_BARRIER) != 0;
    }

    /**
     * An id of 0 clears the bit, so a zero id is not written and reads back as 0.
     */
    public void setId(long id) {
        if (id != 0)
            this.internFlags |= INTERN_FLAG_HAS_ID;
        else
            this.internFlags &= ~INTERN_FLAG_HAS_ID;
        this.id = id;
    }

    public void setClazz(byte clazz) {
        if (clazz != 0)
            this.internFlags |= INTERN_FLAG_HAS_CLAZZ;
        else
            this.internFlags &= ~INTERN_FLAG_HAS_CLAZZ;
        this.clazz = clazz;
    }

    public void setFlags(int flags) {
        if (flags != 0)
            this.internFlags |= INTERN_FLAG_HAS_FLAGS;
        else
            this.internFlags &= ~INTERN_FLAG_HAS_FLAGS;
        this.flags = flags;
    }

    /**
     * Only null clears the bit; unlike Membership, an empty name still sets it and is written.
     */
    public void setName(VarString name) {
        if (name != null)
            this.internFlags |= INTERN_FLAG_HAS_NAME;
        else
            this.internFlags &= ~INTERN_FLAG_HAS_NAME;
        this.name = name;
    }

    public void setCustom(Var<?> custom) {
        if (custom != null)
            this.internFlags |= INTERN_FLAG_HAS_CUSTOM;
        else
            this.internFlags &= ~INTERN_FLAG_HAS_CUSTOM;
        this.custom = custom;
    }

    public void setLevelCrossing(boolean isLevelCrossing) {
        // Clearing the bit first lets a false argument reset a marker that was set earlier.
        this.internFlags &= ~INTERN_FLAG_LEVELCROSSING;
        if (isLevelCrossing)
            this.internFlags |= INTERN_FLAG_LEVELCROSSING;
    }

    public void setBarrier(boolean isBarrier) {
        this.internFlags &= ~INTERN_FLAG_BARRIER;
        if (isBarrier)
            this.internFlags |= INTERN_FLAG_BARRIER;
    }

    public void clear() {
        this.id = 0;
        // The coordinate is reset to Long.MIN_VALUE rather than 0; readFromStream overwrites it
        // straight away.
        this.coord = Long.MIN_VALUE;
        this.clazz = 0;
        this.flags = 0;
        this.name = null;
        this.internFlags = 0;
        this.index = 0;
        this.custom = null;
    }

    @SuppressWarnings("all")
    public boolean isLatLonOnly() {
        // ORing in the id bit makes that bit irrelevant, so the result is true only when no other
        // bit is set. Example: internFlags 0 or 1 gives 1 == 1, true; 3 (id and clazz) gives 3 !=
        // 1, false; 33 (id and level crossing) gives 33 != 1, false.
        return (this.internFlags | INTERN_FLAG_HAS_ID) == INTERN_FLAG_HAS_ID;
    }

    @Override
    public String toString() {
        return "Id:" + id
                + " Clazz:" + clazz
                + " Flags:" + flags
                + " Name:" + (name != null ? "'" + name + "'" : "null")
                + " InternFlags:" + internFlags
                + " Custom:" + custom
                + " LatLon:" + super.toString();
    }

    @Override
    public void writeToStream(OutStream os) {
        os.writeLong(coord);
        // The cast to byte keeps all seven defined bits, and readFromStream masks the byte back to
        // 0..255.
        os.writeByte((byte) internFlags);
        if ((INTERN_FLAG_HAS_ID & internFlags) != 0)
            VarNum.writeUnsigned(id, os);
        if ((INTERN_FLAG_HAS_CLAZZ & internFlags) != 0)
            os.writeByte(clazz);
        if ((INTERN_FLAG_HAS_FLAGS & internFlags) != 0)
            VarNum.writeUnsigned(flags, os);
        if ((INTERN_FLAG_HAS_NAME & internFlags) != 0) {
            name.writeToStream(os);
        }
        if ((INTERN_FLAG_HAS_CUSTOM & internFlags) != 0) {
            // The custom value is preceded by its VarTypeDesk type id so that readFromStream can
            // create the right class before reading its data.
            @SuppressWarnings("unchecked")
            Class<? extends Var<?>> varClass = (Class<? extends Var<?>>) custom.getClass();
            os.writeByte(VarTypeDesk.typeIdOf(varClass));
            custom.writeToStream(os);
        }
    }

    @SuppressWarnings("all")
    @Override
    public OsmNode readFromStream(InStream is) {
        // Clearing first matters because fields without a presence bit are never assigned below
        // and would otherwise keep values from an earlier read.
        clear();
        coord = is.readLong();
        internFlags = is.readByte() & 0xFF;
        if ((internFlags & INTERN_FLAG_HAS_ID) != 0)
            id = VarNum.readUnsigned(is);
        if ((internFlags & INTERN_FLAG_HAS_CLAZZ) != 0)
            clazz = is.readByte();
        if ((internFlags & INTERN_FLAG_HAS_FLAGS) != 0)
            flags = (int) VarNum.readUnsigned(is);
        if ((internFlags & INTERN_FLAG_HAS_NAME) != 0) {
            name = new VarString();
            name.readFromStream(is);
        }
        if ((internFlags & INTERN_FLAG_HAS_CUSTOM) != 0) {
            byte varType = is.readByte();
            // The instance is created from the type id written before the custom data, then fills
            // itself from the stream.
            custom = VarTypeDesk.newInstanceOf(varType);
            custom.readFromStream(is);
        }
        return this;
    }
}
