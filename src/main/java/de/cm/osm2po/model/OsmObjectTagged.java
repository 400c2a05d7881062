package de.cm.osm2po.model;

import de.cm.osm2po.primitives.VarString;

/**
 * An {@link OsmObject} with extra text for the name dictionary.
 */
public interface OsmObjectTagged extends OsmObject {

    /**
     * @return the tags, may be null or empty
     */
    VarString getTags();
}
