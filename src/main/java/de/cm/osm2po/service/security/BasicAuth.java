package de.cm.osm2po.service.security;

import com.sun.net.httpserver.BasicAuthenticator;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

/**
 * Accepts a username and password of at least 3 characters each whose account
 * service.auth.user.&lt;username&gt; holds a hash of that password, made by
 * {@link SecurityHelpers#encryptPasswordPbkdf2(String)}.
 */
public class BasicAuth extends BasicAuthenticator {

    private final Config config;

    public BasicAuth(Config config) {
        super("OSM2PO");
        this.config = config;
        final Log log = config.getLog();
        if (log != null) log.debug(this.getClass().getSimpleName() + " constructed.");
    }

    /**
     * Null names or passwords, and either one shorter than 3 characters, are rejected before any
     * lookup. The stored hash is read from property service.auth.user.<username>.
     */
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
        return SecurityHelpers.verifyPasswordPbkdf2(password, config.getProperty("service.auth.user." + username));
    }

}
