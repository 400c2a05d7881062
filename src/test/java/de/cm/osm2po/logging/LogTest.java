package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogTest {

    /** Records what reaches it, filtered by its own level. */
    static class ListWriter implements LogWriter {
        final List<String> lines = new ArrayList<String>();
        int level;

        ListWriter(int level) {
            this.level = level;
        }

        @Override
        public LogWriter open(Config config, int id) {
            return this;
        }

        @Override
        public LogWriter setLogLevel(int logLevel) {
            level = logLevel;
            return this;
        }

        @Override
        public int getLogLevel() {
            return level;
        }

        @Override
        public void log(String message, int logLevel) {
            if (logLevel >= level) lines.add(logLevel + ":" + message);
        }

        @Override
        public void close() {
            level = Integer.MAX_VALUE;
        }
    }

    @Test
    public void eachWriterFiltersByItsOwnLevelAfterTheLog() {
        Log log = new Log();
        ListWriter all = new ListWriter(0);
        ListWriter warnings = new ListWriter(Log.translateLogLevel("warn"));
        log.addLogWriter(all).addLogWriter(warnings);
        log.setLogLevel(Log.translateLogLevel("DEBUG"));
        log.data("d");
        log.debug("b");
        log.info("i");
        log.warn("w");
        log.fatal("f");
        assertEquals("[3:b, 6:i, 8:w, 10:f]", all.lines.toString());
        assertEquals("[8:w, 10:f]", warnings.lines.toString());
        assertEquals(-1, Log.translateLogLevel("loud"));
        assertEquals(4, Log.translateLogLevel("4"));
    }

    @Test
    public void stashedMessagesGoToTheWritersPresentAtFlush() {
        Log log = Log.stderr(6).stashMode(true);
        log.debug("early debug");
        log.info("early info");
        log.closeAllWriters();
        ListWriter late = new ListWriter(0);
        log.setLogLevel(Log.translateLogLevel("info"));
        log.addLogWriter(late);
        assertTrue(late.lines.isEmpty());
        log.stashFlush().stashMode(false).message("after");
        assertEquals("[6:early info, 7:after]", late.lines.toString());
    }

    @Test
    public void warningsAndErrorsAreCountedUntilReset() {
        Log log = new Log();
        ListWriter writer = new ListWriter(0);
        log.addLogWriter(writer);
        log.warn("w1");
        log.warn("w2");
        log.error(new IllegalStateException("broken"));
        log.logWarnCounters();
        assertTrue(writer.lines.get(2).startsWith("9:java.lang.IllegalStateException: broken\n"));
        assertEquals("7:2 warnings, 1 errors, 0 fatals", writer.lines.get(3));
        log.resetCounters();
        log.logWarnCounters();
        assertEquals("7:0 warnings, 0 errors, 0 fatals", writer.lines.get(4));
    }
}
