/*
 * Maps string keys to RateLimit entries and picks, for each request, the most specific entry that
 * applies. validate() searches eight key forms, clones template entries into per-session copies,
 * then runs the entry's own validation and logs its status and DDoS penalties. A background
 * thread, started by start() and stopped by shutdown(), repeatedly expires idle session entries
 * and syncs declared entries from a keystore (an internal Props or a file). When something
 * changed, it writes the map to a backup file every backupInterval rounds; start() restores that
 * backup. Every access to the map goes through methods synchronized on the instance, and start()
 * must run before validate() because it creates the map.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RateLimiter {

    /**
     * A malCounter at or above this value triggers a penalty; only the exact value is logged as
     * FATAL.
     */
    private final static int DDOS_THRESHOLD = 10;
    /**
     * Default number of refresh rounds between backup checks.
     */
    private final static int BACKUP_INTERVAL = 10;

    private final static String LOGPREFIX = "RLC ";

    private Map<String, RateLimit> liveMap;
    private Log log;

    private File keystoreFile;
    private File backupFile;
    private Props internalKeystore;

    private Thread refreshRunnerThread;

    /**
     * Modification time of the keystore last applied; it starts at 0, so the first keystore found
     * is always synced.
     */
    private long lastKeystoreModified;
    private long refreshInterval;
    private long maxIdle;
    private int backupInterval;

    /**
     * Defaults: refresh every 60000 ms, a backup check every 10 rounds, idle expiry after 300000
     * ms. With no keystore and no backup file, backups only log a warning and restore does
     * nothing.
     */
    public RateLimiter(Log log) {
        if (null == log) log = Log.empty();
        this.log = log;
        this.refreshInterval = 1000 * 60;
        this.backupInterval = BACKUP_INTERVAL;
        this.maxIdle = 1000 * 60 * 5;
        internalKeystore = null;
        keystoreFile = null;
        backupFile = null;
    }

    /**
     * Backup-/Restore-File means: the live map is backed up periodically and on shutdown,
     * and restored on startup.
     */
    public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle) {
        this(log);
        this.backupFile = backupFile;

        if (this.backupFile != null) this.log.info(LOGPREFIX + "BackupFile: " + this.backupFile.getAbsolutePath());
        this.refreshInterval = refreshInterval;
        // backupTrigger is used as a modulus in RefreshRunner, so it must not be zero.
        this.backupInterval = backupTrigger;
        this.maxIdle = maxIdle;
    }

    /**
     * @param keystore Internal keystore, when you control key creation/modification via code
     */
    public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle, Props keystore) {
        this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
        // With an internal keystore, refreshLiveMap uses it directly and never reads a file,
        // because keystoreFile stays null here.
        this.internalKeystore = keystore;
    }

    /**
     * <p>
     * Creates a new RateLimiter.To really startup the limiter call the start method
     *
     * @param keystoreFile  File contains key-value pairs with declared rate limits
     */
    public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle, File keystoreFile) {
        this(log, backupFile, refreshInterval, backupTrigger, maxIdle);

        this.keystoreFile = keystoreFile;
        // keystoreFile must not be null, since its absolute path is read at once.
        this.log.info(LOGPREFIX + "KeyStoreFile: " + this.keystoreFile.getAbsolutePath());

        // A missing file is only logged; its lastModified is 0, so nothing loads until the file
        // exists.
        if (!this.keystoreFile.isFile()) {
            this.log.error(LOGPREFIX + "KeyStoreFile not yet created");
        }
    }

    /**
     * <p>
     * Starts up the live map with a default entry, restores it from the backup file,
     * if provided, and starts the refresh thread
     */
    public final synchronized RateLimiter start() {

        // A second start only logs and returns the running limiter unchanged.
        if (refreshRunnerThread != null) {
            log.fatal(LOGPREFIX + this.getClass().getSimpleName() + " cannot be started twice. Call shutdown() first");
        } else {

            liveMap = new HashMap<String, RateLimit>();
            // The catch-all "$" entry is tried last by validate(). It survives restore only when
            // there is no backup file or the file cannot be opened.
            liveMap.put("$", new RateLimit(true, "1"));

            // Restore runs before the thread starts, so the first refresh already sees the
            // restored entries.
            restoreLiveMap();

            refreshRunnerThread = new Thread(new RefreshRunner());
            refreshRunnerThread.start();
        }
        return this;
    }

    private class RefreshRunner implements Runnable {
        @Override
        public void run() {
            // needsBackup gathers changes across rounds, so with backupInterval 10 a change in
            // round 3 is still written at round 10.
            int n = 0;
            boolean needsBackup = false;

            try {
                while (true) {
                    needsBackup |= refreshLiveMap();

                    n++;
                    if (n % backupInterval == 0) {
                        n = 0;
                        if (needsBackup) {
                            needsBackup = false;
                            backupLiveMap();
                        }
                    }

                    // Sleeping after the work makes the first refresh run immediately; an
                    // interrupt during sleep ends the loop through InterruptedException.
                    Thread.sleep(refreshInterval);
                }
            } catch (InterruptedException ie) {
                log.info(LOGPREFIX + "INTERRUPT " + this.getClass().getSimpleName() + " " + Utils.TS());
            } catch (Throwable t) {
                // Any other error also ends the thread, which stops refreshes and backups until a
                // restart.
                log.error(t);
            }
        }
    }

    public final void shutdown() {
        try {
            log.info(LOGPREFIX + "SHUTDOWN " + this.getClass().getSimpleName() + " " + Utils.TS());
            refreshRunnerThread.interrupt();
            // Joining makes sure no refresh round can change the map after the final backup below.
            refreshRunnerThread.join();

            /**
             * After thread finishes: backup map, so it can be restored on restart.
             */
            backupLiveMap();
            synchronized (this) {
                liveMap.clear();
            }
            // Clearing the thread reference lets start() run again, and it builds a fresh map.
            refreshRunnerThread = null;
        } catch (Throwable t) {
            log.error(t);
        }
    }

    /**
     * <p>
     * Validates a new WebService request
     *
     * @param anonKey  Unique session id
     * @param userKey  Identified user name, id, color, whatever
     * @param endpoint E.g. matrix or route
     * @return Returns RateLimit as a constraint object with its current status
     */
    public final synchronized RateLimit validate(String anonKey, String userKey, String endpoint) {
        // Keys are tried from most to least specific, and the first one present wins. For userKey
        // "u", anonKey "s" and endpoint "route" the order is "u$", "s$", "u$route", "s$route",
        // "$route", "u", "s", "$".
        final int KEYTYPES = 8;

        String foundKey = null;

        for (int i = 0; i < KEYTYPES; i++) {
            String key = null;
            switch (i) {

                // Restricting domain session
                case 0: {
                    key = userKey + '$';
                    break;
                }

                // Restricting anonymous session
                case 1: {
                    key = anonKey + '$';
                    break;
                }

                // Restricting domain endpoint
                case 2: {
                    key = userKey + '$' + endpoint;
                    break;
                }

                // Restricting anonymous endpoint
                case 3: {
                    key = anonKey + '$' + endpoint;
                    break;
                }

                // Restricting global endpoint
                case 4: {
                    key = '$' + endpoint;
                    break;
                }

                // Restricting domain
                case 5: {
                    key = userKey;
                    break;
                }

                // Restricting anonymous
                case 6: {
                    key = anonKey;
                    break;
                }

                // Default
                case 7: {
                    key = "$";
                    break;
                }
            }

            if (liveMap.containsKey(key)) {
                foundKey = key;
                break;
            }
        }

        if (null == foundKey) {
            /** Very new anonymous*/
            foundKey = anonKey;
            // This is reached only when even "$" is absent, for example after a restore without
            // it; the session then gets a plain new RateLimit.
            liveMap.put(foundKey, new RateLimit());
        } else if (foundKey.startsWith("$")) {
            /** New anonymous cloned from a restriction template*/

            RateLimit templateLimit = liveMap.get('$' + endpoint);
            // A key found with a leading '$' is a shared template, either global endpoint or
            // default. Requests are counted on a per-session copy keyed anonKey+'$'+endpoint or
            // anonKey, so sessions do not share counters.
            if (templateLimit != null) {
                foundKey = anonKey + '$' + endpoint;
            } else {
                templateLimit = liveMap.get("$");
                if (templateLimit != null) {
                    foundKey = anonKey;
                }
            }

            /** Clone template once per session and working on clone to save memory */
            if (!liveMap.containsKey(foundKey)) {
                // Created once; later calls find the copy directly at the anonKey+'$'+endpoint or
                // anonKey lookup, before the template is reached.
                RateLimit anonRateLimit = new RateLimit();
                /**
                 * Important false, not to copy 'declared'-flag from template
                 */
                anonRateLimit.updateConstraints(false, templateLimit);
                // The copy starts with fresh counters rather than any state taken from the
                // template.
                anonRateLimit.resetMonitoring();
                liveMap.put(foundKey, anonRateLimit);
                log.info(LOGPREFIX + "KEY ADDED [" + foundKey + "] " + anonRateLimit + " " + Utils.TS());
            }
        }

        RateLimit rateLimit = liveMap.get(foundKey);

        // A declared entry whose status is still 1 before validation is logged as its first call.
        if (rateLimit.isDeclared() && 1 == rateLimit.getStatus()) {
            log.message(LOGPREFIX + "FIRST CALL [" + foundKey + "] " + rateLimit + " " + Utils.TS());
        }

        /** Do the main validation work and check for ddos */
        rateLimit.validate();

        // Non-zero statuses are logged as -1 limit reached, -2 expired and -3 unauthorized, but a
        // DDoS count at the threshold takes precedence over all of them.
        final int status = rateLimit.getStatus();
        if (status != 0) {

            final long malCounter = rateLimit.getMalCounter();
            if (malCounter >= DDOS_THRESHOLD) {
                // The penalty grows with the count: 10 gives 100000, 15 gives 150000.
                rateLimit.penalizeDdos(malCounter * 10000);

                // FATAL is used only when the count equals the threshold, so each DDoS episode
                // raises one FATAL line and later ones log at INFO.
                int logLevel = (DDOS_THRESHOLD == malCounter) ? Log.FATAL : Log.INFO;
                log.log(LOGPREFIX + "KEY DDOS (" + Utils.DF(malCounter) + ") [" + foundKey + "] " + rateLimit + " " + Utils.TS(), logLevel, null);
            } else if (-2 == status) {
                log.warn(LOGPREFIX + "KEY EXPIRED [" + foundKey + "] " + rateLimit + " " + Utils.TS());
            } else if (-1 == status) {
                log.warn(LOGPREFIX + "KEY RATELIMIT REACHED [" + foundKey + "] " + rateLimit + " " + Utils.TS());
            } else if (-3 == status) {
                log.warn(LOGPREFIX + "KEY UNAUTHORIZED [" + foundKey + "] " + rateLimit + " " + Utils.TS());
            }
        }

        return rateLimit;
    }

    /**
     * <p>
     * Refresh & auto-cleanup via scheduler
     */
    private synchronized boolean refreshLiveMap() {
        // true tells RefreshRunner the map changed and a backup is due.
        boolean modified = false;

        /** Keys to be removed from the live map */
        List<String> expiredKeyList = new ArrayList<String>();

        log.progress(LOGPREFIX + "REFRESH [" + liveMap.size() + "] " + Utils.TS());

        /**
         * Expire idle non-declared keys
         */
        for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
            String key = entry.getKey();
            RateLimit rl = entry.getValue();

            // Only undeclared entries expire, and only when idle longer than maxIdle and past
            // their interval end; declared entries leave only when the keystore drops them.
            if (!rl.isDeclared() && rl.getIdle() > this.maxIdle && System.currentTimeMillis() > rl.getIntervalEnd()) {
                expiredKeyList.add(key);
            }
        }

        Props keystore = internalKeystore;
        if (null == keystore && keystoreFile != null) {
            try {
                // The file is reloaded only when its timestamp is newer than the last applied one;
                // the loaded Props' own timestamp then gates the sync again below.
                if (keystoreFile.lastModified() > lastKeystoreModified) {
                    try (InputStream is = new FileInputStream(keystoreFile)) {
                        keystore = new Props(true);
                        keystore.load(is);
                    }
                }
            } catch (Exception e) {
                // On a read failure the sync is skipped and lastKeystoreModified is left
                // unchanged, so the next round retries.
                keystore = null;
                log.error(LOGPREFIX + "KEYSTORE SYNC FAILED '" + keystoreFile + "'");
            }
        }

        if (keystore != null) {
            /** Only sync if the keystore has changed */
            long lastUpdate = keystore.getLastModified();
            if (this.lastKeystoreModified < lastUpdate) {
                this.lastKeystoreModified = lastUpdate;

                /** value for key */
                String val = null;

                for (String key : keystore) {

                    // Keys starting with '.' never become live entries.
                    if ('.' == key.charAt(0)) continue;

                    try {
                        // The raw value is stored first, so if getProperty throws, the error line
                        // still shows what the keystore held.
                        val = keystore.getRawProperty(key);
                        val = keystore.getProperty(key);

                        RateLimit rateLimit = liveMap.get(key);
                        if (null == rateLimit) {
                            rateLimit = new RateLimit(true, val);
                            liveMap.put(key, rateLimit);
                            log.info(LOGPREFIX + "KEYSTORE CREATED [" + key + "] " + rateLimit + " " + Utils.TS());
                            modified = true;
                        } else {
                            // Counters are reset only when the update reports a change, so an
                            // unchanged declaration keeps its running state.
                            if (rateLimit.updateConstraintsCsv(true,val)) {
                                rateLimit.resetMonitoring();
                                log.info(LOGPREFIX + "KEYSTORE UPDATED [" + key + "] " + rateLimit + " " + Utils.TS());
                                modified = true;
                            }
                        }
                    } catch (Exception e) {
                        log.error(LOGPREFIX + "KEYSTORE KEY '" + key + "=" + val + "'");
                    }
                }

                // Removals are collected in a list instead of being made here, because removing
                // while iterating entrySet would throw ConcurrentModificationException.
                for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
                    String key = entry.getKey();
                    RateLimit rateLimit = entry.getValue();

                    if (rateLimit.isDeclared() && !keystore.containsKey(key)) {
                        log.info(LOGPREFIX + "KEYSTORE REMOVED [" + key + "] " + rateLimit + " " + Utils.TS());
                        expiredKeyList.add(key);
                    }
                }
            }
        }

        // Expired session keys and keys dropped from the keystore cannot overlap, since one group
        // is undeclared and the other declared, so each is removed once.
        int i, nRemove = expiredKeyList.size();
        if (nRemove > 0) {
            i = 0;
            for (String key : expiredKeyList) {
                RateLimit rateLimit = liveMap.remove(key);
                log.info(LOGPREFIX + "KEY REMOVED(" + ++i + "/" + nRemove + ") [" + key + "] " + rateLimit + " " + Utils.TS());
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Writes key then RateLimit for each entry; restoreLiveMap reads the same alternating sequence
     * until end of file, so both orders must match.
     */
    private synchronized void backupLiveMap() {
        if (null == backupFile) {
            log.warn(LOGPREFIX + "BACKUP disabled! " + Utils.TS());
            return;
        }
        log.info(LOGPREFIX + "BACKUP [" + liveMap.size() + "] " + Utils.TS());

        boolean logData = log.isEnabled(Log.DATA);

        try {
            OutStream outStream = new OutStreamDisk(this.backupFile);
            for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
                String key = entry.getKey();
                RateLimit rateLimit = entry.getValue();

                if (logData) {
                    log.data(LOGPREFIX + "BACKUP " + key + ":" + rateLimit + "/" + rateLimit.getIdle() + "/" + rateLimit.getAge());
                }

                new VarString(key).writeToStream(outStream);
                rateLimit.writeToStream(outStream);
            }

            outStream.close();

        } catch (Exception e) {
            log.error(e);
        }
    }

    private synchronized void restoreLiveMap() {
        if (null == this.backupFile) return;
        log.info(LOGPREFIX + "RESTORING " + Utils.TS());
        InStream inStream = null;
        try {
            inStream = new InStreamDisk(this.backupFile);

            // The map is cleared only after the file has opened; if opening fails, the existing
            // map, including "$", stays. A failure mid-read can leave part of the map loaded.
            liveMap.clear();
            while (!inStream.isEof()) {
                String key = new VarString().readFromStream(inStream).toString();
                RateLimit val = new RateLimit().readFromStream(inStream);
                log.debug(LOGPREFIX + "RESTORED [" + key + "] " + val);
                liveMap.put(key, val);
            }

            inStream.close();

            log.info(LOGPREFIX + "RESTORED [" + liveMap.size() + "] " + Utils.TS());

        } catch (Exception e) {
            if (inStream != null) inStream.close();
            // A failed restore is only a warning, and start() goes on with whatever the map holds.
            log.warn(LOGPREFIX + "RESTORE FAILED '" + this.backupFile + "'");
        }
    }

}
