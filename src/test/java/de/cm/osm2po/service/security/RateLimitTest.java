package de.cm.osm2po.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class RateLimitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsCallsPerWindowAndRefunds() throws Exception {
        RateLimit rl = new RateLimit(true, "2,1");
        assertEquals(1, rl.getStatus());
        rl.validate();
        rl.validate();
        assertEquals(0, rl.getStatus());
        rl.validate();
        assertEquals(-1, rl.getStatus());
        assertEquals(1, rl.getMalCounter());
        rl.decreaseLimitCounter();
        rl.validate();
        assertEquals(0, rl.getStatus());
        assertEquals(0, rl.getMalCounter());
        rl.validate();
        assertEquals(-1, rl.getStatus());
        Thread.sleep(Math.max(0, rl.getIntervalEnd() - System.currentTimeMillis()) + 20);
        rl.validate();
        assertEquals(0, rl.getStatus());

        RateLimit unlimited = new RateLimit();
        for (int i = 0; i < 100; i++) {
            unlimited.validate();
        }
        assertEquals(0, unlimited.getStatus());
    }

    @Test
    public void expiredBlockedAndPenalized() {
        RateLimit expired = new RateLimit(true, "5,60,2000-01-01");
        expired.validate();
        assertEquals(-2, expired.getStatus());
        RateLimit valid = new RateLimit(true, "5,60,2999-12-31");
        valid.validate();
        assertEquals(0, valid.getStatus());
        RateLimit blocked = new RateLimit(true, "0");
        blocked.validate();
        assertEquals(-3, blocked.getStatus());
        valid.penalizeDdos(60000);
        valid.validate();
        assertEquals(-4, valid.getStatus());
        valid.resetMonitoring();
        valid.validate();
        assertEquals(0, valid.getStatus());
    }

    @Test
    public void constraintsFromCsvAndTemplate() {
        RateLimit rl = new RateLimit(true, "1");
        assertFalse(rl.updateConstraintsCsv(true, "1,1,"));
        assertTrue(rl.updateConstraintsCsv(true, "3,1"));
        assertTrue(rl.updateConstraintsCsv(false, "3,1"));
        for (String bad : new String[] { "x", "1,0", "1,1,2020-13-01", "1,1,,1" }) {
            try {
                new RateLimit(true, bad);
                fail(bad);
            } catch (RuntimeException expected) {
                // malformed
            }
        }
        RateLimit clone = new RateLimit();
        clone.updateConstraints(false, new RateLimit(true, "1"));
        assertFalse(clone.isDeclared());
        clone.validate();
        clone.validate();
        assertEquals(-1, clone.getStatus());
    }

    @Test
    public void streamRoundTripKeepsState() throws Exception {
        RateLimit rl = new RateLimit(true, "1,3600,2999-01-01");
        rl.validate();
        File f = tmp.newFile();
        OutStreamDisk os = new OutStreamDisk(f);
        rl.writeToStream(os);
        os.close();
        InStreamDisk is = new InStreamDisk(f);
        RateLimit back = new RateLimit().readFromStream(is);
        assertTrue(is.isEof());
        is.close();
        assertTrue(back.isDeclared());
        assertEquals(rl.toString(), back.toString());
        back.validate();
        assertEquals(-1, back.getStatus());
    }
}
