package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Properties;

/**
 * One request as filters and proxy handlers see it: the command, the request parameters, the
 * exchange and the caller's IP address.
 */
public class ServiceRequest {

    public final String cmd;
    public final Properties params;
    public final HttpExchange htx;
    public final String ip;

    public ServiceRequest(String cmd, Properties params, HttpExchange htx) {
        this.cmd = cmd;
        this.params = params;
        this.htx = htx;
        // htx must not be null, because its remote address is read once here. The IP is the peer
        // of the connection as the HTTP server sees it.
        this.ip = htx.getRemoteAddress().getAddress().getHostAddress();
    }
}
