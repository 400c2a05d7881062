/*
 * A mutable edge record filled through setters and written to or read from a stream as six ints in
 * a fixed order. readFromStream overwrites every field of this instance and returns it, so one
 * Edge can be reused for each record read.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A directed edge of the graph build: id, source and target vertex, km, hours and flags (the way
 * clazz in the low 8 bits by default; an interceptor may change them).
 */
public class Edge implements Var<Edge> {

    private int id;
    private int sourceId;
    private int targetId;
    private float km;
    private float hours;
    private int flags;

    public Edge() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setKm(float km) {
        this.km = km;
    }

    public void setHours(float hours) {
        this.hours = hours;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Source:" + sourceId + " Target:" + targetId + " Km:" + km + " Hours:" + hours + " Flags:" + flags;
    }

    @Override
    public void writeToStream(OutStream os) {
        os.writeInt(id);
        os.writeInt(sourceId);
        os.writeInt(targetId);
        // Floats go as their raw int bits, so km and hours come back with the same float value
        // rather than a rounded one.
        os.writeInt(Float.floatToIntBits(km));
        os.writeInt(Float.floatToIntBits(hours));
        os.writeInt(flags);
    }

    @Override
    public Edge readFromStream(InStream is) {
        // Fields are read in the order writeToStream writes them; changing one method without the
        // other shifts every later field.
        id = is.readInt();
        sourceId = is.readInt();
        targetId = is.readInt();
        km = Float.intBitsToFloat(is.readInt());
        hours = Float.intBitsToFloat(is.readInt());
        flags = is.readInt();
        return this;
    }
}
