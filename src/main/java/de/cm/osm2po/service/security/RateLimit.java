package de.cm.osm2po.service.security;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Constraints and counters of one rate-limit key. The constraints come from a keystore value
 * <code>limit[,seconds[,expiry]]</code>: at most <code>limit</code> calls per window of
 * <code>seconds</code> (default 1), a negative limit allows any number of calls and 0 blocks the key;
 * <code>expiry</code> is a date yyyy-MM-dd (UTC) from which on the key is expired. A fresh
 * instance has no limit.
 * <p>
 * Status: 1 not validated yet, 0 ok, -1 limit reached, -2 expired, -3 blocked, -4 DDOS penalty.
 */
public class RateLimit {

    private boolean declared;
    private long limit = -1;
    private long intervalMs = 1000;
    private long expiry;

    /**
     * The monitoring state follows. updateConstraints and updateConstraintsCsv never touch it, and
     * resetMonitoring clears it except created and lastUsed.
     */
    private int status = 1;
    private long counter;
    private long intervalEnd;
    private long penaltyEnd;
    private long malCounter;
    private long created = System.currentTimeMillis();
    private long lastUsed = created;

    public RateLimit() {
    }

    public RateLimit(boolean declared, String csv) {
        updateConstraintsCsv(declared, csv);
    }

    public synchronized boolean isDeclared() {
        return declared;
    }

    public synchronized int getStatus() {
        return status;
    }

    /**
     * Counts one call and sets the status. Rejected calls are not counted but raise the
     * mal-counter, which an accepted call resets.
     */
    public synchronized void validate() {
        long now = System.currentTimeMillis();
        lastUsed = now;
        // The order of checks sets precedence: penalty over blocked over expired over limit. A
        // blocked key under penalty therefore reports -4.
        if (now < penaltyEnd) {
            status = -4;
        } else if (0 == limit) {
            status = -3;
        } else if (expiry > 0 && now >= expiry) {
            status = -2;
        } else {
            // A fixed window that opens with the first call after the last one ended. With 5 calls
            // per 10 s, calls at 0 to 4 s pass, a sixth at 6 s gets -1, and a call at 10 s opens a
            // new window.
            if (now >= intervalEnd) {
                counter = 0;
                intervalEnd = now + intervalMs;
            }
            // A negative limit skips the check but still counts calls.
            if (limit > 0 && counter >= limit) {
                status = -1;
            } else {
                counter++;
                status = 0;
            }
        }
        // malCounter counts rejections in a row; one accepted call sets it back to 0.
        if (status != 0) {
            malCounter++;
        } else {
            malCounter = 0;
        }
    }

    public synchronized long getMalCounter() {
        return malCounter;
    }

    /**
     * Rejects every call for the given milliseconds from now.
     */
    public synchronized void penalizeDdos(long millis) {
        penaltyEnd = System.currentTimeMillis() + millis;
        // The window cannot end inside the penalty. The first call after it opens a new window,
        // unless the old window outlasts the penalty.
        intervalEnd = Math.max(intervalEnd, penaltyEnd);
    }

    /**
     * Copies the constraints of the template, and its declared flag only if declared is true.
     */
    public synchronized void updateConstraints(boolean declared, RateLimit template) {
        // Holding the template's monitor makes the three values come from one state of it; the
        // lock order is this first, then the template.
        synchronized (template) {
            if (declared) {
                // When declared is false, this instance keeps its own flag.
                this.declared = template.declared;
            }
            this.limit = template.limit;
            this.intervalMs = template.intervalMs;
            this.expiry = template.expiry;
        }
    }

