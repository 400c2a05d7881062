package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * What the geo extensions, their builders and the filters ask of an OSM object.
 */
public interface OsmObject {

    /**
     * A transient position, not persisted.
     */
    int getIndex();

    /**
     * Set by whoever holds the objects in a list.
     */
    void setIndex(int index);

    long getId();

    /**
     * Signed. ClazzFlagPredicate masks it with 0xFF.
     */
    byte getClazz();

    VarString getName();

    int getFlags();

    Var<?> getCustom();
}
