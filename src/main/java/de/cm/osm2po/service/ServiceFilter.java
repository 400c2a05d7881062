package de.cm.osm2po.service;

import de.cm.osm2po.Config;

/**
 * A filter configured as service.filter.&lt;index&gt;.class, called around the handlers of every request.
 */
public interface ServiceFilter {

    /**
     * index is the number taken from the filter's key service.filter.<index>.class.
     */
    void init(Config config, int index) throws Exception;

    /**
     * Returns true to claim the request: no handler runs then and the filter must answer through
     * request.htx itself.
     */
    boolean preHandle(ServiceRequest request) throws Exception;

    /**
     * Called after the response was written. req and resp may be null.
     */
    void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent);

    void shutDown();
}
