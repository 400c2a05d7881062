package de.cm.osm2po.service;

/**
 * Admission gate for heavy requests, handed to the handlers.
 */
public interface ServiceResourcesChecker {

    /**
     * Takes a heavy-request slot for the calling thread or throws when all slots are taken.
     */
    void checkResources() throws Exception;

    /**
     * Frees the slot of the calling thread.
     */
    void resourcesReleased();
}
