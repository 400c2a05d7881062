package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

/**
 * A step run after the graph build, configured as {@code postp.<index>.class}.
 */
public interface PostProcessor {

    /**
     * index is the number from the postp.<index>.class key this step was configured under.
     */
    void run(Config config, int index) throws Exception;

}
