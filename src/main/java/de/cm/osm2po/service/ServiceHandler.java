/*
 * Sets the contract every command handler fulfils: it turns a command, the configuration, the
 * routing graph, the request parameters and a resource checker into a response. The constants
 * supply the status codes and MIME types that responses use.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.util.Properties;

public interface ServiceHandler {

    String MIME_TEXT = "text/plain; charset=utf-8";
    String MIME_HTML = "text/html; charset=utf-8";
    String MIME_JSON = "application/json; charset=utf-8";

    int HTTP_200 = 200;
    int HTTP_202 = 202;
    int HTTP_404 = 404;
    int HTTP_501 = 501;

    ServiceResponse handle(String cmd, Config cfg, Graph gr, Properties params, ServiceResourcesChecker resourcesChecker) throws Exception;
}
