/*
 * Checks that a message passes two level filters, first the Log's own level and then each
 * writer's, so one call can reach some writers and not others. Also pins down translateLogLevel:
 * names in any case, numeric strings as their number, and -1 for an unknown name.
 */
package de.cm.osm2po.logging;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class LogTest {

    /**
     * @return a console writer at the level, printing to out
     */
    private static LogWriter consoleWriter(ByteArrayOutputStream out, int level) {
        // System.out is replaced only while the writer is built, and the finally block restores it
        // even if construction throws; the assertions below show the writer keeps printing to the
        // stream that was current when it was built.
        PrintStream system = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            return new LogConsoleWriter().setLogLevel(level);
        } finally {
            System.setOut(system);
        }
    }

    @Test
    public void eachWriterFiltersByItsOwnLevelAfterTheLog() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        Log log = new Log();
        log.addLogWriter(consoleWriter(all, 0));
        log.addLogWriter(consoleWriter(warnings, Log.translateLogLevel("warn")));
        log.setLogLevel(Log.translateLogLevel("DEBUG"));
        log.data("d");
        log.debug("b");
        log.info("i");
        log.warn("w");
        log.fatal("f");
        String n = System.lineSeparator();
        // Each line is the bracketed level padded to 11 columns ("[DEBUG]" plus 4 spaces, "[INFO]"
        // plus 5), then the message and the platform line separator; with the log at DEBUG,
        // nothing from data("d") reaches either stream.
        assertEquals("[DEBUG]    b" + n + "[INFO]     i" + n + "[WARN]     w" + n + "[FATAL]    f" + n,
                all.toString(StandardCharsets.UTF_8));
        assertEquals("[WARN]     w" + n + "[FATAL]    f" + n, warnings.toString(StandardCharsets.UTF_8));
        // An unknown name yields -1, while a numeric string is read as the level number itself.
        assertEquals(-1, Log.translateLogLevel("loud"));
        assertEquals(4, Log.translateLogLevel("4"));
    }
}
