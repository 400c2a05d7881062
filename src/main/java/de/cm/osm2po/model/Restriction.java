package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A turn restriction: the relation's id and clazz (0x80|n, odd n for no_*, even n for only_*) and
 * the OSM ids of its from way, via node and to way.
 */
public class Restriction implements Var<Restriction> {

    private long id;
    private byte clazz;
    private long fromId;
    private long viaId;
    private long toId;

    public Restriction() {
    }

    public Restriction(long id, byte clazz, long fromId, long viaId, long toId) {
        this.id = id;
        this.clazz = clazz;
        this.fromId = fromId;
        this.viaId = viaId;
        this.toId = toId;
    }

    public long getId() {
        return id;
    }

    /**
     * @return true for an only_* rule, false for a no_* rule
     */
    public boolean isOnly() {
        // The lowest bit of clazz decides the rule. For example, 0x82 is an only_* rule and 0x81
        // is a no_* rule.
        return (clazz & 1) == 0;
    }

    public long getFromId() {
        return fromId;
    }

    public long getViaId() {
        return viaId;
    }

    public long getToId() {
        return toId;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Clazz:" + clazz + " From:" + fromId + " Via:" + viaId + " To:" + toId;
    }

    @Override
    public void writeToStream(OutStream os) {
        // The field order is id, clazz, from, via, to. readFromStream reads the same order.
        VarNum.writeUnsigned(id, os);
        os.writeByte(clazz);
        VarNum.writeUnsigned(fromId, os);
        VarNum.writeUnsigned(viaId, os);
        VarNum.writeUnsigned(toId, os);
    }

    @Override
    public Restriction readFromStream(InStream is) {
        // Every field is overwritten here, so no clear() is needed before reuse.
        id = VarNum.readUnsigned(is);
        clazz = is.readByte();
        fromId = VarNum.readUnsigned(is);
        viaId = VarNum.readUnsigned(is);
        toId = VarNum.readUnsigned(is);
        return this;
    }
}
