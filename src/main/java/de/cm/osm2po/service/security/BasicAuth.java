package de.cm.osm2po.service.security;

import com.sun.net.httpserver.BasicAuthenticator;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

/**
 * Accepts any username and password of at least 3 characters.
 */
public class BasicAuth extends BasicAuthenticator {

    public BasicAuth(Config config) {
        super("OSM2PO");
        final Log log = config.getLog();
        if (log != null) log.debug(this.getClass().getSimpleName() + " constructed.");
    }

    @Override
    public boolean checkCredentials(String username, String password) {
        if ((null == username) || (null == password)) {
            return false;
        }
        if (username.length() < 3) {
            return false;
        }
        if (password.length() < 3) {
            return false;
        }
        return true;
    }

}
