package de.cm.osm2po.misc;

import de.cm.osm2po.Config;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PropsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void referencesAreResolvedRecursivelyOnlyByGetProperty() {
        Props props = new Props();
        props.setProperty("dir", "/data");
        props.setProperty("prefix", "hh");
        props.setProperty("out", "${dir}/${prefix}");
        props.setProperty("file", "${out}.gph");
        props.setProperty("loop", "a${loop}");
        props.setProperty("nested", "${${which}}");
        props.setProperty("which", "prefix");
        assertEquals("/data/hh.gph", props.getProperty("file"));
        assertEquals("${out}.gph", props.getRawProperty("file"));
        assertEquals("hh", props.getProperty("nested"));
        assertEquals("a${loop}", props.getProperty("loop"));
        assertEquals("x${unknown}", props.getProperty("y", "x${unknown}"));
        assertNull(props.getProperty("none"));
    }

    @Test
    public void expandKeysThenCopyCaseLetsTheLaterCaseWin() {
        Props props = new Props();
        props.setProperty("region", "north");
        props.setProperty("${region}.speed", "50");
        props.setProperty("a.speed", "30");
        props.setProperty("a.color", "red");
        props.setProperty("b.color", "blue");
        props.setProperty("color", "grey");
        Props expanded = props.expandKeys();
        assertEquals("50", expanded.getRawProperty("north.speed"));
        assertNull(expanded.getRawProperty("${region}.speed"));

        assertEquals(expanded, ((Props) expanded.clone()).copyCase(new String[]{"default"}));
        Props cased = expanded.copyCase(new String[]{"a", "b"});
        assertEquals("blue", cased.getProperty("color"));
        assertEquals("30", cased.getProperty("speed"));
    }

    @Test
    public void iteratesSortedKeysAndTracksChanges() throws Exception {
        Props props = new Props(true);
        assertEquals(0, props.getLastModified());
        props.load(new java.io.StringReader("b=2\na=1\n"));
        long loaded = props.getLastModified();
        assertTrue(loaded > 0);
        List<String> keys = new ArrayList<String>();
        for (String key : props) keys.add(key);
        assertEquals("[a, b]", keys.toString());
        props.setProperty("c", "3");
        assertTrue(props.getLastModified() > loaded);
    }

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
        Config config = new Config("config=" + configFile, "workDir=" + tmp.getRoot(),
                "prefix=hh", "case=a-b", "speed=99");
        assertEquals("/data/out", config.getProperty("out"));
        assertEquals("${base}/out", config.getRawProperty("out"));
        assertEquals("by prefix", config.getProperty("hh.name"));
        assertEquals("blue", config.getProperty("color"));
        assertEquals("99", config.getProperty("speed"));
        assertEquals("hh", config.getPrefix());
        config.close();
        assertTrue(new File(tmp.getRoot(), "hh_2po.log").isFile());
    }
}
