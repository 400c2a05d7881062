/*
 * Builds a Config from a temporary file plus command-line style arguments and checks how a value
 * is resolved: ${...} references, a key whose name is itself a reference, case sections chosen by
 * the case argument, and command-line values that beat the file. Closing the config leaves a log
 * file named after the prefix in the work directory.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.Config;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PropsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configAppliesReferencesCasesAndCommandLineInThatOrder() throws Exception {
        File configFile = tmp.newFile("test.config");
        Files.write(configFile.toPath(), String.join("\n",
                "log.0.to = none",
                "base = /data",
                "out = ${base}/out",
                "${prefix}.name = by prefix",
                "color = grey",
                "a.color = red",
                "b.color = blue",
                "a.speed = 30").getBytes(StandardCharsets.UTF_8));
        // With case=a-b, b is applied after a, so b.color's blue beats both a.color and the plain
        // grey; the command-line speed=99 then beats a.speed=30.
        Config config = new Config("config=" + configFile, "workDir=" + tmp.getRoot(),
                "prefix=hh", "case=a-b", "speed=99");
        assertEquals("/data/out", config.getProperty("out"));
        // getRawProperty gives the text before ${base} is replaced.
        assertEquals("${base}/out", config.getRawProperty("out"));
        assertEquals("by prefix", config.getProperty("hh.name"));
        assertEquals("blue", config.getProperty("color"));
        assertEquals("99", config.getProperty("speed"));
        assertEquals("hh", config.getPrefix());
        config.close();
        // The log file is named by the prefix followed by _2po.log.
        assertTrue(new File(tmp.getRoot(), "hh_2po.log").isFile());
    }
}
