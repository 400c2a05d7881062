package de.cm.osm2po.service.filters;

import com.sun.net.httpserver.HttpPrincipal;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.security.RateLimit;
import de.cm.osm2po.service.security.RateLimiter;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks each request against the RateLimiter and refunds the counter when the request ends
 * unsuccessfully.
 */
public class RateLimitFilter implements ServiceFilter {

    // Exchange attributes belong to the whole HttpContext, so each request's RateLimit is kept here.
    private final Map<ServiceRequest, RateLimit> acceptedMap = new ConcurrentHashMap<>();

    private RateLimiter rateLimiter;
    private Set<String> ignoreCmdSet;
    private Log log;

    @Override
    public void init(Config config, int index) {

        this.log = config.getLog();
        if (null == this.log)
            this.log = Log.stderr();

        // Settings are read per filter slot. For example, index 2 reads
        // service.filter.2.ignoreCmds.
        final String prefix = "service.filter." + index + ".";

        this.ignoreCmdSet = new HashSet<>(32);
        final String ignoreCmdCsv = config.getProperty(prefix + "ignoreCmds");
        if (ignoreCmdCsv != null) {
            for (String cmd : ignoreCmdCsv.split(",")) {
                this.ignoreCmdSet.add(cmd.trim());
            }
        }

        File keystoreFile = null;
        final String keystorePath = config.getProperty(prefix + "keystore");
        if (keystorePath != null)
            keystoreFile = new File(keystorePath);

        File backupFile = null;
        final String backupPath = config.getProperty(prefix + "backup");
        if (backupPath != null)
            backupFile = new File(backupPath);

        // Some convenience conversion: minutes to milliseconds
        final long refreshInterval = 60000 * Long.parseLong(config.getProperty(prefix + "refresh", "1"));
        // ttl defaults to 5 minutes, which is 300000 ms. A non-numeric refresh or ttl makes init
        // throw NumberFormatException.
        final long maxIdle = 60000 * Long.parseLong(config.getProperty(prefix + "ttl", "5"));

        this.rateLimiter = new RateLimiter(
                this.log,
                backupFile,
                refreshInterval,
                10,
                maxIdle,
                keystoreFile).start();
    }

    @Override
    public boolean preHandle(ServiceRequest request) throws Exception {

        // A null command is matched as the literal "NULL", so it can be listed in ignoreCmds. The
        // limiter still receives the original null.
        String cmd = request.cmd;
        if (null == cmd)
            cmd = "NULL";

        // Filter can be setup to ignore certain commands
        if (ignoreCmdSet.contains(cmd))
            return false;

        // Retrieve API key (may return null if not set)
        String authKey = Optional.ofNullable(request.htx.getPrincipal()).map(HttpPrincipal::getName).orElse(null);
        // Key precedence is the principal name, then the x-api-key header, then the xak parameter.
        if (null == authKey) {
            authKey = Osm2poService.getHeaderValue(request.htx.getRequestHeaders(), "x-api-key");
            if (null == authKey) {
                authKey = request.params.getProperty("xak");
            }
        }

        final RateLimit rateLimit = this.rateLimiter.validate(request.ip, authKey, request.cmd);
        final int status = rateLimit.getStatus();
        // Any nonzero status rejects the request: -2 means expired, -1 means the limit is
        // exceeded, and anything else means unauthorized.
        if (status != 0) {
            // Delay the rejection for status -4
            if (-4 == status) {
                Thread.sleep(1000);
            }
            switch (status) {
                case -2:
                    throw new ServiceException(ErrorEnum.ERR_ACCOUNT_EXPIRED);
                case -1:
                    throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXCEEDED);
                default:
                    throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);
            }
        }

        // Only keep key if valid
        if (authKey != null) {
            // postHandle takes it back to refund the counter. Requests without a key store
            // nothing, so they are never refunded.
            acceptedMap.put(request, rateLimit);
        }

        return false;
    }

    @Override
    public void shutDown() {
        this.rateLimiter.shutdown();
    }

    @Override
    public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
        final RateLimit rateLimit = acceptedMap.remove(req);
        // Decrease rate limit counter in case of error!
        if (!sent || null == resp || resp.httpCode != ServiceHandler.HTTP_200) {
            // Nothing sent, no response, or any status other than 200 (including 202) counts as a
            // failure.
            if (rateLimit != null) { // This is null if authKey was not set or the call was refused
                rateLimit.decreaseLimitCounter();
            }
        }
    }
}
