/*
 * Runs the program in a separate process with a source file that does not exist. It checks that
 * the exit code is not zero. It also checks that both the console output and the log file carry
 * the name and version and a FATAL "No source file" error.
 */
package de.cm.osm2po;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutSourceFileTheProgramFailsWithOneClearError() throws Exception {
        File dir = tmp.getRoot();
        MainProcess main = MainProcess.run(dir, "cmd=t", "nosuch.osm");
        assertNotEquals(0, main.exit);

        String logFile = new String(Files.readAllBytes(new File(dir, "osm/osm_2po.log").toPath()), StandardCharsets.UTF_8);
        // Both texts are checked on their own, so the message must reach the console as well as
        // the log under osm/.
        for (String text : new String[] {main.output, logFile}) {
            assertTrue(text, text.contains(Version.getName() + " " + Version.getVersion()));
            assertTrue(text, text.contains("[FATAL]") && text.contains("No source file"));
        }
    }

}