    /**
     * Sets the constraints of a keystore value and answers whether anything changed.
     *
     * @throws IllegalArgumentException for a malformed value
     */
    public synchronized boolean updateConstraintsCsv(boolean declared, String csv) {
        // The -1 limit keeps empty parts, so "5," and "5,,<date>" leave seconds empty and fall
        // back to 1 s. An empty limit throws NumberFormatException.
        String[] parts = csv.split(",", -1);
        if (parts.length > 3) {
            throw new IllegalArgumentException("limit[,seconds[,expiry]] expected: " + csv);
        }
        long newLimit = Long.parseLong(parts[0].trim());
        long newIntervalMs = 1000;
        if (parts.length > 1 && !parts[1].trim().isEmpty()) {
            // Seconds are stored as milliseconds, e.g. "10,60" allows 10 calls per 60000 ms.
            newIntervalMs = 1000 * Long.parseLong(parts[1].trim());
            if (newIntervalMs <= 0) {
                throw new IllegalArgumentException("seconds must be positive: " + csv);
            }
        }
        long newExpiry = 0;
        if (parts.length > 2 && !parts[2].trim().isEmpty()) {
            // The expiry is midnight UTC at the start of the given day, so the key is already
            // expired for that whole day.
            newExpiry = LocalDate.parse(parts[2].trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        // Counters stay as they are, so a lowered limit applies at once to the calls already
        // counted in the running window.
        boolean changed = this.declared != declared || limit != newLimit || intervalMs != newIntervalMs || expiry != newExpiry;
        this.declared = declared;
        this.limit = newLimit;
        this.intervalMs = newIntervalMs;
        this.expiry = newExpiry;
        return changed;
    }

    /**
     * Clears counters, window and penalty; the status goes back to 1.
     */
    public synchronized void resetMonitoring() {
        status = 1;
        counter = 0;
        intervalEnd = 0;
        penaltyEnd = 0;
        malCounter = 0;
    }

    /**
     * Milliseconds since the last call (or since creation).
     */
    public synchronized long getIdle() {
        // lastUsed moves only in validate and readFromStream.
        return System.currentTimeMillis() - lastUsed;
    }

    public synchronized long getIntervalEnd() {
        return intervalEnd;
    }

    public synchronized long getAge() {
        return System.currentTimeMillis() - created;
    }

    /**
     * Refunds one counted call.
     */
    public synchronized void decreaseLimitCounter() {
        // The counter never goes below 0, so a refund after a new window opened with nothing
        // counted does nothing.
        if (counter > 0) {
            counter--;
        }
    }

    /**
     * The field order is the stream format: a byte, three longs, an int and six longs.
     * readFromStream must read them in the same order.
     */
    public synchronized void writeToStream(OutStream os) {
        os.writeByte((byte) (declared ? 1 : 0));
        os.writeLong(limit);
        os.writeLong(intervalMs);
        os.writeLong(expiry);
        os.writeInt(status);
        os.writeLong(counter);
        os.writeLong(intervalEnd);
        os.writeLong(penaltyEnd);
        os.writeLong(malCounter);
        os.writeLong(created);
        os.writeLong(lastUsed);
    }

    public synchronized RateLimit readFromStream(InStream is) {
        declared = is.readByte() != 0;
        limit = is.readLong();
        intervalMs = is.readLong();
        expiry = is.readLong();
        status = is.readInt();
        counter = is.readLong();
        intervalEnd = is.readLong();
        penaltyEnd = is.readLong();
        malCounter = is.readLong();
        // created and lastUsed come back as written wall-clock milliseconds, so age and idle keep
        // counting across a save and load.
        created = is.readLong();
        lastUsed = is.readLong();
        return this;
    }

    @Override
    public synchronized String toString() {
        // Integer division shows 1500 ms as 1s. Dividing by 86400000 gives the epoch day exactly,
        // since expiry is always a UTC midnight.
        return "limit=" + limit + "/" + (intervalMs / 1000) + "s" + (expiry > 0 ? " expires=" + LocalDate.ofEpochDay(expiry / 86400000L) : "")
                + (declared ? " declared" : "") + " status=" + status + " calls=" + counter + " mal=" + malCounter;
    }
}
