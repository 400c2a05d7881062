package de.cm.osm2po;

import de.cm.osm2po.misc.Props;

/**
 * A plug-in named by configurer.class that may change the settings after the config file was read
 * (command line values are applied again afterwards).
 */
public interface Configurer {

    /**
     * Changes props in place; command line values later replace changes made here to the same
     * keys.
     */
    void configure(Props props) throws Exception;
}
